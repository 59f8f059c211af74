package telviro;

import android.content.Intent;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

/**
 * Lets the user pick a video through the system picker; the result goes to the ActionListener.
 * Must be created before the activity is started (activity-result registration).
 */
public final class Get_Video {

    public interface ActionListener {
        void get_video_uri(android.net.Uri uri);

        void cancel_select();
    }

    private final ActivityResultLauncher<Intent> launcher;

    public Get_Video(ComponentActivity activity, ActionListener listener) {
        launcher = activity.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new VideoResultCallback(this, listener));
    }

    public void select_video() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("video/*");
        launcher.launch(intent);
    }
}
