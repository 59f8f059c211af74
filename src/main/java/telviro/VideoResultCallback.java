/*
 * Handles the result of a video pick. On RESULT_OK it passes the returned URI to the Get_Video
 * listener; otherwise it reports a cancel. With no listener, the result is dropped.
 */
package telviro;

import android.app.Activity;
import android.net.Uri;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

public final class VideoResultCallback implements ActivityResultCallback<androidx.activity.result.ActivityResult> {
    final Get_Video self;
    final Get_Video.ActionListener handler;

    public VideoResultCallback(Get_Video self, Get_Video.ActionListener handler) {
        this.self = self;
        this.handler = handler;
    }

    @Override
    public void onActivityResult(androidx.activity.result.ActivityResult result) {
        if(result.getResultCode() == Activity.RESULT_OK){
            // The picked video's URI is carried in the data field of the result Intent.
            Uri video_uri = result.getData().getData();
            if (handler != null)  handler.get_video_uri(video_uri);
        }
        else {
            if (handler != null)  handler.cancel_select();
        }
    }
}
