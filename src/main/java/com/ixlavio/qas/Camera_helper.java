/*
 * Keeps process-wide camera and detection state in static fields, written on the capture side and
 * read by views such as Camera_imageview, which draws the per-frame face box and eye points. It
 * owns one lazily created landmark detector with an init/release pair. It also offers
 * CameraCharacteristics lookups for AE/AF modes and frame-rate ranges, and a lens-facing selector
 * that writes Camera2Controller's filter.
 */
package com.ixlavio.qas;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.util.Log;
import android.util.Range;

public class Camera_helper {

    /**
     * The selected detection pipeline; FaceDetectorFactory checks it for KYLE_IR to switch on
     * grayscale frames.
     */
    public static DetectionType currentType = DetectionType.KYLE_IR;

    public static enum DetectionType {MLKIT_AND_LERIS, MEDIAPIPE_AND_LERIS, KYLE_IR};

    public static boolean enable_auto_brightness = false;
    public static boolean enable_leris = true;

    /// Camera相關參數
    public static boolean is_gray_image = false;
    public static int current_camera_width = 640;
    public static int current_camera_height = 480;
    public static int rotate = 0; // 旋轉影像的角度
    public static float current_focal_len = 1.0f;
    public static float sensor_width = 1.0f;
    public static float sensor_height = 1.0f;
    public static int select_camera_index = 0;

    /// 每張影像框到的臉與兩眼坐標
    public static Rect face_bbox_for_this_frame = null;
    public static float left_x = 0.0f;
    public static float left_y = 0.0f;
    public static float right_x = 0.0f;
    public static float right_y = 0.0f;
    public static boolean face_found = false;

    public static com.ixlavio.Eyetracking.mediapipe.FaceLandmarkerHelper  detector = null;
    public interface Init_listener {
        public void init_mediapipe_result(boolean success);
    }
    private static Init_listener listener;
    /**
     * Creates the detector at most once; if one already exists the call returns without storing or
     * invoking lis. On success lis gets true; if the constructor throws, the exception is logged,
     * detector stays null and lis gets false.
     */
    public static void init_mediapipe(Context context, Init_listener lis) {

        if(detector != null) {
            return;
        }

        listener = lis;

        try {
            detector = new com.ixlavio.Eyetracking.mediapipe.FaceLandmarkerHelper(context);
            listener.init_mediapipe_result(true);
        }
        catch(Exception e) {
            Log.e("TTT", String.valueOf(e.getMessage()), e);
        }

        if (detector == null) {
            listener.init_mediapipe_result(false);
        }
    }

    /**
     * Closing and clearing the reference lets a later init_mediapipe build a fresh detector.
     */
    public static void release_mediapipe() {
        if (detector != null) {
            detector.close();
            detector = null;
        }
    }



    public static boolean isAEModeSupported(CameraCharacteristics cameraChar, int mode) {
        int[] modes = cameraChar.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES);
        for(int mo:modes) {
            if (mo == mode) {
                return true;
            }
        }
        return false;
    }

    public static boolean isAfModeSupported(CameraCharacteristics cameraChar, int afMode) {
        int[] modes = cameraChar.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
        if (modes != null) {
            for (int mode : modes) {
                if (mode == afMode) {
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * Scores each range by the summed distance of both ends from targetFps and keeps the lowest,
     * so a range containing the target scores its own width: for 30, [30,30] scores 0 and beats
     * [15,30] at 15. On a tie, only a strictly narrower range wins, so [32,38] (2+8=10, width 6)
     * replaces an earlier [20,30]. With no ranges reported it returns [targetFps, targetFps].
     */
    public static Range<Integer> getClosestFpsRange(CameraCharacteristics cameraChar, int targetFps) {
        Range<Integer>[] fpsRanges = cameraChar.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);

        if (fpsRanges == null || fpsRanges.length == 0) {
            return new Range<Integer>(targetFps,targetFps);
        }

        Range<Integer> closestFpsRange = fpsRanges[0];
        int smallestDiff = Integer.MAX_VALUE;

        for (Range<Integer> range : fpsRanges) {
            int minFps = range.getLower();
            int maxFps = range.getUpper();

            // 計算目標幀率到此範圍的差異
            int diff = Math.abs(minFps - targetFps) + Math.abs(maxFps - targetFps);

            // 比較差異，選擇最接近的範圍
            if (diff < smallestDiff) {
                closestFpsRange = range;
                smallestDiff = diff;
            } else if (diff == smallestDiff) {
                // 如果差異相同，選擇更窄的範圍(防止範圍過大時 自動曝光時產生閃動)
                if ((range.getUpper() - range.getLower()) < (closestFpsRange.getUpper() - closestFpsRange.getLower())) {
                    closestFpsRange = range;
                }
            }
        }

        return closestFpsRange;
    }

    /**
     * Front and back map to themselves; any other value, such as an external lens, sets the filter
     * to -1.
     */
    public  static  void set_camera_faceing(int facing)
    {
        if (facing == CameraCharacteristics.LENS_FACING_FRONT) {
            Camera2Controller.lensFacingFilter = CameraCharacteristics.LENS_FACING_FRONT;
        } else if (facing == CameraCharacteristics.LENS_FACING_BACK) {
            Camera2Controller.lensFacingFilter = CameraCharacteristics.LENS_FACING_BACK;
        }
        else {
            Camera2Controller.lensFacingFilter = -1;
        }
    }

}
