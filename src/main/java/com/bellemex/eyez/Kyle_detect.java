/*
 * Finds a face and both eyes in each frame. Without landmarks kept from the previous frame it runs
 * the face detector, takes the highest-scoring face and builds a square face box; otherwise it
 * predicts the box from the previous frame's 68 points. The box is published in
 * Camera_helper.face_bbox_for_this_frame, the landmark model runs inside it, and eye boxes derived
 * from the new points are checked for plausibility. Success latches both eye boxes; every failure
 * path clears the stored landmarks so the next call detects afresh.
 */
package com.bellemex.eyez;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import com.bellemex.eyez.detect.Face68TFLite_base;
import com.bellemex.eyez.detect.Face68TFLite_float;
import com.bellemex.eyez.detect.Face68TFLite_small;
import com.bellemex.eyez.detect.FaceDetectionHelper;
import com.bellemex.eyez.internal.EyezLog;

import java.util.List;

public class Kyle_detect {
    private FaceDetectionHelper faceDetectionHelper; // 人脸检测 helper
    private List<FaceDetectionHelper.FaceDetectionResult> results; // 检测结果列表
    private FaceDetectionHelper.FaceDetectionResult det; // 选中的人脸结果
    private RectF rb; // 人脸边框
    /**
     * Non-null means tracking mode: detect() skips the face detector and predicts the box from
     * these points.
     */
    private float[][] last_face_68pts; // 上一帧的人脸 68 点
    private boolean needDetect; // 是否需要重新检测人脸
    private Face68TFLite_base face68TFLite; // 人脸 68 点检测器
    /**
     * Set only by a successful detect_face; tracking and the eye boxes reuse these values until
     * the next detection.
     */
    private int W, H; // 图像宽高
    private float FACE_TRACK_SCALE = 1.2F; // 人脸追踪时的预测框缩放比例
    private float FACE_BOX_SCALE = 1.1F; // 初次检测后扩展的正方形框缩放比例
    private float cx, cy; // 人脸中心点
    /**
     * Last eye boxes that passed every check; left unchanged when detect() returns false.
     */
    public Rect latched_boxL;
    public Rect latched_boxR;
    private float EYE_MARGIN = 0.5F;  // ROI 比眼睛大 50%

    /**
     * Start at 1 and become 90% of the frame size after a successful detection; tracked boxes
     * wider or taller than these are discarded.
     */
    private int max_face_w=1; //始终小于图像的0.9
    private int max_face_h=1;

    public Kyle_detect(Context context) {
        // Camera_helper.use_gpu selects which landmark model is built; both are used only through
        // Face68TFLite_base.
        if(Camera_helper.use_gpu) {
            if(EyezLog.level>=1) Log.e("TTT","GPU kyle");
            face68TFLite = new Face68TFLite_float(context);
        }else{
            if(EyezLog.level>=1) Log.e("TTT","kyle small");
            face68TFLite = new Face68TFLite_small(context);
        }

        // 初始化人脸检测器
        try {
            // If this throws, the helper stays null, detect_face always returns false, landmarks
            // are never stored, and detect() returns false on every frame.
            faceDetectionHelper = new FaceDetectionHelper(context, false);
        } catch (Exception e) {
            // 打印含堆栈的完整异常信息
            Log.e("eyez", "FaceDetectionHelper 初始化失败 —— 找脸阶段将完全不可用", e);
        }
    }

    public void release() {
        if (face68TFLite != null) {
            face68TFLite.release();
        }
        if (faceDetectionHelper != null) {
            faceDetectionHelper.close();
        }
    }

    private boolean detect_face(Bitmap frame_bmp) {
        if (faceDetectionHelper == null) return false;
        results = faceDetectionHelper.detectFaces(frame_bmp);

        // Frame size and face-size limits are updated only when a face is found and its square box
        // survives clamping.
        if (results != null) {
            // 选择置信度最高的人脸
            det = FaceDetectionHelper.getHighestScoreDetection(results);

            if (det != null) {
                rb = det.boundingBox;
                W = frame_bmp.getWidth();
                H = frame_bmp.getHeight();

                cx = rb.left + rb.width() / 2f;
                cy = rb.top + rb.height() / 2f;

                // With FACE_BOX_SCALE 1.1, a 200x240 detection becomes a 264-pixel square around
                // its center, clipped to the frame.
                Camera_helper.face_bbox_for_this_frame = GeometryUtils.expandSquareBbox(cx, cy, rb.width(), rb.height(), FACE_BOX_SCALE, W, H);

                if (Camera_helper.face_bbox_for_this_frame != null) {
                    max_face_w = (int) (frame_bmp.getWidth()*0.9f);
                    max_face_h = (int) (frame_bmp.getHeight()*0.9f);
                    return true; // 检测成功
                }

            }
        }

        return false; // 检测失败，无框返回
    }

    public boolean detect(FrameData frame){
        Bitmap frame_bmp=frame.getBitmap();
        needDetect = last_face_68pts == null;
        // Cleared first so a failed detection leaves no box from an earlier frame for other
        // readers of this field.
        Camera_helper.face_bbox_for_this_frame=null;
        // 判断是否需要重新检测
        if (needDetect) {
            detect_face(frame_bmp); // 如果需要检测，则进行人脸检测
        } else {
            // A null box drops tracking so the next frame runs the detector; an oversize box is
            // only nulled here, and the final else branch then clears the landmarks.
            Camera_helper.face_bbox_for_this_frame = GeometryUtils.estimateBboxFromLandmarks(last_face_68pts, FACE_TRACK_SCALE, W, H); // 否则基于上一帧关键点预测人脸框
            if (Camera_helper.face_bbox_for_this_frame == null) {
                last_face_68pts = null; // 如果框无效，则重置上一帧关键点
            }else if(Camera_helper.face_bbox_for_this_frame.width()>max_face_w || Camera_helper.face_bbox_for_this_frame.height()>max_face_h){
                Camera_helper.face_bbox_for_this_frame=null; // 预测框太大则丢弃
            }
        }

        if (Camera_helper.face_bbox_for_this_frame != null) {
            // New landmarks replace the old ones at once, so the next frame tracks from them
            // unless a check below clears them.
            last_face_68pts = face68TFLite.detect(frame, Camera_helper.face_bbox_for_this_frame);
            // Both eye boxes are clipped to W and H from the most recent detection.
            Rect boxL = GeometryUtils.getEyeRoiFromLandmarks(last_face_68pts, false, EYE_MARGIN, W, H);
            Rect boxR = GeometryUtils.getEyeRoiFromLandmarks(last_face_68pts, true, EYE_MARGIN, W, H);

            boolean validL = GeometryUtils.validBox(boxL, W, H);
            boolean validR = GeometryUtils.validBox(boxR, W, H);

            if (!validL || !validR) {
                last_face_68pts = null;
                return false;
            }

            float cxR = boxR.left + boxR.width() / 2f;
            float cxL = boxL.left + boxL.width() / 2f;
            float cyR = boxR.top + boxR.height() / 2f;
            float cyL = boxL.top + boxL.height() / 2f;

            // The box from indices 42 to 47 must lie further right in image x than the box from 36
            // to 41.
            boolean correctSide = cxL > cxR; // 左眼 > 右眼
            // 垂直差距须小于两眼水平距离 + 10
            float avgEyeWidth = Math.abs(cxL - cxR);
            // Uses the horizontal distance between eye centers; e.g. centers 80 apart allow a
            // vertical offset below 90 pixels.
            boolean similarY = Math.abs(cyL - cyR) < avgEyeWidth + 10;

            if (correctSide && similarY) {
                latched_boxL = boxL;
                latched_boxR = boxR;
                return true; // 判断通过，返回true
            }
            last_face_68pts = null;
            return false;
        }else{
            last_face_68pts = null;
            return false;
        }
    }
}
