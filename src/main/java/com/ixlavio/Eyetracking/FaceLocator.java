/*
 * Finds faces in an image with ML Kit and returns one of them, blocking the caller until detection
 * finishes. The constructor configures a fast detector with all landmarks and tracking. detect
 * waits on the task, and selectLargestFace picks the face whose eyes are farthest apart. The last
 * results stay in fields, so calls must not overlap.
 */
package com.ixlavio.Eyetracking;

import android.graphics.PointF;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetector;
import com.google.mlkit.vision.face.FaceDetectorOptions;
import com.google.mlkit.vision.face.FaceLandmark;

import java.util.List;

public final class FaceLocator {
    private List<Face> faces = null;
    private FaceDetector detector;
    private FaceDetectorOptions options;

    /**
     * Tasks.await blocks, and it throws if called on the main thread. If awaiting fails, faces
     * is cleared and null is returned.
     */
    public Face detect(final InputImage image) {

        Task<List<Face>> detectTask = pendingTask = detector.process(image);
        // 同步等待 Task 完成
        try {
            faces = Tasks.await(detectTask);
        } catch (Exception e) {
            faces = null;
        }
        // A null return also covers an empty list and a list in which no face has both eye
        // landmarks.
        if (faces != null) {
            selectedIndex = selectLargestFace(faces);
            if (selectedIndex != -1)
                return faces.get(selectedIndex);
        }
        return null;
    }

    /**
     * Returns -1 for no faces, and 0 for a single face without checking its landmarks. With
     * several faces, any face missing either eye landmark is skipped and the widest eye spacing
     * wins, so spacings of 40 and 55 pick index 1. The strict > keeps the first of equal spacings,
     * and -1 comes back if every face is skipped.
     */
    private int selectLargestFace(List<Face> faces) {
        int count = faces.size();
        if (count == 0) return -1;
        if (count == 1) return 0;

        int bestIndex = -1;
        double maxDist = 0;
        for (int j = 0; j < count; j++) {
            Face face = faces.get(j);
            // Use the distance between the eyes as a proxy for face size
            FaceLandmark leftEyeMark = face.getLandmark(FaceLandmark.LEFT_EYE);
            FaceLandmark rightEyeMark = face.getLandmark(FaceLandmark.RIGHT_EYE);
            if (leftEyeMark == null || rightEyeMark == null) continue;
            PointF leftPos = leftEyeMark.getPosition();
            PointF rightPos = rightEyeMark.getPosition();
            double dist = Math.hypot(rightPos.x - leftPos.x, rightPos.y - leftPos.y);
            if (dist > maxDist) {
                maxDist = dist;
                bestIndex = j;
            }
        }
        return bestIndex;
    }
    public void close() {
        if (detector != null) {
            detector.close();
        }
    }

    private int selectedIndex;
    private Task<List<Face>> pendingTask;


    /**
     * LANDMARK_MODE_ALL is required because selectLargestFace relies on the eye landmarks; the
     * detector is created once and reused by every detect call.
     */
    public FaceLocator() {
        // 1) 實例化 FaceDetectorOptions，使用 Builder
        FaceDetectorOptions.Builder builder = new FaceDetectorOptions.Builder();

        // 2) 設定各個選項：
        //    2.1) setLandmarkMode(LANDMARK_MODE_ALL)：生成 landmarks
        builder.setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_ALL);

        //    2.2) setContourMode(CONTOUR_MODE_NONE)：不生成臉部輪廓
        builder.setContourMode(FaceDetectorOptions.CONTOUR_MODE_NONE);

        //    2.3) setPerformanceMode(PERFORMANCE_MODE_FAST)：提供快速檢測
        builder.setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST);

        //    2.4) setClassificationMode(CLASSIFICATION_MODE_NONE)：不做眼睛/微笑分類
        builder.setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_NONE);

        //    2.5) setMinFaceSize(0.4f)：最小人臉尺寸
        builder.setMinFaceSize(0.4f);

        //    2.6) enableTracking()：開啟跨影像的人臉追蹤
        builder.enableTracking();

        // 最終得到配置好的 options
        options = builder.build();

        // 3) 建立 FaceDetector 客戶端
        detector = FaceDetection.getClient(options);

    }
}
