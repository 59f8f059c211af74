/*
 * Wraps the MediaPipe FaceDetector to find faces in a Bitmap and turns each detection into a
 * bounding box with a confidence score. The constructor checks that the model is in the app
 * assets, then builds a GPU-delegated detector with a minimum confidence of 0.7 and a suppression
 * threshold of 0.3. It uses VIDEO or IMAGE running mode depending on the flag. Callers must use
 * the detectFaces overload that matches that mode: the timestamped one for video, the plain one
 * for images. Both return null rather than an empty list when nothing is found or after close.
 * getHighestScoreDetection then picks the best entry.
 */
package com.bellemex.eyez.detect;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;

import com.google.mediapipe.framework.image.BitmapImageBuilder;
import com.google.mediapipe.framework.image.MPImage;
import com.google.mediapipe.tasks.components.containers.Detection;
import com.google.mediapipe.tasks.core.BaseOptions;
import com.google.mediapipe.tasks.core.Delegate;
import com.google.mediapipe.tasks.vision.core.RunningMode;
import com.google.mediapipe.tasks.vision.facedetector.FaceDetector;
import com.google.mediapipe.tasks.vision.facedetector.FaceDetectorResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FaceDetectionHelper {
    private FaceDetector faceDetector;

    private static final String MODEL_FILE = "face_detector.tflite";

    /**
     * Result holder; processDetections fills boundingBox and confidence but never sets keypoints,
     * so it stays null.
     */
    public static class FaceDetectionResult {
        public RectF boundingBox;
        public List<PointF> keypoints;
        public float confidence;
    }

    /**
     * Throws IOException when the asset is missing, and wraps any other setup failure in a
     * RuntimeException.
     */
    public FaceDetectionHelper(Context context, boolean isVideoMode) throws IOException {
        // 1.检查模型文件是否存在
        if (!isModelFileAvailable(context)) {
            throw new IOException("Model file not found in assets: " + MODEL_FILE);
        }

        try {
            // 2. 配置BaseOptions
            BaseOptions baseOptionsBuilder = BaseOptions.builder()
                    .setModelAssetPath(MODEL_FILE)
                    .setDelegate(Delegate.GPU)
                    .build();

            // 3.检测器配置
            FaceDetector.FaceDetectorOptions options
                    = FaceDetector.FaceDetectorOptions.builder()
                    .setBaseOptions(baseOptionsBuilder)
                    .setRunningMode(isVideoMode ? RunningMode.VIDEO : RunningMode.IMAGE)
                    .setMinDetectionConfidence(0.7f)
                    .setMinSuppressionThreshold(0.3f)
                    .build();

            faceDetector = FaceDetector.createFromOptions(context, options);

        } catch (Exception e) {
            throw new RuntimeException("Failed to initialize FaceDetector", e);
        }
    }

    /**
     * Video-mode overload; MediaPipe expects timestamps that increase from call to call.
     */
    public List<FaceDetectionResult> detectFaces(Bitmap bitmap, long timestampMs) {
        if (faceDetector == null) {
            // faceDetector is null only after close.
            return null;
        }

        // 5. 将Bitmap转换为MPImage
        MPImage mpImage = new BitmapImageBuilder(bitmap).build();

        // 6.实际执行检测
        FaceDetectorResult detectorResult = faceDetector.detectForVideo(mpImage, timestampMs);

        // No faces yields null, not an empty list, so callers must check for null.
        if (detectorResult == null || detectorResult.detections().isEmpty()) {
            return null;
        }

        // 处理检测结果
        return processDetections(detectorResult, bitmap.getWidth(), bitmap.getHeight());
    }

    // 静态图片版本，不需要时间戳
    public List<FaceDetectionResult> detectFaces(Bitmap bitmap) {
        if (faceDetector == null) {
            return null;
        }

        // 创建MPImage
        MPImage mpImage = new BitmapImageBuilder(bitmap).build();

        // 执行检测（IMAGE模式使用静态图片检测）
        FaceDetectorResult detectorResult = faceDetector.detect(mpImage);

        if (detectorResult == null || detectorResult.detections().isEmpty()) {
            return null;
        }

        // 处理检测结果
        return processDetections(detectorResult, bitmap.getWidth(), bitmap.getHeight());
    }

    // 7. 获取得分最高的人脸检测结果
    public static FaceDetectionResult getHighestScoreDetection(List<FaceDetectionResult> detections) {
        // Starting at -1 lets any non-negative score win. The strict comparison keeps the first of
        // equal scores. An empty list returns null, and a null list throws, so check detectFaces
        // output before calling this.
        float bestScore = -1f;
        FaceDetectionResult bestDetection = null;
        for (FaceDetectionResult detection : detections) {
            if (detection.confidence > bestScore) {
                bestScore = detection.confidence;
                bestDetection = detection;
            }
        }
        return bestDetection;
    }

    private List<FaceDetectionResult> processDetections(
            FaceDetectorResult detectorResult,
            int imageWidth,
            int imageHeight) {

        List<FaceDetectionResult> results = new ArrayList<>();

        for (Detection detection : detectorResult.detections()) {
            FaceDetectionResult faceResult = new FaceDetectionResult();
            RectF boundingBox = detection.boundingBox();

            // Copies the box coordinates as MediaPipe reports them.
            faceResult.boundingBox = new RectF(
                    boundingBox.left,
                    boundingBox.top,
                    boundingBox.right,
                    boundingBox.bottom
            );
            // 取第一个分类的置信度
            faceResult.confidence = detection.categories().get(0).score();
            results.add(faceResult);
        }

        return results;
    }

    /**
     * Nulls the detector, so later detectFaces calls return null and a second close does nothing.
     */
    public void close() {
        if (faceDetector != null) {
            faceDetector.close();
            faceDetector = null;
        }
    }

    /**
     * Looks only at top-level asset names for an exact match; a listing failure counts as not
     * found.
     */
    private boolean isModelFileAvailable(Context context) {
        try {
            String[] assets = context.getAssets().list("");
            for (String asset : assets) {
                if (asset.equals(MODEL_FILE)) {
                    return true;
                }
            }
            return false;
        } catch (IOException e) {
            return false;
        }
    }
}
