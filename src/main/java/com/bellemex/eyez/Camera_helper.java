/*
 * Static shared state and helpers for the camera and eye-detection pipeline: the last eye
 * coordinates and face box, the chosen detection type and flags, a camera facing selector, and
 * queries against camera2 CameraCharacteristics. init_mediapipe only stores the listener and
 * reports false to it at once. The FPS and AE/AF helpers read the device's advertised capabilities
 * so callers can pick values the camera accepts.
 */
package com.bellemex.eyez;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraMetadata;
import android.util.Range;

public class Camera_helper {
	public static float left_x;
	public static float left_y;
	public static float right_x;
	public static float right_y;
	public static Rect  face_bbox_for_this_frame;
	public static boolean face_found = false;
	public interface Init_listener {
		public void init_mediapipe_result(boolean b);
	}
	public static boolean enable_leris=true;
	public enum DetectionType {
		MLKIT_AND_LERIS,
		MEDIAPIPE_AND_LERIS,
		KYLE_IR
	}
	public static DetectionType currentType = DetectionType.KYLE_IR;
	public static boolean is_gray_image=false;
	private static Init_listener listener;
	public static boolean use_gpu=false;
	public static void init_mediapipe(Context context, Init_listener l) {
		listener = l;
		if (listener != null) {
			// The result is delivered synchronously, before init_mediapipe returns.
			listener.init_mediapipe_result(false);
		}
	}

	public static void release_mediapipe() {
		;
	}



	public static boolean enable_auto_brightness = false;
	public static int select_camera_index = 0;
	/**
	 * Maps 0 to the front lens, 1 to the back lens and any other value to -1, stored in
	 * Camera2.faceing.
	 */
	public static void set_camera_faceing(int faceing) {
		if (faceing == 0) {
			Camera2.faceing = CameraMetadata.LENS_FACING_FRONT;
		} else if (faceing == 1) {
			Camera2.faceing = CameraMetadata.LENS_FACING_BACK;
		} else {
			Camera2.faceing = -1;
		}
	}
    public static Range<Integer> getClosestFpsRange(CameraCharacteristics chars, int current_fps) {
        // 获取支持的FPS范围列表
        Range<Integer>[] supportedRanges = chars.get(
            CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES
        );
        
        // With no advertised ranges, the caller still gets a fixed range pinned at the requested
        // rate.
        if (supportedRanges == null || supportedRanges.length == 0) {
            // 如果获取不到，返回一个默认范围
            return new Range<>(current_fps, current_fps);
        }
        
        // 寻找最接近的FPS范围
        Range<Integer> closestRange = supportedRanges[0];
        // Starting at MAX_VALUE makes the first range always replace the initial pick.
        int smallestDifference = Integer.MAX_VALUE;
        
        for (Range<Integer> range : supportedRanges) {
            int lower = range.getLower();
            int upper = range.getUpper();
            
            // 计算当前范围与目标FPS的差距
            int difference = Math.abs(lower - current_fps) + Math.abs(upper - current_fps);
            
            // The score is the distance of both ends from the target. For 30 fps, [15,30] scores
            // 15, [7,30] scores 23 and [30,30] scores 0, so [30,30] is chosen.
            if (difference < smallestDifference) {
                smallestDifference = difference;
                closestRange = range;
            }
            // 如果差距相同，优先选择范围更窄的
            else if (difference == smallestDifference) {
                // Among equal scores the narrower range wins; if the widths also match, the
                // earlier range stays.
                if ((range.getUpper() - range.getLower()) < (closestRange.getUpper() - closestRange.getLower())) {
                    closestRange = range;
                }
            }
        }
        
        return closestRange;
    }	
    public static boolean isAEModeSupported(CameraCharacteristics chars, int aeMode) {
        // 获取支持的AE模式
        int[] aeModes = chars.get(
            CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES
        );
        // A missing mode list is treated as unsupported.
        if (aeModes == null) return false;
        
        // 遍历检查目标模式是否存在
        for (int mode : aeModes) {
            if (mode == aeMode) {
                return true;
            }
        }
        return false;
    }
    /**
     * Same linear membership check as for AE, returning false when the AF list is absent.
     */
    public static boolean isAfModeSupported(CameraCharacteristics chars, int afMode) {
        int[] afModes = chars.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
        if (afModes != null) {
            for (int mode : afModes) {
                if (mode == afMode) {
                    return true;
                }
            }
        }
        return false;
    }	
}
