package com.bellemex.eyez;

import android.content.Context;

/**
 * Factory that creates the camera face detector; KYLE_IR detection switches the frames to gray images.
 */
public class FaceDetectorFactory {

    public static FaceDetectorBase createFaceDetector(Context context) {
        // KYLE_IR turns on gray conversion before the detector is built, because onFrame reads
        // this flag on every frame. Nothing here turns it off.
        if(Camera_helper.currentType== Camera_helper.DetectionType.KYLE_IR){
            Camera_helper.is_gray_image=true;
        }
        return new FaceDetector_Camera(context);
    }
}
