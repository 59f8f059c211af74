package telviro;

import com.ixlavio.himax.PermissionCallback;

public final class EyetrackingCallback implements PermissionCallback {
    final Eyetracking eyetracking;

    public EyetrackingCallback(Eyetracking eyetracking) {
        this.eyetracking = eyetracking;
    }

    @Override
    public void onPermissionGranted() {
        // The flag is set before start(), so it stays true even if start2() fails.
        this.eyetracking.is_running = true;
        this.eyetracking.himaxEyetracking.start2();
    }

    /**
     * Denial changes nothing, so is_running keeps its previous value.
     */
    @Override
    public void onPermissionDenied() {
    }
}
