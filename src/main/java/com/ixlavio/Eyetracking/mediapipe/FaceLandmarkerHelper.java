package com.ixlavio.Eyetracking.mediapipe;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.google.mediapipe.framework.image.BitmapImageBuilder;
import com.google.mediapipe.framework.image.MPImage;
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark;
import com.google.mediapipe.tasks.core.BaseOptions;
import com.google.mediapipe.tasks.core.Delegate;
import com.google.mediapipe.tasks.vision.core.RunningMode;
import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarker;

import java.io.IOException;
import java.util.List;

/**
 * FaceLandmarkerHelper
 * --------------------
 * A helper class for MediaPipe face landmark and iris detection.
 * This class manages the lifecycle of MediaPipe's FaceLandmarker
 * model, providing methods to:
 * - Detect facial landmarks (forehead, nose, chin)
 * - Track iris positions in image coordinates
 * - Calculate eye openness ratios for blink detection
 * - Estimate the face orientation based on facial geometry
 */
public final class FaceLandmarkerHelper {

    /* ------------------------------------------------------------------
     *  Logging & Configuration Constants
     * ---------------------------------------------------------------- */
    /** Tag used for Android logging, makes it easier to filter logs in Logcat */
    private static final String LOG_TAG = "FaceLandmarkerHelper";

    /**
     * Filename of the MediaPipe Face Landmarker model in the assets folder
     */
    private static final String MODEL_FILE = "face_landmarker.task";

    /* ------------------------------------------------------------------
     *  Vertex / Landmark Indices for MediaPipe Face Mesh
     * ---------------------------------------------------------------- */
    /**
     * Each MediaPipe face mesh landmark has a specific index.
     * The following constants represent specific anatomical landmarks used for:
     * - Face orientation estimation (FOREHEAD_TOP, NOSE_BRIDGE, CHIN)
     * - Eye region detection (LEFT_EYE_*, RIGHT_EYE_*)
     * - Iris tracking (LEFT_IRIS, RIGHT_IRIS)
     * - Blink detection (LEFT_EYE_UPPER, LEFT_EYE_LOWER, etc.)
     */
    private static final int FOREHEAD_TOP = 10;  // Top of forehead for face orientation
    private static final int NOSE_BRIDGE = 8;    // Bridge of nose for anchor point
    private static final int CHIN = 152;         // Bottom of chin for face orientation

    private static final int LEFT_EYE_OUTER = 33;   // Left side of left eye (outer corner)
    private static final int LEFT_EYE_INNER = 133;  // Right side of left eye (inner corner)
    private static final int RIGHT_EYE_INNER = 362; // Left side of right eye (inner corner)
    private static final int RIGHT_EYE_OUTER = 263; // Right side of right eye (outer corner)

    private static final int LEFT_IRIS = 468;    // Center of left iris
    private static final int RIGHT_IRIS = 473;   // Center of right iris

    // Eye openness landmarks - used for blink detection
    private static final int LEFT_EYE_UPPER = 159;  // Upper eyelid of left eye
    private static final int LEFT_EYE_LOWER = 145;  // Lower eyelid of left eye
    private static final int RIGHT_EYE_UPPER = 386; // Upper eyelid of right eye
    private static final int RIGHT_EYE_LOWER = 374; // Lower eyelid of right eye

    /**
     * Openness is vertical lid gap divided by corner-to-corner width. For example, a 6 px gap over
     * a 30 px width gives 0.2, which is below 0.23 and so counts as a blink.
     */
    private static final float EYE_OPEN_THRESHOLD = 0.23f;

    /* ------------------------------------------------------------------
     *  Core Components
     * ---------------------------------------------------------------- */
    /** MediaPipe's face landmarker instance that processes images and returns face data */
    private FaceLandmarker landmarker;

    /* ------------------------------------------------------------------
     *  Public Outputs (after each processBitmap)
     * ---------------------------------------------------------------- */
    /**
     * 2-element arrays where [0] = x, [1] = y coordinates of the filtered
     * iris center in image pixel coordinates.
     */
    public float[] rightIrisPosition = new float[2];
    public float[] leftIrisPosition = new float[2];


    /** Stabilised landmark points - low-pass filtered to reduce jitter */
    private final PointFilter foreheadFilter = new PointFilter(0.1f);
    /**
     * Anchors move 10% of the way to each new sample, which keeps the face axes computed from them
     * steady.
     */
    private final PointFilter noseFilter = new PointFilter(0.1f);
    private final PointFilter chinFilter = new PointFilter(0.1f);

    /**
     * Stabilised iris positions in image coordinates.
     */
    private final PointFilter leftIrisFilter = new PointFilter(0.5f);
    /**
     * These two filters are only fed through updateWithAlpha with a per-frame alpha from step 11,
     * so this 0.5 is never used.
     */
    private final PointFilter rightIrisFilter = new PointFilter(0.5f);

    /** Iris offset filters - track the offset of each eye relative to the other eye's nose-based position */
    private final PointFilter leftIrisOffsetFilter = new PointFilter(0.02f);
    /**
     * At 2% per frame, a learned offset takes on the order of 50 neutral frames to settle.
     */
    private final PointFilter rightIrisOffsetFilter = new PointFilter(0.02f);

    /**
     * Reusable scratch buffer so every helper who needs a quick
     * 2-value return can do so without triggering GC churn.
     */
    private final float[] scratchPoint = new float[2];
    private final float[] scratchBuffer = new float[2];

    /* ==================================================================
     *  Construction / Lifecycle
     * ================================================================ */
    /**
     * Creates a FaceLandmarkerHelper instance and initializes the MediaPipe model.
     *
     * @param ctx Android context needed for model loading and GPU delegate setup
     * @throws IOException if the model file cannot be found or loaded
     */
    public FaceLandmarkerHelper(Context ctx) throws IOException {

        // Verify model file exists in assets folder
        if (!hasModelAsset(ctx)) {
            throw new IOException("Model file not found in assets: " + MODEL_FILE);
        }

        try {
            // Configure the base model options with GPU acceleration
            BaseOptions base = BaseOptions.builder()
                    .setModelAssetPath(MODEL_FILE)      // Path to the model file
                    .setDelegate(Delegate.GPU)          // Use GPU delegate
                    .build();

            // Configure the face landmarker with specific detection parameters
            landmarker = FaceLandmarker.createFromOptions(
                    ctx,
                    FaceLandmarker.FaceLandmarkerOptions.builder()
                            .setBaseOptions(base)
                            .setMinFaceDetectionConfidence(0.5f)  // Minimum confidence to detect a face
                            .setMinFacePresenceConfidence(0.5f)   // Minimum confidence to maintain face tracking
                            .setMinTrackingConfidence(0.6f)       // Minimum confidence to continue tracking
                            .setNumFaces(3)                       // Maximum number of faces to detect
                            .setRunningMode(RunningMode.IMAGE)    // Process single images (not video)
                            .build()
            );
        } catch (Exception e) {
            Log.e(LOG_TAG, "Failed to create face landmarker", e);
            // Any creation failure is rethrown as an IOException with the cause attached.
            throw new IOException("Failed to initialize face landmarker", e);
        }
    }

    /**
     * Releases all MediaPipe resources.
     * Call this when the helper is no longer needed.
     */
    public void close() {
        if (landmarker != null) {
            try {
                landmarker.close();
                // If close() throws, the field stays set and close can be called again. Once it is
                // null, processBitmap returns false.
                landmarker = null;
            } catch (Exception e) {
                Log.e(LOG_TAG, "Error closing landmarker", e);
            }
        }
    }

    /* ==================================================================
     *  Core processing
     * ================================================================ */
    /**
     * Processes a bitmap image to extract facial landmarks and iris positions.
     *
     * @param bmp Input bitmap (must not be null)
     * @return true if a face was detected and processed, false otherwise
     *
     * After processing, rightIrisPosition and leftIrisPosition hold the
     * filtered [x,y] iris coordinates in image pixels.
     */
    public boolean processBitmap(Bitmap bmp) {
        try {
            MPImage image = new BitmapImageBuilder(bmp).build();

            // After close(), this returns false with no state changed.
            if (landmarker == null) return false;

            // -------- 1. Detect faces in the image
            int W = bmp.getWidth(), H = bmp.getHeight();
            // The landmarker was built in IMAGE mode, so detect() is the matching call.
            List<List<NormalizedLandmark>> faceLandmarks = landmarker.detect(image).faceLandmarks();
            // With no face, the filters and the public iris arrays keep the values from the last
            // successful frame.
            if (faceLandmarks.isEmpty()) return false;

            // -------- 2. Get landmarks for best-looking face
            List<NormalizedLandmark> face = selectFace(faceLandmarks, W, H);

            // -------- 3. Stabilise anchor points (nose, forehead, chin)
            writeLandmark(face, FOREHEAD_TOP, W, H, scratchPoint);
            // The anchor filters must be updated before steps 4 and 9, which read their filtered
            // values.
            foreheadFilter.update(scratchPoint[0], scratchPoint[1]);

            writeLandmark(face, NOSE_BRIDGE, W, H, scratchPoint);
            noseFilter.update(scratchPoint[0], scratchPoint[1]);

            writeLandmark(face, CHIN, W, H, scratchPoint);
            chinFilter.update(scratchPoint[0], scratchPoint[1]);

            // -------- 4. Calculate face orientation axes (up and right vectors)
            float upX = PointFilter.getFilteredX(foreheadFilter) - PointFilter.getFilteredX(chinFilter);
            float upY = PointFilter.getFilteredY(foreheadFilter) - PointFilter.getFilteredY(chinFilter);
            float upLen = (float) Math.hypot(upX, upY);
            // If the filtered forehead and chin coincide, up falls back to (0, -1), which is
            // image-up because y grows downward.
            upX = upLen > 0 ? upX / upLen : 0;
            upY = upLen > 0 ? upY / upLen : -1;

            // Example: forehead (100, 50) and chin (100, 250) give up (0, -1) and right (1, 0).
            float rightX = -upY;
            float rightY = -upX;

            // -------- 5. Extract all relevant eye landmarks
            float leftEyeOuterX = face.get(LEFT_EYE_OUTER).x() * W;
            float leftEyeOuterY = face.get(LEFT_EYE_OUTER).y() * H;
            float leftEyeInnerX = face.get(LEFT_EYE_INNER).x() * W;
            float leftEyeInnerY = face.get(LEFT_EYE_INNER).y() * H;
            float rightEyeInnerX = face.get(RIGHT_EYE_INNER).x() * W;
            float rightEyeInnerY = face.get(RIGHT_EYE_INNER).y() * H;
            float rightEyeOuterX = face.get(RIGHT_EYE_OUTER).x() * W;
            float rightEyeOuterY = face.get(RIGHT_EYE_OUTER).y() * H;

            // The iris indices need the longer landmark list. If it is shorter, get() throws, and
            // the catch below returns false.
            float leftCenterX = face.get(LEFT_IRIS).x() * W;
            float leftCenterY = face.get(LEFT_IRIS).y() * H;
            float rightCenterX = face.get(RIGHT_IRIS).x() * W;
            float rightCenterY = face.get(RIGHT_IRIS).y() * H;

            // -------- 6. Calculate eye centers and dimensions
            float leftEyeRightCornerX = (leftEyeOuterX + leftEyeInnerX) / 2f;
            // Despite the names, these are midpoints of the outer and inner corners.
            float leftEyeRightCornerY = (leftEyeOuterY + leftEyeInnerY) / 2f;
            float rightEyeLeftCornerX = (rightEyeInnerX + rightEyeOuterX) / 2f;
            float rightEyeLeftCornerY = (rightEyeInnerY + rightEyeOuterY) / 2f;

            // The corner-to-corner width in pixels is the unit for the local iris offsets below.
            float leftEyeRightCornerHorizontal = (float) Math.hypot(leftEyeInnerX - leftEyeOuterX, leftEyeInnerY - leftEyeOuterY);
            float rightEyeLeftCornerHorizontal = (float) Math.hypot(rightEyeOuterX - rightEyeInnerX, rightEyeOuterY - rightEyeInnerY);

            // -------- 7. Calculate blinking ratios using helper function
            float leftEyeRatio = eyeOpenRatio(face, LEFT_EYE_OUTER, LEFT_EYE_INNER, LEFT_EYE_UPPER, LEFT_EYE_LOWER, W, H);
            float rightEyeRatio = eyeOpenRatio(face, RIGHT_EYE_OUTER, RIGHT_EYE_INNER, RIGHT_EYE_UPPER, RIGHT_EYE_LOWER, W, H);

            // A width of zero makes the ratio 0, so that eye is treated as blinking.
            int leftEyeIsBlinking = (leftEyeRatio < EYE_OPEN_THRESHOLD) ? 1 : 0;
            int rightEyeIsBlinking = (rightEyeRatio < EYE_OPEN_THRESHOLD) ? 1 : 0;

            // -------- 8. Project iris offset into local eye coordinates
            float leftLocalX = leftEyeRightCornerHorizontal > 0 ? (((leftCenterY - leftEyeRightCornerY) * upX + (leftCenterX - leftEyeRightCornerX) * rightX) / leftEyeRightCornerHorizontal) : 0;
            // Dividing by eye width makes the offsets scale-free. With up (0, -1), right (1, 0)
            // and a 40 px eye, an iris 16 px right of the midpoint gives a local x of 0.4.
            float leftLocalY = leftEyeRightCornerHorizontal > 0 ? (((leftCenterY - leftEyeRightCornerY) * rightX + (leftCenterX - leftEyeRightCornerX) * rightY) / leftEyeRightCornerHorizontal) : 0;
            float rightLocalX = rightEyeLeftCornerHorizontal > 0 ? (((rightCenterY - rightEyeLeftCornerY) * upX + (rightCenterX - rightEyeLeftCornerX) * rightX) / rightEyeLeftCornerHorizontal) : 0;
            float rightLocalY = rightEyeLeftCornerHorizontal > 0 ? (((rightCenterY - rightEyeLeftCornerY) * rightX + (rightCenterX - rightEyeLeftCornerX) * rightY) / rightEyeLeftCornerHorizontal) : 0;

            // Check if iris is offset enough to indicate looking away from center
            boolean leftIrisIsLookingOut = (Math.abs(leftLocalX) > 0.35f || Math.abs(leftLocalY) > 0.35f) && !(leftEyeIsBlinking == 1);
            // An eye looks out when either local offset exceeds 35% of its width. A blinking eye
            // never counts as looking out.
            boolean rightIrisIsLookingOut = (Math.abs(rightLocalX) > 0.35f || Math.abs(rightLocalY) > 0.35f) && !(rightEyeIsBlinking == 1);

            // -------- 9. Convert iris offsets back to global coordinates
            // Calculate eye-to-nose relative positions
            float rightRelX = rightEyeLeftCornerX - PointFilter.getFilteredX(noseFilter);
            // Offsets are taken from the filtered nose, not the raw one.
            float rightRelY = rightEyeLeftCornerY - PointFilter.getFilteredY(noseFilter);

            // Transform into global coordinates
            float rightWorldX = (rightRelY * upY + rightRelX * upX) * upX + (-(rightRelY * upX + rightRelX * rightX) * rightX + PointFilter.getFilteredX(noseFilter));
            float rightWorldY = (rightRelY * upY + rightRelX * upX) * upY + (-(rightRelY * upX + rightRelX * rightX) * upX + PointFilter.getFilteredY(noseFilter));

            // Same for left eye
            float leftRelX = leftEyeRightCornerX - PointFilter.getFilteredX(noseFilter);
            float leftRelY = leftEyeRightCornerY - PointFilter.getFilteredY(noseFilter);

            float leftWorldX = (leftRelY * upY + leftRelX * upX) * upX + (-(leftRelY * upX + leftRelX * rightX) * rightX + PointFilter.getFilteredX(noseFilter));
            float leftWorldY = (leftRelY * upY + leftRelX * upX) * upY + (-(leftRelY * upX + leftRelX * rightX) * upX + PointFilter.getFilteredY(noseFilter));

            // -------- 10. Update iris offset filters when eyes are in neutral state
            if (!leftIrisIsLookingOut && !rightIrisIsLookingOut && !(leftEyeIsBlinking == 1) && !(rightEyeIsBlinking == 1)) {
                // Record normal offsets when both eyes forward and open
                leftIrisOffsetFilter.update(leftEyeRightCornerX - rightWorldX, leftEyeRightCornerY - rightWorldY);
                // Offsets are learned only when both eyes are open and centred, so frames where
                // the gaze is off or an eye is closed do not skew them.
                rightIrisOffsetFilter.update(rightEyeLeftCornerX - leftWorldX, rightEyeLeftCornerY - leftWorldY);
            } else {
                // Initialize filters with defaults if not set
                if (!PointFilter.isInitialized(leftIrisOffsetFilter)) {
                    // Seeding with (0, 0) marks the filter initialized. Later neutral samples then
                    // blend in from zero at 2% per frame instead of being adopted directly.
                    leftIrisOffsetFilter.update(0, 0);
                }
                if (!PointFilter.isInitialized(rightIrisOffsetFilter)) {
                    rightIrisOffsetFilter.update(0, 0);
                }
            }

            // -------- 11. Determine final iris positions and filter strength
            float alphaLeft, alphaRight;

            // Determine left iris position based on various conditions
            if (!(leftEyeIsBlinking == 1)) {
                // Only the left eye is off while the right is open and centred. The left iris is
                // rebuilt from the right eye's position plus the learned offset, and it moves
                // slowly at alpha 0.05.
                if (leftIrisIsLookingOut && !rightIrisIsLookingOut && !(rightEyeIsBlinking == 1)) {
                    // Project common iris offset to left eye when right eye looks forward
                    float projectedLeftX = rightWorldX + PointFilter.getFilteredX(leftIrisOffsetFilter);
                    float projectedLeftY = rightWorldY + PointFilter.getFilteredY(leftIrisOffsetFilter);
                    float leftDeltaX = rightLocalX * rightEyeLeftCornerHorizontal;
                    float leftDeltaY = rightLocalY * rightEyeLeftCornerHorizontal;
                    leftCenterX = leftDeltaY * rightY + (leftDeltaX * rightX + projectedLeftX);
                    leftCenterY = leftDeltaY * rightX + (leftDeltaX * upX + projectedLeftY);
                    alphaLeft = 0.05f;
                } else if (leftIrisIsLookingOut && (rightIrisIsLookingOut || (rightEyeIsBlinking == 1))) {
                    // Both eyes unreliable, fall back to the eye center
                    alphaLeft = 0.02f;
                    // Neither eye is usable, so the output drifts toward the eye midpoint at 2%
                    // per frame.
                    leftCenterX = leftEyeRightCornerX;
                    leftCenterY = leftEyeRightCornerY;
                } else {
                    // Default case, use raw detection with medium filtering
                    alphaLeft = 0.5f;
                }
            } else {
                // Left eye closed, use the eye center with minimal update
                alphaLeft = 0.01f;
                // With the eye closed, the output creeps toward the midpoint. A 10 px gap shrinks
                // by only 0.1 px this frame.
                leftCenterX = leftEyeRightCornerX;
                leftCenterY = leftEyeRightCornerY;
            }

            // Determine right iris position based on similar conditions
            if (!(rightEyeIsBlinking == 1)) {
                if (rightIrisIsLookingOut && !leftIrisIsLookingOut && !(leftEyeIsBlinking == 1)) {
                    // Project common iris offset to right eye when left eye looks forward
                    float projectedRightX = leftWorldX + PointFilter.getFilteredX(rightIrisOffsetFilter);
                    float projectedRightY = leftWorldY + PointFilter.getFilteredY(rightIrisOffsetFilter);
                    float rightDeltaX = leftLocalX * leftEyeRightCornerHorizontal;
                    float rightDeltaY = leftLocalY * leftEyeRightCornerHorizontal;
                    rightCenterX = rightDeltaY * rightY + (rightDeltaX * rightX + projectedRightX);
                    rightCenterY = rightDeltaY * rightX + (rightDeltaX * upX + projectedRightY);
                    alphaRight = 0.05f;
                } else if (rightIrisIsLookingOut && (leftIrisIsLookingOut || (leftEyeIsBlinking == 1))) {
                    // Both eyes unreliable, fall back to the eye center
                    alphaRight = 0.02f;
                    rightCenterX = rightEyeLeftCornerX;
                    rightCenterY = rightEyeLeftCornerY;
                } else {
                    // Default case, use raw detection with medium filtering
                    alphaRight = 0.5f;
                }
            } else {
                // Right eye closed, use the eye center with minimal update
                alphaRight = 0.01f;
                rightCenterX = rightEyeLeftCornerX;
                rightCenterY = rightEyeLeftCornerY;
            }

            // -------- 12. Apply filtering to final iris positions
            leftIrisFilter.updateWithAlpha(leftCenterX, leftCenterY, alphaLeft);
            // The alpha chosen above decides how fast each output follows this frame's target.
            rightIrisFilter.updateWithAlpha(rightCenterX, rightCenterY, alphaRight);

            // -------- 13. Store final positions for later use
            leftIrisPosition[0] = PointFilter.getFilteredX(leftIrisFilter);
            // The same public array instances are overwritten in place, and only on frames that
            // return true.
            leftIrisPosition[1] = PointFilter.getFilteredY(leftIrisFilter);
            rightIrisPosition[0] = PointFilter.getFilteredX(rightIrisFilter);
            rightIrisPosition[1] = PointFilter.getFilteredY(rightIrisFilter);

            return true;
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error processing bitmap", e);
            // A failure midway can leave the anchor or offset filters already updated for this
            // frame.
            return false;
        }
    }

    /**
     * Calculates the eye openness ratio (vertical opening / horizontal width).
     * Used for blink detection - lower values indicate more closed eyes.
     *
     * @param face List of normalized face landmarks
     * @param outerIdx Index of outer corner of eye
     * @param innerIdx Index of inner corner of eye
     * @param upperIdx Index of upper eyelid point
     * @param lowerIdx Index of lower eyelid point
     * @param wPx Image width in pixels
     * @param hPx Image height in pixels
     * @return Ratio of vertical to horizontal eye dimensions, or 0 if the width is 0
     */
    private float eyeOpenRatio(List<NormalizedLandmark> face,
                               int outerIdx, int innerIdx,
                               int upperIdx, int lowerIdx,
                               int wPx, int hPx) {

        // The ratio is unitless, so the threshold holds at any face size.
        float horizontal = (float)Math.hypot(
                (face.get(outerIdx).x() - face.get(innerIdx).x()) * wPx,
                (face.get(outerIdx).y() - face.get(innerIdx).y()) * hPx);

        float vertical = (float)Math.hypot(
                (face.get(upperIdx).x() - face.get(lowerIdx).x()) * wPx,
                (face.get(upperIdx).y() - face.get(lowerIdx).y()) * hPx);

        // A zero width returns 0 instead of dividing by zero.
        return horizontal != 0 ? vertical / horizontal : 0f;
    }

    /**
     * Checks if the model file exists in assets.
     *
     * @param ctx Android context for asset access
     * @return true if model file exists, false otherwise
     */
    private boolean hasModelAsset(Context ctx) {
        try {
            // Only the asset root is searched, and a listing error counts as missing.
            String[] list = ctx.getAssets().list("");
            for (String s : list) if (s.equals(MODEL_FILE)) return true;
        } catch (IOException ignored) { }
        return false;
    }

    // ---------- helpers
    /**
     * Selects the largest face in the image based on the span of a few outline landmarks.
     *
     * @param faces List of detected faces, each containing a list of landmarks
     * @param W Image width in pixels
     * @param H Image height in pixels
     * @return List of landmarks for the selected (largest) face
     */
    private List<NormalizedLandmark> selectFace(List<List<NormalizedLandmark>> faces,
                                                int W, int H) {
        // If no face qualifies below, the first face is used.
        List<NormalizedLandmark> best = faces.get(0);
        float bestSpan = -1;
        for (List<NormalizedLandmark> f : faces) {
            // Lists too short for index 454 are skipped so that the lookups below stay in range.
            if (f == null || f.size() <= 454) continue;
            int[] k = {FOREHEAD_TOP, CHIN, 234, 454};
            float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE,
                    minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
            for (int id : k) {
                float x = f.get(id).x() * W, y = f.get(id).y() * H;
                if (x < minX) minX = x;  if (x > maxX) maxX = x;
                if (y < minY) minY = y;  if (y > maxY) maxY = y;
            }
            // The span is the diagonal of the box around the four points. For example, a 120 by
            // 160 px box gives 200.
            float span = (float)Math.hypot(maxX - minX, maxY - minY);
            // Strictly greater means a tie keeps the earlier face.
            if (span > bestSpan) { bestSpan = span; best = f; }
        }
        return best != null ? best : faces.get(0);
    }

    /**
     * Extracts a normalized landmark at the specified index from the list of landmarks
     * and stores its pixel coordinates in the output array.
     *
     * @param face List of normalized landmarks
     * @param idx Index of the landmark to extract
     * @param wPx Image width in pixels
     * @param hPx Image height in pixels
     * @param outXY Output array to store [x,y] coordinates in pixels
     */
    private void writeLandmark(List<NormalizedLandmark> face,
                               int idx,
                               int wPx, int hPx,
                               float[] outXY) {
        // There is no bounds check, so an index out of range throws here.
        outXY[0] = face.get(idx).x() * wPx;
        outXY[1] = face.get(idx).y() * hPx;
    }
}
