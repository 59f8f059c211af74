package com.ixlavio.Eyetracking.mediapipe;

import android.content.Context;
import android.graphics.Bitmap;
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

/**
 * Helper class for face detection using MediaPipe Tasks Vision.
 * Manages the lifecycle of the face detector model and provides
 * a simplified interface for detecting faces in bitmap images.
 */
public final class FaceDetectorHelper {
    // Filename of the TFLite model in the assets folder
    private static final String modelFileName = "face_detector.tflite";

    // The MediaPipe face detector instance
    private FaceDetector detector;

    /**
     * Creates a new FaceDetectorHelper and initializes the MediaPipe face detector.
     * Configures the detector with GPU acceleration and VIDEO or IMAGE running mode.
     *
     * @param context Android context for accessing assets
     * @param useIntelligentMode true to run the detector in VIDEO mode, false for IMAGE mode
     * @throws IOException if the model file is not found in assets
     */
    public FaceDetectorHelper(Context context, boolean useIntelligentMode) throws IOException {
        // Check if model file exists in assets
        if (!hasModelAsset(context)) {
            // A missing asset fails here with an IOException, before any MediaPipe setup is tried.
            throw new IOException("Model file not found in assets: " + modelFileName);
        }
        
        // Every other creation failure comes out as an unchecked RuntimeException, so callers that
        // catch only IOException will not see it.
        try {
            // Configure base options with model path and GPU delegate
            BaseOptions baseOptions = BaseOptions.builder()
                    .setModelAssetPath(modelFileName)
                    .setDelegate(Delegate.GPU)
                    .build();
            
            // Configure face detector settings
            FaceDetector.FaceDetectorOptions options = FaceDetector.FaceDetectorOptions.builder()
                    .setBaseOptions(baseOptions)
                    .setRunningMode(useIntelligentMode ? RunningMode.VIDEO : RunningMode.IMAGE)
                    .setMinDetectionConfidence(0.7f)
                    .setMinSuppressionThreshold(0.3f)
                    .build();
            
            // The running mode is fixed here. A VIDEO-mode detector must be fed through
            // detectForVideo and an IMAGE-mode one through detect, because MediaPipe throws on the
            // other call. Detections below 0.7 confidence are dropped, and overlapping boxes are
            // suppressed at a 0.3 threshold.
            this.detector = FaceDetector.createFromOptions(context, options);
        } catch (Exception e) {
            throw new RuntimeException("Failed to initialize FaceDetector", e);
        }
    }

    /**
     * Closes and releases resources associated with the face detector.
     * Should be called when the helper is no longer needed.
     */
    public void close() {
        if (detector != null) {
            detector.close();
            // Clearing the field makes a second close() harmless and makes both detect methods
            // return null afterwards.
            detector = null;
        }
    }

    /**
     * Processes a Bitmap image and returns the detected faces if any.
     *
     * @param bitmap The image to process
     * @return List of detected faces, or null if no face detected
     */
    public List<FaceDetection2> detect(Bitmap bitmap) {
        // Returns null rather than an empty list, both after close and when no face is found.
        // Check for null before passing the result to selectBest.
        if (detector == null) return null;
        
        // Convert bitmap to MediaPipe's image format
        MPImage img = new BitmapImageBuilder(bitmap).build();
        
        // Run face detection
        FaceDetectorResult res = detector.detect(img);
        
        // Return null if no faces detected
        if (res == null || res.detections().isEmpty()) return null;

        // Convert MediaPipe detections to our FaceDetection format
        return toFaceDetections(res, bitmap.getWidth(), bitmap.getHeight());
    }
    
    /**
     * Processes a Bitmap frame of a video stream using MediaPipe's video mode.
     *
     * @param bitmap The image to process
     * @param timestampMs The timestamp in milliseconds for tracking
     * @return List of detected faces, or null if no faces detected
     */
    public List<FaceDetection2> detectForVideo(Bitmap bitmap, long timestampMs) {
        // In VIDEO mode MediaPipe requires timestamps that increase from call to call, so reusing
        // or going back in time throws.
        if (detector == null) return null;
        
        // Convert bitmap to MediaPipe's image format
        MPImage img = new BitmapImageBuilder(bitmap).build();
        
        // Run face detection in video mode
        FaceDetectorResult res = detector.detectForVideo(img, timestampMs);
        
        // Return null if no faces detected
        if (res == null || res.detections().isEmpty()) return null;

        // Convert MediaPipe detections to our FaceDetection format
        return toFaceDetections(res, bitmap.getWidth(), bitmap.getHeight());
    }
    
    /**
     * Selects the face with the highest confidence score from a list of detections.
     *
     * @param faces List of detected faces
     * @return The face with highest confidence, or null if list is empty
     */
    public static FaceDetection2 selectBest(List<FaceDetection2> faces) {
        FaceDetection2 best = null;
        // Starting at -1 lets the first face with any score of zero or more win. Ties keep the
        // earlier face, an empty list gives null, and a null list throws NullPointerException.
        float bestScore = -1f;
        
        // Find face with highest confidence score
        for (FaceDetection2 f : faces) {
            if (f.score > bestScore) {
                bestScore = f.score;
                best = f;
            }
        }
        return best;
    }

    /**
     * Checks if the required model file exists in the assets folder.
     */
    private boolean hasModelAsset(Context context) {
        // Only the asset root is listed, so a model placed in a subfolder counts as missing. A
        // listing error also counts as missing.
        try {
            // Get list of files in assets folder
            String[] assetList = context.getAssets().list("");
            // Check if our model file is in the list
            for (String asset : assetList) {
                if (asset.equals(modelFileName)) {
                    return true;
                }
            }
        } catch (IOException e) {
            // Ignore exception and return false
        }
        return false;
    }

    /**
     * Converts MediaPipe's FaceDetectorResult to our simplified FaceDetection format.
     * Extracts only the essential information (bounding box and confidence score).
     *
     * @param res      The MediaPipe detection result
     * @param imageW   Width of the original image
     * @param imageH   Height of the original image
     * @return List of converted face detections
     */
    private List<FaceDetection2> toFaceDetections(FaceDetectorResult res, int imageW, int imageH) {
        List<FaceDetection2> out = new ArrayList<>();
        
        // Process each detection in the result
        for (Detection detection : res.detections()) {
            // Each detection must carry at least one category, because the score is read from the
            // first one.
            FaceDetection2 fd = new FaceDetection2();
            
            // Convert bounding box to our RectF format
            RectF r = detection.boundingBox();
            // This is a new RectF, so changes made by the caller do not touch the MediaPipe
            // result.
            fd.boundingBox = new RectF(r.left, r.top, r.right, r.bottom);
            
            // Extract confidence score from the first category
            fd.score = detection.categories().get(0).score();
            out.add(fd);
        }
        return out;
    }
}
