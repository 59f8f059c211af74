/*
 * Converts one raw frame of left and right eye coordinates into normalized screen positions and a
 * view offset. calculate corrects each eye's z with projectOffset for the tilt in angleY, projects
 * both eyes with projectToScreen over fixed 72.7 by 57.7 degree views, flips y and packs the
 * values into an EyeResult. The eye coordinate fields are replaced on every call, so an instance
 * holds only the last frame's state.
 */
package com.ixlavio.himax;

import android.graphics.PointF;

public final class GazeCalculator {
    private float horizontalFov = 72.7f;
    private float verticalFov = 57.7f;
    private EyeCoordinates leftEyeRaw;
    private EyeCoordinates rightEyeRaw;
    private EyeCoordinates leftEye;
    private EyeCoordinates rightEye;
    private boolean tooFar = false;
    public float angleY;
    public float angleX;

    public GazeCalculator() {
    }

    public EyeResult calculate(RawEyeFrame frame) {
        // 取原始坐標
        leftEyeRaw = new EyeCoordinates(frame.leftX, frame.leftY, frame.leftZ);
        rightEyeRaw = new EyeCoordinates(frame.rightX, frame.rightY, frame.rightZ);

        // 左：Z 軸偏移修正
        leftEye = leftEyeRaw;
        // leftEye is the same object as leftEyeRaw, so writing z below also changes the raw value;
        // tooFar is taken before that write, from the z the frame delivered.
        tooFar = !(leftEyeRaw.z < 1.0f);
        leftEye.z = projectOffset(angleY, leftEyeRaw.z, leftEyeRaw.y);

        // 右：Z 軸偏移修正
        rightEye = rightEyeRaw;
        rightEye.z = projectOffset(angleY, rightEye.z, rightEye.y);

        // 投影到螢幕
        NormalizedPoint left = projectToScreen(leftEye, horizontalFov, verticalFov);
        NormalizedPoint right = projectToScreen(rightEye, horizontalFov, verticalFov);

        // y 顛倒

        left.normY = 1.0f - left.normY;
        right.normY = 1.0f - right.normY;

        EyeResult result = new EyeResult(this);
        result.leftEye = new PointF(left.normX, left.normY);
        result.rightEye = new PointF(right.normX, right.normY);
        // Mean of both corrected z values scaled by 0.1, so 400 and 600 give 50.
        result.viewOffset = 0.5f * (leftEye.z + rightEye.z) * 0.1f;
        // faceFound takes tooFar, which is true when the left eye's raw z was 1.0 or more.
        result.faceFound = tooFar;

        return result;
    }

    /**
     * Projects offset along angle on Z-axis by converting angle to radians.
     */
    private float projectOffset(float angleDeg, float z, float offset) {
        // With angleY at 0, its initial value, cos is 1 and tan and sin are 0, so z comes back
        // unchanged.
        double angleRad = (float) Math.toRadians(angleDeg);
        float term1 = z / Math.abs((float) Math.cos(angleRad));
        float term2 = offset - Math.abs((float) Math.tan(angleRad)) * z;
        return term1 + term2 * Math.abs((float) Math.sin(angleRad));
    }

    /**
     * 將校正後的坐標點依視角投影到正規化螢幕坐標。
     */
    public NormalizedPoint projectToScreen(EyeCoordinates eye, float horizontalFov, float verticalFov) {
        float z = eye.z;
        float x = eye.x;
        float y = eye.y;

        // Width of the view at depth z: for 72.7 degrees, tan(36.35) is about 0.736, so z 100
        // gives about 147.2 and x 73.6 maps to normX 1.0.
        float nearPlaneWidth = z * 2 * (float) Math.tan(Math.toRadians(0.5f * horizontalFov));
        float nearPlaneHeight = z * 2 * (float) Math.tan(Math.toRadians(0.5f * verticalFov));

        float normX = 0.5f + x / nearPlaneWidth;
        // y is negated here and flipped again in calculate, so the final normY is 0.5 plus y over
        // the height; a z of 0 gives infinite or NaN values, since float division does not throw.
        float normY = 0.5f + (-y) / nearPlaneHeight;

        return new NormalizedPoint(normX, normY);
    }
}
