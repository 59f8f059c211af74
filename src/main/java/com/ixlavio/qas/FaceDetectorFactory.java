/*
 * Returns an EyeTrackingDetector for every detection type, after turning on grayscale for KYLE_IR
 * and replacing the shared offsetPredict filter with a new one.
 */
package com.ixlavio.qas;

import android.content.Context;

import com.ixlavio.Eyetracking.SmoothingFilter;

public class FaceDetectorFactory {

    public static SmoothingFilter offsetPredict = null;

    public static FaceDetectorBase createFaceDetector(Context context) {

        if (Camera_helper.currentType == Camera_helper.DetectionType.KYLE_IR) {
            Camera_helper.is_gray_image = true;
        }

        offsetPredict = new SmoothingFilter();

        return new EyeTrackingDetector(context);
    }
}
