package telviro;

import com.ixlavio.himax.PermissionCallback;

public final class EyetrackingCallback implements PermissionCallback {
    final Eyetracking eyetracking;

    public EyetrackingCallback(Eyetracking eyetracking) {
        this.eyetracking = eyetracking;
    }

    @Override
    public void onPermissionGranted() {
        // The flag is set before start(), so it stays true even if start() throws.
        this.eyetracking.is_running = true;
        this.eyetracking.himaxEyetracking.start();
    }

    /**
     * Denial changes nothing, so is_running keeps its previous value.
     */
    @Override
    public void onPermissionDenied() {
    }
}
