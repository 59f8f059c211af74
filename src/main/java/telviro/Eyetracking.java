/*
 * Puts two trackers behind one start, stop and listener surface. The face detector is always built
 * and gets the stored coefficients and measured version of the current orientation; the USB
 * tracker is added only when the settings report one for that orientation. Listener setters
 * forward to the detector and, when the USB tracker exists, to it as well, though some reach only
 * the detector. On the USB path start only asks for device permission, and the running flag is set
 * only on the camera path.
 */
package telviro;

import android.content.Context;

import com.ixlavio.himax.EyeTracker;
import com.ixlavio.himax.UsbPermissionManager;
import com.ixlavio.qas.ASDetectionListener;
import com.ixlavio.qas.ASPlaybackView;
import com.ixlavio.qas.ASSettings;
import com.ixlavio.qas.EyeCoordinateConverter;
import com.ixlavio.qas.FaceDetectorBase;
import com.ixlavio.qas.FaceDetectorFactory;

/**
 * Eye tracking for the 3D screens. Uses the front camera detector, or the USB (himax) tracker when
 * the stored display parameters say the device has one. The camera detector gets the measured
 * distance coefficients of the current orientation.
 */
public class Eyetracking {

    /** Camera model of the open camera, set when the camera opens. */
    public static EyeCoordinateConverter eyeCoordinateConverter;

    private final Context context;
    private final boolean useHimax;
    private UsbPermissionManager permissionManager;
    public FaceDetectorBase detect;
    public EyeTracker himaxEyetracking;
    public boolean is_running = false;

    public Eyetracking(Context context) {
        this.context = context;
        // Either landscape direction counts as landscape; any other orientation uses the portrait
        // coefficients and the portrait USB setting.
        boolean landscape = ScreenOrientationHelper.isLandscape(context) || ScreenOrientationHelper.isReverseLandscape(context);
        ASSettings settings = new ASSettings(context);
        useHimax = settings.is_himax(!landscape);
        detect = FaceDetectorFactory.createFaceDetector(context);
        detect.setDistCoefDs(landscape ? settings.getDistCoefD() : settings.getDistCoefD_port());
        detect.setMeasuredVersion(landscape ? settings.getMeasuredVersion() : settings.getMeasuredVersion_port());
        if (useHimax) {
            himaxEyetracking = new EyeTracker(context);
            permissionManager = new UsbPermissionManager(context);
            // The callback is given this tracker, so the USB permission answer can reach it.
            permissionManager.setCallback(new EyetrackingCallback(this));
        }
    }

    public void start() {
        if (is_running) {
            return;
        }
        // Nothing runs on this path until permission arrives, and permission is asked only if
        // hasDriver reports a driver. is_running stays false here, so a second start asks again.
        if (useHimax) {
            if (himaxEyetracking.hasDriver()) {
                permissionManager.register();
                permissionManager.requestPermission(himaxEyetracking.getDevice2());
            }
        } else {
            detect.startDetection();
            is_running = true;
        }
    }

    public void stop() {
        // The USB path is stopped and unregistered whether or not it was running; the camera
        // detector is stopped only when start ran it.
        if (useHimax) {
            himaxEyetracking.stop();
            permissionManager.unregister();
        } else if (is_running) {
            detect.stopDetection();
        }
        is_running = false;
    }

    public void release() {
        stop();
        // stop runs first, so detection has ended before the detector is released.
        detect.release();
    }

    public void update_rotation() {
        detect.update();
    }

    public void set_base_rotation(int rotation) {
        detect.set_base_rotation(rotation);
    }

    public void setEyetrackingListener(FaceDetectorBase.EyetrackingListener listener) {
        detect.setEyetrackingListener(listener);
    }

    public void setOffsetListener(FaceDetectorBase.ViewOffsetListener listener) {
        detect.setOffsetListener(listener);
        if (useHimax) himaxEyetracking.setViewOffsetListener(listener);
    }

    public void setFaceDetectionListener(ASDetectionListener listener) {
        detect.setFaceListener(listener);
        if (useHimax) himaxEyetracking.setDetectionListener(listener);
    }

    public void setEyeListener(FaceDetectorBase.EyePositionListener listener) {
        detect.setEyeListener(listener);
        if (useHimax) himaxEyetracking.setEyePositionListener(listener);
    }

    public void setFpsListener(FaceDetectorBase.FPSListener listener) {
        detect.setFPSListener(listener);
        if (useHimax) himaxEyetracking.setFpsListener(listener);
    }

    public void setEyeNotFound_bright_Listener(FaceDetectorBase.EyeNotfound_bright listener) {
        detect.setEyeNotfound_bright(listener);
    }

    public void setCapture_frame_listener(ASPlaybackView.Capture_frame_listener listener) {
        detect.get_image = listener;
    }
}
