/*
 * Hosts the smart-live setup fragment in a container built in code and turns its result into
 * navigation. Saving opens the preview activity for the saved profile's id and closes this screen,
 * while cancelling only closes it. Callers build the launch intent with intent(), and the profile
 * id it carries decides whether the fragment edits an existing profile or starts a blank one.
 */
package com.e3d.e3dplayer.im;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.e3d.e3dplayer.R;
import com.bellemex.im.smartlive.SmartLiveProfile;
import com.bellemex.im.ui.smartlive.ImSmartLiveSetupFragment;

import me.jessyan.autosize.AutoSizeConfig;
import me.jessyan.autosize.internal.CustomAdapt;

public final class ImSmartLiveSetupActivity extends AppCompatActivity implements CustomAdapt {
    private static final String EXTRA_PROFILE_ID = "smart_live_profile_id";
    /**
     * A fixed id is needed because findFragmentById relies on the restored fragment sitting in a
     * view with the same id after the activity is recreated.
     */
    private static final int CONTAINER_ID = 0x3e3d_2101;

    public static Intent intent(Context context, long editingId) {
        return new Intent(context, ImSmartLiveSetupActivity.class)
                .putExtra(EXTRA_PROFILE_ID, editingId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it is in place before the container and the
        // fragment inflate their views.
        setTheme(R.style.Theme_E3DIm);
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        container.setId(CONTAINER_ID);
        setContentView(container);
        // After recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a second copy; only its listener has to be set again.
        if (savedInstanceState == null)
            showSetup(getIntent().getLongExtra(EXTRA_PROFILE_ID, 0));
        else if (getSupportFragmentManager().findFragmentById(CONTAINER_ID) instanceof ImSmartLiveSetupFragment)
            ((ImSmartLiveSetupFragment) getSupportFragmentManager().findFragmentById(CONTAINER_ID))
                    .setListener(newListener());
    }

    private void showSetup(long editingId) {
        // A missing extra reads as 0, so 0 and any negative id open an empty form instead of
        // editing a profile.
        ImSmartLiveSetupFragment fragment = editingId > 0
                ? ImSmartLiveSetupFragment.newInstance(editingId)
                : ImSmartLiveSetupFragment.newInstance();
        fragment.setListener(newListener());
        getSupportFragmentManager().beginTransaction()
                .replace(CONTAINER_ID, fragment)
                .commit();
    }

    private ImSmartLiveSetupFragment.Listener newListener() {
        return new ImSmartLiveSetupFragment.Listener() {
            @Override
            public void onSaved(SmartLiveProfile profile) {
                ImSmartLiveSetupActivity.this.startActivity(
                        ImSmartLivePreviewActivity.intent(ImSmartLiveSetupActivity.this, profile.id));
                // Finishing right after launching the preview keeps this screen off the back
                // stack, so Back from the preview does not come back here.
                ImSmartLiveSetupActivity.this.finish();
            }

            @Override
            public void onCancel() {
                ImSmartLiveSetupActivity.this.finish();
            }
        };
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // This runs on each focus gain, so the bars are hidden again after focus returns from
            // dialogs or other windows.
            ImImmersive.hideSystemBars(this);
        }
    }

    @Override
    public float getSizeInDp() {
        // This returns the screen width in dp at the device's initial density, which makes
        // AutoSize keep that density: 1080 px at density 2.75 gives about 392.7 dp.
        return AutoSizeConfig.getInstance().getScreenWidth()
                / AutoSizeConfig.getInstance().getInitDensity();
    }

    @Override
    public boolean isBaseOnWidth() {
        return true;
    }
}
