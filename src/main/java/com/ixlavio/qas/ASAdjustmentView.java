/*
 * Draws calibration patterns through a GLES 2.0 renderer and keeps the pattern's pitch and
 * view-shift uniforms in step with the viewer's tracked eye position and eye distance. The outer
 * view owns the persisted settings, an optional face detector and 21 per-region error triples. The
 * inner renderer holds the coefficient rows and interpolates a distance table into base H and V
 * pitches. On each frame it copies the region chosen by the stage index into its rows before
 * uploading u_view, hpitch and vpitch. Detector callbacks feed eye data into the renderer and
 * request a render. Public setters usually update the renderer first and then write the same value
 * to ASSettings, while load and load_port push a whole saved landscape or portrait profile back
 * into the renderer.
 */
package com.ixlavio.qas;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import telviro.ScreenOrientationHelper;

/**
 * The view asks for frames on demand rather than continuously. When create_detect finds no other
 * listener set, the view itself receives the eye-position and view-offset callbacks.
 */
public final class ASAdjustmentView extends RotatableSurfaceView implements FaceDetectorBase.ViewOffsetListener, FaceDetectorBase.EyePositionListener {
    //方向
    private int currentOri = 0;
    /**
     * This is the axis whose pending step setAxisStep records. NONE means no axis has been chosen
     * yet, and saveAxisStep treats anything other than V as H.
     */
    public enum Axis
    {
        NONE,
        V,
        H
    }

    public enum MirrorCapState
    {
        MIRROR_CAP_NONE,
        MIRROR_CAP_EYE_POS,
        MIRROR_CAP_READY4CAP,
        MIRROR_CAP_CAPTURE,
        MIRROR_CAP_DONE
    }
    /**
     * setMode2 maps each mode one-to-one onto a PatternKind. Bars also makes setEyeDistance2 use
     * negative reciprocal pitches, Rainbow selects the rainbow tables in onProgramReady, and
     * Picture_bar raises the hpitch uniform by 0.05.
     */
    public enum AdjustMode {
        Bars,
        Picture,
        Rainbow,
        Colors,
        Box,
        ROI_Pattern1,
        ROI_Pattern2,
        EDGE,
        Picture_bar
    }

    /**
     * Holds all coefficient state for the pattern shader. Setters write row 0 of the coefficient
     * arrays, setEyeDistance2 turns the distance table plus those rows into base pitches, and
     * renderFrame turns eye position and distance into the u_view value.
     */
    public class AdjustRenderer extends PatternRendererBase {
        /**
         * These bounds equal the 0.005 step written out in clampAndApplyOffset and
         * clampAndApplyShift, so changing one without the other lets them disagree.
         */
        private static final float OFFSET_UPPER_LIMIT = 0.005F;
        private static final float SHIFT_UPPER_LIMIT = 0.005F;
        private static final float OFFSET_LOWER_LIMIT = -0.005F;
        private static final float SHIFT_LOWER_LIMIT = -0.005F;

        private float refLRDistLength;
        private float mirrorCalibDist;
        private int measuredVersion;
        private float mirrorCalibPreferBrightness;
        /**
         * This is null until setMode2 runs. While it is null, none of the Bars, Rainbow or
         * Picture_bar branches apply.
         */
        AdjustMode adjustMode;
        /**
         * setEyeDistance2 produces these base pitches from the distance table plus the coefficient
         * rows. The clamp methods add their clamped error on top of them, so repeated clamps never
         * accumulate.
         */
        private float hPitchBase;
        private float vPitchBase;
        private float pitchLength;
        private double pitchAngle;
        private float angleError;
        private float reservedCoef1;
        private float reservedCoef2;
        /**
         * These are pending step values staged through setVAxisValue and setFaceAxisValue.
         * commitVStep and commitHStep fold them into coefficient entry 2 and then zero them.
         */
        private float vAxisValue = 0;
        private float hAxisValue = 0;
        private float hCoefStep = 0;
        private float shiftCoefStep = 0;
        private float viewOffset;
        private float viewCoef;
        private float pitchFraction;
        private float eyeDistance;
        private float distanceCoef;
        private float hPitchError;
        private float vPitchError;
        private float goldenPointX;
        private float goldenPointY;
        private float eyePosX;
        private float eyePosY;
        private float viewShift;
        /**
         * setDHVOCoefsArray recomputes this as (aCoef + bCoef) / 612.
         */
        private float coefScale = 0.1f;
        private float shiftScale;
        /**
         * aCoef and bCoef weight eye x and y. wCoefs holds the squared, linear and constant terms
         * of the eye-distance polynomial, and updateBrightnessOffset uses all of them.
         */
        private float aCoef;
        private float bCoef;
        private float[] wCoefs = new float[3];
        /**
         * setEyeList stores the caller's array itself, so later changes the caller makes to it
         * show through getRefLensPosition.
         */
        private float[] refLensPosition = new float[2];
        /**
         * These are parallel columns of the DHVO table, one entry per row parsed by
         * setDHVOStringList. Until that runs, each holds four zeros. The four columns must keep
         * the same length because one index reads all of them.
         */
        private double[] distanceTable = new double [4];
        private double[] hTable = new double [4];
        private double[] vTable = new double [4];
        private double[] offsetTable = new double [4];
        /**
         * This is the interpolated offset column for the current eye distance. It is added into
         * viewShift on every frame.
         */
        private double viewShiftOffset = 0;

        private long lastFrameTime = 0;
        private String resultText = "";
        /**
         * setRegionM fills row 0 with four values, and getShiftDistCoefs and getShiftDistCoefsP
         * return the rows as live arrays.
         */
        private final float[][] shiftDistCoefRows = new float[][]{new float[4], new float[4]};
        private int shiftFormulaType = 0;
        private final int shiftFormulaTypeCount = 3;
        private int filmType = 0;
        private float gainRatio = 1.0f;
        /**
         * Row 0 holds the four shift coefficients from setRegionR. Entries 1 and 2 are added to
         * viewShift each frame, and applyRegionShift puts the current region's shift_error into
         * entry 2. getShiftCoefsP returns row 1 as the live array.
         */
        private final float[][] shiftCoefRows = new float[][]{new float[4], new float[4]};
        /**
         * In row 0, entries 0 and 1 are summed into hPitchBase. Entry 1 carries the region's
         * h3error, and entry 2 collects committed axis steps. vCoefRows uses the same layout, with
         * v3error in entry 1.
         */
        private final float[][] hCoefRows = new float[][]{new float[3], new float[3]};
        private final float[][] vCoefRows = new float[][]{new float[3], new float[3]};
        /**
         * These are six vec3 entries, 18 floats, matching the count of 6 passed to glUniform3fv.
         * zeroFactors has the same length, so either array can be uploaded in onProgramReady.
         */
        final float[] rainbowFactors = new float[]{
                0.0f,  1.0f,  0.0f,
                -1.0f,  0.0f,  0.0f,
                0.0f,  0.0f,  1.0f,
                0.0f, -1.0f,  0.0f,
                1.0f,  0.0f,  0.0f,
                0.0f,  0.0f, -1.0f
        };
        final float[] rainbowOffsets = new float[]{
                1.0f,  0.0f,  0.0f,
                1.0f,  1.0f,  0.0f,
                0.0f,  1.0f,  0.0f,
                0.0f,  1.0f,  1.0f,
                0.0f,  0.0f,  1.0f,
                1.0f,  0.0f,  1.0f
        };

        final float[] zeroFactors = new float[18];
        /**
         * avgBuffer's length is fixed at 13 and ringAverage wraps avgIndex by avgWindowSize, so
         * the two must stay equal. A larger window runs the index past the buffer, and a smaller
         * one still sums all 13 slots.
         */
        int avgWindowSize = 13;
        int smoothWindowSize = 25;
        final float[] avgBuffer = new float[13];
        int avgIndex = 0;
        final List<Float> smoothHistory = new ArrayList<>();

        // adjust step on land or port
        private int viewLocation = -1;	// Input - u_view
        private int hPitchLocation = -1;	// Input - hpitch
        private int vPitchLocation = -1;	// Input - vpitch

        /**
         * Fills every slot of the outer view's region array with a fresh Adjust_Parameter. The
         * array is an outer field initializer, so it already exists when the outer constructor
         * builds this renderer. In edit mode no renderer is built and the slots stay null.
         */
        public AdjustRenderer(ASAdjustmentView adjustmentView) {
            super(adjustmentView);
            for(int i=0; i<getRegions(ASAdjustmentView.this).length; ++i)
            {
                getRegions(ASAdjustmentView.this)[i] = new  Adjust_Parameter();
            }
        }

        /**
         * These return the live coefficient arrays, not copies, so the outer save methods read and
         * see the current values.
         */
        public static float[][] getVCoefRows(AdjustRenderer renderer)
        {
            return renderer.vCoefRows;
        }
        public static float[][] getHCoefRows(AdjustRenderer renderer)
        {
            return renderer.hCoefRows;
        }
        public static float[][] getShiftCoefRows(AdjustRenderer renderer)
        {
            return renderer.shiftCoefRows;
        }
        public static float getShiftScale(AdjustRenderer renderer)
        {
            return renderer.shiftScale;
        }

        /**
         * Needs at least five elements: the first four fill shift row 0 and the fifth becomes
         * shiftScale, which commitHStep divides by and commitVStep multiplies by. For example, {0,
         * 0.2, 0.03, 0, 1} leaves row 0 as 0, 0.2, 0.03, 0 and the scale as 1.
         */
        public void setRegionR(float[] ab)
        {
            float[] row = shiftCoefRows[0];
            System.arraycopy(ab, 0, row, 0, row.length);
            shiftScale = ab[4];
            markDirty();
        }

        /**
         * The index wraps modulo 3, so 4 reads entry 1. A negative index keeps a negative
         * remainder in Java and falls outside the row.
         */
        public float getSValue(int index)
        {
            return hCoefRows[0][index % 3];
        }

        // moving average over the last smoothWindowSize values
        public float smoothAverage(float value)
        {
            // Before the history holds 25 values, the mean covers only the values seen so far:
            // after 10 and 20 it returns 15. Past 25 entries, the oldest is dropped first.
            smoothHistory.add(Float.valueOf(value));
            if (smoothHistory.size() > smoothWindowSize) {
                smoothHistory.remove(0);
            }
            return (float) smoothHistory.stream().mapToDouble(item -> item.floatValue()).average().getAsDouble();
        }

        // average over a fixed-size ring buffer
        public float ringAverage(float value)
        {
            // Divides by the full window even before 13 values have arrived, so early results are
            // scaled down: a first call with 13 returns 1. Each call overwrites the oldest slot
            // and moves avgIndex on.
            float[] buffer = this.avgBuffer;
            buffer[avgIndex] = value;
            float sum = 0f;
            for (float item : buffer) {
                sum += item;
            }
            int size = avgWindowSize;
            avgIndex = (avgIndex + 1) % size;
            return sum / size;
        }

        public void setAngleError2(float a)
        {
            angleError = a;
            float f = getHPitch();
            // Rotates the stored pitch vector by the error, then scales its getY by the factor
            // that maps its getX onto the current H pitch. With H pitch 2 and a rotated vector of
            // (4, 1), the factor is 0.5 and y becomes 0.5. A non-positive getX leaves y unscaled.
            PolarVector little = PolarVector.fromPolar(pitchLength, pitchAngle + angleError);
            float x = 0f < little.getX() ? f / little.getX() : 1f;
            setPitchVector(new PolarVector(f, little.getY() * x));
        }

        public float getACoef2()
        {
            return aCoef;
        }

        /**
         * Expects five values in the order getDHVOCoefs2 returns: A, B and three w terms. The
         * closing setEyeDistance2 call recomputes the pitch bases and offset for the stored eye
         * distance.
         */
        public void setDHVOCoefsArray(float[] input)
        {
            aCoef = input[0];
            bCoef = input[1];
            System.arraycopy(input, 2, wCoefs, 0, 3);
            coefScale = (aCoef + bCoef) / (512+100);
            setEyeDistance2(eyeDistance);
        }
        /**
         * Expects six values: indices 0 to 2 become H row 0 and 3 to 5 become V row 0, so index 1
         * is the h3error and index 4 the v3error that getH3Error and getV3Error read. The pitch
         * bases are rebuilt at once because they sum row entries 0 and 1.
         */
        public void setDistanceCoefsArray(float[] input)
        {
            System.arraycopy(input, 0, hCoefRows[0], 0, 3);
            System.arraycopy(input, 3, vCoefRows[0], 0, 3);
            setEyeDistance2(eyeDistance);
            markDirty();
        }

        public void setEyeList(float[] input)
        {
            refLensPosition = input;
        }

        @Override
        public void renderFrame(int stage)
        {
            // Nothing is updated or uploaded unless the outer view reports an active licence.
            // stage picks which of the 21 regions supplies this frame's errors.
            if (!ASAdjustmentView.this.isLicActivated())
                return;
            // The three calls write the region's values into shift entry 2, V entry 1 and H entry
            // 1. They also force shift entries 0 and 3 to zero and shiftScale to 1. Each distance
            // write reruns setEyeDistance2, so the pitch bases match this region before the
            // uniforms go out.
            applyRegionShiftStatic(ASAdjustmentView.this, stage);
            applyRegionV3Static(ASAdjustmentView.this, stage);
            applyRegionH3Static(ASAdjustmentView.this, stage);

            // viewShift is rebuilt from the last eye position every frame, so a value set through
            // setViewShift lasts only until the next frame.
            updateBrightnessOffset(eyePosX, eyePosY);
            GLES20.glUniform1f(viewLocation, viewShift);
            // Picture_bar sends the H pitch raised by 0.05 without storing it, so getHPitch still
            // reports the unraised value.
            if (adjustMode == AdjustMode.Picture_bar)
                GLES20.glUniform1f(hPitchLocation, ASAdjustmentView.this.getHPitch() + 0.05f);
            else
                GLES20.glUniform1f(hPitchLocation, ASAdjustmentView.this.getHPitch());
            GLES20.glUniform1f(vPitchLocation, ASAdjustmentView.this.getVPitch());
        }

        /**
         * Copies exactly four values: fewer throws, and extras are ignored. Unlike most setters,
         * it does not call markDirty.
         */
        public void setRegionM(float[] coefs)
        {
            float[] row = shiftDistCoefRows[0];
            System.arraycopy(coefs, 0, row, 0, row.length);
        }

        public void setFilmType2(int film_type)
        {
            filmType = film_type;
        }
        public void setMeasuredVersion2(int i)
        {
            measuredVersion = i;
        }
        public void setShiftFormulaType2(int shift_formula_typ)
        {
            shiftFormulaType = shift_formula_typ;
        }
        public void setVCoefStep(float s)
        {
            viewCoef = s;
            markDirty();
        }
        public void setEyePosition(float x, float y) {
            eyePosX = x;
            eyePosY = y;
            markDirty();
        }
        public void setDHVOStringList(String input)
        {
            // Reads the comma list in groups of five: distance, a field this parser skips, H, V
            // and offset. For example, 30,0,1.1,2.2,0.3,40,0,1.2,2.3,0.4 gives two rows, and a
            // trailing partial group is dropped.
            String[] parse = input.split(",");
            int len = parse.length / 5;
            distanceTable = new double[len];
            hTable = new double[len];
            vTable = new double[len];
            offsetTable = new double[len];
            for (int i = 0; i < len * 5; i += 5) {
                distanceTable[i / 5] = Double.parseDouble(parse[i]);
                hTable[i / 5] = Double.parseDouble(parse[i + 2]);
                vTable[i / 5] = Double.parseDouble(parse[i + 3]);
                offsetTable[i / 5] = Double.parseDouble(parse[i + 4]);
            }
            setEyeDistance2(eyeDistance);
        }
        public void setEnhanced3DMode2(boolean enable)
        {
            // Along with the mode, this sets the inherited programChanged flag.
            enhanced3DMode = enable;
            programChanged = true;
            markDirty();
        }

        /**
         * The pitch vector's length and angle are kept for setAngleError2 to rotate. The offset
         * goes through setViewOffset2, so it also marks the frame dirty.
         */
        public void configure(PolarVector pitch, DisplayConfig config, float offset, float distance, float coef)
        {
            setDisplayConfig(config);
            pitchLength = pitch.getLength();
            pitchAngle = pitch.getAngle();
            viewCoef = coef;
            distanceCoef = distance;
            setViewOffset2(offset);
        }

        /**
         * Uniform locations belong to the program, so they are looked up again each time a program
         * becomes ready. A switch to or from Rainbow changes u_factor and u_offset only once this
         * runs again.
         */
        @Override
        public void onProgramReady(GL10 unused) {
            viewLocation = GLES20.glGetUniformLocation(program, "u_view");
            hPitchLocation = GLES20.glGetUniformLocation(program, "hpitch");
            vPitchLocation = GLES20.glGetUniformLocation(program, "vpitch");
            GLES20.glUniform3fv(GLES20.glGetUniformLocation(program, "u_factor"), 6, adjustMode == AdjustMode.Rainbow ? rainbowFactors : zeroFactors, 0);
            GLES20.glUniform3fv(GLES20.glGetUniformLocation(program, "u_offset"), 6, adjustMode == AdjustMode.Rainbow ? rainbowOffsets : zeroFactors, 0);
        }

        public void setEnhanced3DStr(String input)
        {
            // Replaces the inherited parameter list with the pieces between '~' marks, so 'a~b~c'
            // gives three entries and an empty string gives one empty entry.
            enhanced3DParams.clear();
            String[] parse = input.split("~");
            for (int i = 0; i < parse.length; ++i) {
                enhanced3DParams.add(parse[i]);
            }
        }

        /**
         * Computes viewShift as offset + aCoef*x + bCoef*y - (w0*d*d + w1*d + w2), then adds shift
         * entries 1 and 2. With a 0.1, x 2, b 0.2, y 1, w 0.01/0.1/0.5, d 10 and offset 0.3, it
         * gives 0.3 + 0.4 - 2.5 = -1.8. With orientation 1 it gives 3.2.
         */
        private void updateBrightnessOffset(float x, float y) {
            viewShift = 0.0f;
            float u_luminance_gain = aCoef * x;
            double gain = bCoef * y + u_luminance_gain;
            double u_luminance_black = wCoefs[1] * eyeDistance + wCoefs[0] * eyeDistance * eyeDistance + wCoefs[2];

            if (currentOri == 1) {
                u_luminance_black = -u_luminance_black;
            }
            viewShift = (float) (viewShift + viewShiftOffset) + (float) gain - (float) u_luminance_black;

            viewShift += shiftCoefRows[0][1];
            viewShift += shiftCoefRows[0][2];
        }

        /**
         * The mode is stored before the pattern changes, but the pitch bases are not recomputed
         * here. The Bars reciprocal is therefore applied or removed only on the next
         * setEyeDistance2 call.
         */
        public void setMode2(AdjustMode adjust_mode)
        {
            adjustMode = adjust_mode;
            PatternKind ptype;
            switch (adjust_mode) {
                case Bars:
                    ptype = PatternKind.Bars;
                    break;
                case Picture:
                    ptype = PatternKind.Picture;
                    break;
                case Rainbow:
                    ptype = PatternKind.Rainbow;
                    break;
                case Colors:
                    ptype = PatternKind.Colors;
                    break;
                case Box:
                    ptype = PatternKind.Box;
                    break;
                case ROI_Pattern1:
                    ptype = PatternKind.ROI_Pattern1;
                    break;
                case ROI_Pattern2:
                    ptype = PatternKind.ROI_Pattern2;
                    break;
                case EDGE:
                    ptype = PatternKind.EDGE;
                    break;
                case Picture_bar:
                    ptype = PatternKind.Picture_bar;
                    break;
                // Every current AdjustMode constant has a case above, so this branch is reached
                // only if a new constant is added without a mapping.
                default:
                    throw new IllegalArgumentException("Unsupported mode " + adjust_mode);
            }
            super.setPattern(ptype);
        }

        public float getAngleError2()
        {
            return angleError;
        }
        public float getBCoef2()
        {
            return bCoef;
        }
        /**
         * Returns a new array in setDHVOCoefsArray's order, so the result can be passed straight
         * back to it.
         */
        public float[] getDHVOCoefs2()
        {
            float[] coefs = new float[5];
            coefs[0] = aCoef;
            coefs[1] = bCoef;
            System.arraycopy(wCoefs, 0, coefs, 2, wCoefs.length);
            return coefs;
        }
        /**
         * Reads the persisted list text from settings, not the tables parsed into this renderer.
         */
        public String getDHVOList2()
        {
            return getSettings(ASAdjustmentView.this).getDHVOList();
        }

        /**
         * Returns the milliseconds between this call and the previous one. The first call returns
         * 0 because no earlier time exists.
         */
        public long getFrameInterval() {
            long time = lastFrameTime;
            lastFrameTime = System.currentTimeMillis();
            if (time == 0)
                return 0;
            return lastFrameTime - time;
        }

        public float getDistanceCoef2()
        {
            return distanceCoef;
        }
        /**
         * Returns a new six-element array in setDistanceCoefsArray's layout. The applyRegion
         * methods and set_best_adjust read it, change one entry and write it back.
         */
        public float[] getDistanceCoefs2()
        {
            float[] coefs = new float[6];
            System.arraycopy(hCoefRows[0], 0, coefs, 0, hCoefRows[0].length);
            System.arraycopy(vCoefRows[0], 0, coefs, 3, vCoefRows[0].length);
            return coefs;
        }
        public float[] getDistanceCoefsP2()
        {
            float[] coefs = new float[6];
            System.arraycopy(hCoefRows[1], 0, coefs, 0, hCoefRows[1].length);
            System.arraycopy(vCoefRows[1], 0, coefs, 3, vCoefRows[1].length);
            return coefs;
        }
        public String getEnhanced3DParamsStr2()
        {
            return getSettings(ASAdjustmentView.this).getEnhanced3DParamsStr();
        }
        public float getEyeDistance2() { return eyeDistance; }
        public float getEyePositionX()
        {
            return eyePosX;
        }
        public float getEyePositionY()
        {
            return eyePosY;
        }
        /**
         * Sorts a copy, so the table order that setEyeDistance2 relies on is kept, and returns the
         * largest distance.
         */
        public float getMaxDistanceD2()
        {
            double[] temp = distanceTable.clone();
            java.util.Arrays.sort(temp);
            return (float)temp[distanceTable.length - 1];
        }
        public int getFilmType2()
        {
            return filmType;
        }
        public float getGoldenPointX2()
        {
            return goldenPointX;
        }

        public float getGoldenPointY2()
        {
            return goldenPointY;
        }
        public float getHCoef1() {
            return hCoefRows[0][0];
        }
        public float getHCoef1P() {
            return hCoefRows[1][0];
        }
        public float getHCoef2() {
            return hCoefRows[0][1];
        }
        public float getHCoef2P() {
            return hCoefRows[1][1];
        }
        public float getHCoef3() {
            return hCoefRows[0][2];
        }
        public float getHCoef3P() {
            return hCoefRows[1][2];
        }

        public float getHPitchError() {
            return hPitchError;
        }

        public int getMeasuredVersion() {
            return measuredVersion;
        }

        public float getMirrorCalibDist() {
            return mirrorCalibDist;
        }
        public float getMirrorCalibPreferBrightness() {
            // Each read reloads the value from settings, so a value set only through
            // setMirrorCalibPreferBrightness2 is replaced by the persisted one.
            return mirrorCalibPreferBrightness = getSettings(ASAdjustmentView.this).getMirrorCalibPreferBrightness();
        }
        public float[] getPGDData() {
            return pgdData;
        }

        public float getRefLRDistLength() {
            return refLRDistLength;
        }

        public float[] getRefLensPosition() {
            return refLensPosition;
        }
        public float[] getShiftCoefs() {
            float[] row = shiftCoefRows[0];
            // Returns a new five-element array in setRegionR's order, so it round-trips through
            // setRegionR.
            return new float[]{row[0], row[1], row[2], row[3], shiftScale};
        }

        public float[] getShiftCoefsP()
        {
            // Returns the live row, so writes by the caller change renderer state.
            return shiftCoefRows[1];
        }
        public float[] getShiftDistCoefs()
        {
            return shiftDistCoefRows[0];
        }

        public float getTValue(int index)
        {
            return vCoefRows[0][index % 3];
        }

        public float[] getShiftDistCoefsP()
        {
            return shiftDistCoefRows[1];
        }
        public int getShiftFormulaType()
        {
            return shiftFormulaType;
        }
        public float getVCoef1() {
            return vCoefRows[0][0];
        }

        public float getVCoef1P() {
            return vCoefRows[1][0];
        }
        public void setHCoefStep(float hstep)
        {
            hCoefStep = hstep;
        }
        public float getVCoef2() {
            return vCoefRows[0][1];
        }
        public void setDistanceCoef2(float dc)
        {
            distanceCoef = dc;
            markDirty();
        }
        public float getVCoef2P() {
            return vCoefRows[1][1];
        }

        // interpolates the H, V and offset values of the DHVO table at the current eye distance
        public void setEyeDistance2(float dis) {
            eyeDistance = dis;
            if (distanceTable != null) {
                // index1 ends at the nearest table distance at or above the eye distance, and
                // index2 at the nearest at or below, each only within 100 units. With distances
                // 30, 40 and 50 and eye distance 34, index1 = 1, index2 = 0 and the weight is (34
                // - 30) / (40 - 30) = 0.4.
                int index1 = -1;
                double sub1 = 100;
                int index2 = -1;
                double sub2 = 100;
                for (int i = 0; i < distanceTable.length; ++i) {
                    final double sub1Tmp = distanceTable[i] - eyeDistance;
                    final double sub2Tmp = eyeDistance - distanceTable[i];
                    if (sub1Tmp >= 0 && sub1Tmp < sub1) {
                        index1 = i;
                        sub1 = sub1Tmp;
                    }
                    if (sub2Tmp >= 0 && sub2Tmp < sub2) {
                        index2 = i;
                        sub2 = sub2Tmp;
                    }
                }
                float weight;
                if (index1 != -1 && index2 != -1) {
                    // An exact match sets both indices to the same row. The weight of 1 then
                    // returns that row unchanged.
                    if (index1 == index2) {
                        weight = 1f;
                    } else {
                        weight = (float) ((eyeDistance - distanceTable[index2]) / (distanceTable[index1] - distanceTable[index2]));
                    }
                } else {
                    // Outside the table range, the nearest end row is used unweighted. With the
                    // table above, eye distance 60 keeps index2 = 2 and forces the weight to 0,
                    // giving row 2. Eye distance 20 sets index2 = 0 with weight 1, giving row 0
                    // through index1.
                    if (index2 == -1) {
                        weight = 1f;
                        index2 = 0;
                    } else {
                        weight = 0f;
                    }
                    if (index1 == -1) {
                        weight = 0f;
                        index1 = 0;
                    }
                }
                // Blends toward the upper row: with weight 0.4, each value is 60% of row index2
                // plus 40% of row index1.
                vPitchBase = (float) (vTable[index2] * (1f - weight) + vTable[index1] * weight);
                hPitchBase = (float) (hTable[index2] * (1f - weight) + hTable[index1] * weight);
                viewShiftOffset = (float) (offsetTable[index2] * (1f - weight) + offsetTable[index1] * weight);
            } else {
                vPitchBase = 0f;
                hPitchBase = 0f;
                viewShiftOffset = 0;
            }
            // Row entries 0 and 1 are added after interpolation, so a region's h3error or v3error
            // in entry 1 shifts the base pitch directly. Entry 2 plays no part here.
            hPitchBase += hCoefRows[0][1];
            vPitchBase += vCoefRows[0][1];
            hPitchBase += hCoefRows[0][0];
            vPitchBase += vCoefRows[0][0];
            // Bars mode turns each base into its negative reciprocal: a base of 4 becomes -0.25,
            // and a base of 0 becomes negative infinity.
            if (adjustMode == AdjustMode.Bars) {
                hPitchBase = -(1f / hPitchBase);
                vPitchBase = -(1f / vPitchBase);
            }
            setDefaultHPitch(hPitchBase);
            setDefaultVPitch(vPitchBase);
        }

        public float getVCoef3() {
            return vCoefRows[0][2];
        }
        /**
         * Keeps only the fractional part: 3.25 gives 0.25, and -1.25 gives 0.75 because floor
         * rounds down to -2.
         */
        public void setFractionalPitch(float pitch) {
            float base = (float) Math.floor(pitch);
            pitchFraction = pitch - base;
            markDirty();
        }
        public float getVCoef3P() {
            return vCoefRows[1][2];
        }
        public void setGoldenPointX2(float xx)
        {
            goldenPointX = xx;
            markDirty();
        }
        public float getVPitchError() {
            return vPitchError;
        }

        @Override
        public void onSurfaceChanged(GL10 unused, int width, int height) {
            // The viewport covers the whole surface, and the new size is passed on to the base
            // class.
            GLES20.glViewport(0, 0, width, height);
            setSurfaceSize(width, height);
        }

        public void setGoldenPointY2(float yy)
        {
            goldenPointY = yy;
            markDirty();
        }
        public float getViewOffset()
        {
            return viewOffset;
        }
        public void setFaceAxisValue(float d)
        {
            hAxisValue = d;
        }
        public float getViewShift()
        {
            return viewShift;
        }

        /**
         * Clamps to ±0.005, so 0.012 becomes 0.005. H pitch is set from hPitchBase each time, so
         * repeated calls replace the error instead of adding to it.
         */
        public void clampAndApplyOffset(float pitchError)
        {
            float distance = pitchError;
            float step = 0.005f;
            if (distance > step)
                distance = step;
            if (distance < -step)
                distance = -step;
            hPitchError = distance;
            setHPitch(hPitchBase + distance);
        }
        public float getWCoef1()
        {
            return wCoefs[0];
        }
        public void setMirrorCalibDist2(float distance)
        {
            mirrorCalibDist = distance;
        }
        public float getWCoef2()
        {
            return wCoefs[1];
        }
        public void setMirrorCalibPreferBrightness2(float value)
        {
            mirrorCalibPreferBrightness = value;
        }
        public float getWCoef3()
        {
            return wCoefs[2];
        }
        public void setRefLRDistLength2(float length)
        {
            refLRDistLength = length;
        }
        public float getViewCoef()
        {
            return viewCoef;
        }
        public void setVAxisValue(float v)
        {
            vAxisValue = v;
        }
        /**
         * Clears only the two step fields. The pending axis values are cleared by the commit
         * methods instead.
         */
        public void resetStepState()
        {
            shiftCoefStep = 0;
            hCoefStep = 0;
        }

        /**
         * Works the same way for V: it clamps to ±0.005, stores vPitchError and sets V pitch from
         * vPitchBase.
         */
        public void clampAndApplyShift(float pitchError)
        {
            float distance = pitchError;
            float step = 0.005f;
            if (distance > step)
                distance = step;
            if (distance < -step)
                distance = -step;
            vPitchError = distance;
            setVPitch(vPitchBase + distance);
        }
        /**
         * Adds the pending value to V entry 2 and the value divided by shiftScale to H entry 2.
         * With 0.02 and scale 2, V gains 0.02 and H gains 0.01. The pitch bases are not rebuilt
         * because entry 2 is not part of them.
         */
        public void commitHStep()
        {
            vCoefRows[0][2] += hAxisValue;
            hCoefRows[0][2] += hAxisValue / shiftScale;
            hAxisValue = 0;
        }
        public void setViewOffset2(float j){
            viewOffset = j;
            markDirty();
        }
        /**
         * Adds the pending value to V entry 2 and the value times shiftScale to H entry 2. With
         * 0.02 and scale 2, V gains 0.02 and H gains 0.04.
         */
        public void commitVStep()
        {
            vCoefRows[0][2] += vAxisValue;
            hCoefRows[0][2] += vAxisValue * shiftScale;
            vAxisValue = 0;
        }
        public void setViewShift(float shift)
        {
            // Adds the interpolated table offset to the given shift.
            viewShift = (float)(viewShiftOffset + shift);
            markDirty();
        }
    }
    public static final ASSettings DEFAULT_SETTINGS = null;
    public static ASSettings getSettings(ASAdjustmentView view)
    {
        return view.settings;
    }
    /**
     * This tag is used when a line from a parameter file fails to parse.
     */
    private static final String logTag = "qas.av";
    private FaceDetectorBase faceDetector;
    private FaceDetectorBase.FPSListener fpsListener;
    ASDetectionListener faceListener = null;
    FaceDetectorBase.EyePositionListener eyePositionListener;
    private FaceDetectorBase.EyetrackingListener eyetrackingListener;
    private FaceDetectorBase.EyeNotfound_bright eyeNotFoundListener;
    FaceDetectorBase.ViewOffsetListener offsetListener;
    private ASPlaybackView.Capture_frame_listener captureFrameListener;
    /**
     * Holds 21 error slots, indexed by placeIndex for edits and by the render stage at draw time.
     * The renderer's constructor creates the entries.
     */
    private Adjust_Parameter[] regions = new Adjust_Parameter[21];
    /**
     * The index is not range-checked when set. The per-region setters throw for any value outside
     * 0 to 20.
     */
    private int placeIndex = 0;
    private Axis currentAxis = Axis.NONE;
    public static int getCurrentOri(ASAdjustmentView view)
    {
        return view.currentOri;
    }
    public Adjust_Parameter get_region_info(int idx)
    {
        return regions[idx];
    }
    private boolean faceDetectionOn = false;

    public ASAdjustmentView(Context context) {
        this(context, null);
    }
    /**
     * Copies the renderer's current H3, V3 and shift errors into every region, so all 21 start
     * equal. The region entries must already exist, which needs a renderer.
     */
    public void init_adjust()
    {
        for (int i = 0; i < regions.length; ++i)
        {
            regions[i].reload();
        }
    }

    /**
     * Zeroes all regions and then applies region 0. Unless the saved landscape errors are already
     * zero, the renderer and settings receive zeros and a change is posted.
     */
    public void reset_adjust()
    {
        set_all_shift_error(0);
        set_all_h3_error(0);
        set_all_v3_error(0);
        set_best_adjust(0);
    }

    public static Adjust_Parameter[] getRegions(ASAdjustmentView view)
    {
        return view.regions;
    }

    private Context context;
    public static void applyRegionShiftStatic(ASAdjustmentView view, int stage)
    {
        view.applyRegionShift(stage);
    }
    public void set_place_index(int idx)
    {
        placeIndex = idx;
    }
    /**
     * Like the other listener setters, this stores the listener and also hands it to an existing
     * detector, so it works before or after create_detect.
     */
    public void setOffsetListener(FaceDetectorBase.ViewOffsetListener list)
    {
        offsetListener = list;
        if (faceDetector != null)
            faceDetector.setOffsetListener(offsetListener);
    }
    public static void applyRegionH3Static(ASAdjustmentView view, int stage)
    {
        view.applyRegionH3(stage);
    }
    public static void applyRegionV3Static(ASAdjustmentView view, int stage)
    {
        view.applyRegionV3(stage);
    }
    /**
     * Holds one region's error triple. reload fills it from the renderer, renderFrame reads it
     * back for its stage, and set_best_adjust also reads it.
     */
    public class Adjust_Parameter
    {
        public float v3error;
        public float h3error;
        public float shift_error;


        public void reload()
        {
            v3error = getV3Error();
            h3error = getH3Error();
            shift_error = getShiftError();
        }

        public void show(){

            Log.e("TTT", v3error + " " + h3error + " " + shift_error);
        }
    }

    private final AdjustRenderer renderer;
    private final ASSettings settings;

    /**
     * In the layout editor no GL setup runs and renderer stays null, so renderer-backed methods
     * need a runtime instance. GLSurfaceView requires the client version and config chooser before
     * setRenderer, and setRenderMode after it. Passing false to the config chooser asks for no
     * depth buffer.
     */
    public ASAdjustmentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        settings = new ASSettings(context);
        if (!isInEditMode()) {
            super.setEGLContextClientVersion(2);
            super.setEGLConfigChooser(false);
            renderer = new AdjustRenderer(this);
            super.setRenderer(renderer);
            renderer.setDeviceRotation(getDeviceRotation());
            super.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        } else {
            renderer = null;
        }
    }

    /**
     * Persists shift row 0 plus shiftScale to the landscape slot, then clears the renderer's step
     * fields.
     */
    private void saveShiftCoefs()
    {
        settings.setShiftCoefs(new float[]{AdjustRenderer.getShiftCoefRows(renderer)[0][0], AdjustRenderer.getShiftCoefRows(renderer)[0][1],
                AdjustRenderer.getShiftCoefRows(renderer)[0][2], AdjustRenderer.getShiftCoefRows(renderer)[0][3], AdjustRenderer.getShiftScale(renderer)}, false);
        renderer.resetStepState();
    }

    private void saveAxisStep()
    {
        // The persisted coefficients are read first. The committed entry 2 of the chosen row then
        // replaces index 5 for V or index 2 for H before they are written back.
        float[] distanceCoefs = settings.getDistanceCoefs();
        if (currentAxis == Axis.V) {
            renderer.commitVStep();
            distanceCoefs[5] = AdjustRenderer.getVCoefRows(renderer)[0][2];
        } else {
            renderer.commitHStep();
            distanceCoefs[2] = AdjustRenderer.getHCoefRows(renderer)[0][2];
        }
        settings.setDistanceCoefs(distanceCoefs);
    }

    /**
     * Rebuilds the six distance coefficients with only index 4 replaced by the region's v3error,
     * so the other entries keep their current values.
     */
    private void applyRegionV3(int stage)
    {
        setDistanceCoefs_render(new float[]{getDistanceCoefs()[0], getDistanceCoefs()[1], getDistanceCoefs()[2],
                getDistanceCoefs()[3], regions[stage].v3error, getDistanceCoefs()[5]});
    }

    /**
     * currentAxis is set only while it is NONE. A later call for a different axis clears both
     * pending values before storing the new one, so only one axis holds a value at a time.
     */
    private void setAxisStep(float value, Axis axis)
    {
        Axis previous = currentAxis;
        if (previous == Axis.NONE) {
            currentAxis = axis;
        } else if (previous != axis) {
            renderer.setVAxisValue(0.0f);
            renderer.setFaceAxisValue(0.0f);
        }
        if (axis == Axis.V) {
            renderer.setVAxisValue(value);
        } else if (axis == Axis.H) {
            renderer.setFaceAxisValue(value);
        }
    }

    /**
     * Forces indices 0 and 3 to zero and the scale to 1. Index 1 keeps its current value, and
     * index 2 takes the region's shift_error.
     */
    private void applyRegionShift(int stage)
    {
        setShiftCoefs_render(new float[]{0f, getShiftCoefs()[1], regions[stage].shift_error, 0f, 1f});
    }

    /**
     * Replaces only index 1 with the region's h3error.
     */
    private void applyRegionH3(int stage)
    {
        setDistanceCoefs_render(new float[]{getDistanceCoefs()[0], regions[stage].h3error, getDistanceCoefs()[2],
                getDistanceCoefs()[3], getDistanceCoefs()[4], getDistanceCoefs()[5]});
    }

    /**
     * Only stores the value in hCoefStep, which resetStepState later clears.
     */
    private void setDeltaShiftTest(float step)
    {
        renderer.setHCoefStep(step);
    }

    private void setDistanceCoefs_render(float[] coefs)
    {
        renderer.setDistanceCoefsArray(coefs);
    }

    private void setShiftCoefs_render(float[] coefs)
    {
        renderer.setRegionR(coefs);
    }

    public void create_detect()
    {
        // The detector is built only once; later calls do nothing until release clears it. Every
        // listener stored earlier is attached. If no eye-position or view-offset listener was
        // supplied, the view itself takes those callbacks and routes them into the renderer.
        if (faceDetector == null) {
            faceDetector = FaceDetectorFactory.createFaceDetector(context);
            // Clears a static flag on EyeTrackingDetector, which every user of that class shares.
            EyeTrackingDetector.isSpecialDevice = false;
            if (captureFrameListener != null) {
                faceDetector.get_image = captureFrameListener;
            }
            if (eyetrackingListener != null) {
                faceDetector.setEyetrackingListener(eyetrackingListener);
            }
            if (fpsListener != null) {
                faceDetector.setFPSListener(fpsListener);
            }
            if (eyeNotFoundListener != null) {
                faceDetector.setEyeNotfound_bright(eyeNotFoundListener);
            }
            if (faceListener != null) {
                faceDetector.setFaceListener(faceListener);
            }
            if (eyePositionListener != null) {
                faceDetector.setEyeListener(eyePositionListener);
            } else {
                faceDetector.setEyeListener(this);
            }
            if (offsetListener != null) {
                faceDetector.setOffsetListener(offsetListener);
            } else {
                faceDetector.setOffsetListener(this);
            }
        }
    }
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }
    /**
     * The plain getters from here on forward to the renderer, the settings or the detector without
     * caching anything.
     */
    public float getACoef()
    {
        return renderer.getACoef2();
    }
    public float getAngle()
    {
        return renderer.getAngle();
    }
    /**
     * Applies the error to the renderer and also persists it.
     */
    public void setAngleError(float line)
    {
        renderer.setAngleError2(line);
        settings.setAngleError(line);
    }
    public float getAngleError()
    {
        return renderer.getAngleError2();
    }
    public float getBCoef()
    {
        return renderer.getBCoef2();
    }
    public float[] getDHVOCoefs()
    {
        return renderer.getDHVOCoefs2();
    }
    public String getDHVOList()
    {
        return renderer.getDHVOList2();
    }
    public float[] getDistCoefD()
    {
        // Without a detector, this returns {0, 0} instead of reading it.
        if (faceDetector == null)
            return new float[]{0, 0};
        return faceDetector.getDistCoefDs();
    }
    public float getDistCoefD1()
    {
        if (faceDetector == null)
            return 0;
        return faceDetector.getDistCoefDs()[0];
    }
    public float getDistCoefD2()
    {
        if (faceDetector == null)
            return 0;
        return faceDetector.getDistCoefDs()[1];
    }
    public float getDistanceCoef()
    {
        return renderer.getDistanceCoef2();
    }
    public float[] getDistanceCoefs()
    {
        return renderer.getDistanceCoefs2();
    }
    public float[] getDistanceCoefsP()
    {
        return renderer.getDistanceCoefsP2();
    }
    public String getEnhanced3DParamsStr()
    {
        return renderer.getEnhanced3DParamsStr2();
    }
    public float getEyeDistance()
    {
        return renderer.getEyeDistance2();
    }
    public int getFilmType()
    {
        return renderer.getFilmType2();
    }
    public float getGainb()
    {
        return settings.getGainB();
    }
    public float getGaing()
    {
        return settings.getGainG();
    }
    public float getGainr()
    {
        return settings.getGainR();
    }
    public float getGoldenPointX()
    {
        return renderer.getGoldenPointX2();
    }
    public float getGoldenPointY()
    {
        return renderer.getGoldenPointY2();
    }
    /**
     * Index 1 of the distance coefficients is H row entry 1, where the region's h3error is placed.
     */
    public float getH3Error()
    {
        return getDistanceCoefs()[1];
    }
    public float getHCoef1()
    {
        return renderer.getHCoef1();
    }
    public float getHCoef1P()
    {
        return renderer.getHCoef1P();
    }
    public float getHCoef2()
    {
        return renderer.getHCoef2();
    }
    public float getHCoef2P()
    {
        return renderer.getHCoef2P();
    }
    public float getHCoef3()
    {
        return renderer.getHCoef3();
    }
    public float getHCoef3P()
    {
        return renderer.getHCoef3P();
    }
    public float getHPitch()
    {
        return renderer.getHPitch();
    }
    public float getHPitchError()
    {
       return renderer.getHPitchError();
    }
    public int getMeasuredVersion()
    {
        return renderer.getMeasuredVersion();
    }
    public float getMirrorCalibDist()
    {
        return renderer.getMirrorCalibDist();
    }
    public float getMirrorCalibPreferBrightness()
    {
        return renderer.getMirrorCalibPreferBrightness();
    }
    public float[] getPGDData()
    {
        return renderer.getPGDData();
    }
    public float getPitch()
    {
        return renderer.getPitch();
    }
    public float getRefLRDistLength()
    {
        return renderer.getRefLRDistLength();
    }
    public float[] getRefLensPosition()
    {
        return renderer.getRefLensPosition();
    }
    public float[] getShiftCoefs()
    {
        return renderer.getShiftCoefs();
    }
    public float[] getShiftCoefsP()
    {
        return renderer.getShiftCoefsP();
    }
    public float[] getShiftDistCoefs()
    {
        return renderer.getShiftDistCoefs();
    }
    public float[] getShiftDistCoefsP()
    {
        return renderer.getShiftDistCoefsP();
    }
    /**
     * Index 2 of the shift coefficients holds the region's shift_error.
     */
    public float getShiftError()
    {
        return getShiftCoefs()[2];
    }
    public int getShiftFormulaType()
    {
        return renderer.getShiftFormulaType();
    }
    /**
     * This literal matches the renderer's shiftFormulaTypeCount.
     */
    public final int getShiftFormulaTypeCount()
    {
        return 3;
    }
    /**
     * Index 4 of the distance coefficients is V row entry 1, where the region's v3error is placed.
     */
    public float getV3Error()
    {
        return getDistanceCoefs()[4];
    }
    public float getVCoef1()
    {
        return renderer.getVCoef1();
    }
    public float getVCoef1P()
    {
        return renderer.getVCoef1P();
    }
    public float getVCoef2()
    {
        return renderer.getVCoef2();
    }
    public float getVCoef2P()
    {
        return renderer.getVCoef2P();
    }
    public float getVCoef3()
    {
        return renderer.getVCoef3();
    }
    public float getVCoef3P()
    {
        return renderer.getVCoef3P();
    }
    public float getVPitch()
    {
        return renderer.getVPitch();
    }
    public float getVPitchError()
    {
        return renderer.getVPitchError();
    }
    public int[] get_camera_size()
    {
        // Passing false reads the landscape slot, as get_parameter_ori does.
        return settings.get_camera_size(false);
    }
    public int get_parameter_ori()
    {
        return settings.getOrientation_state(false);
    }
    public int get_parameter_ori_port()
    {
        return settings.getOrientation_state(true);
    }
    public float getViewCoef()
    {
        return renderer.getViewCoef();
    }
    public float getViewOffset()
    {
        return renderer.getViewOffset();
    }
    public float getViewShift()
    {
        return renderer.getViewShift();
    }
    public float getWCoef1()
    {
        return renderer.getWCoef1();
    }
    public float getWCoef2()
    {
        return renderer.getWCoef2();
    }
    public float getWCoef3()
    {
        return renderer.getWCoef3();
    }
    public boolean is_oled()
    {
        return settings.getOledstate();
    }
    public void load(ASSettings setting)
    {
        // A null argument falls back to new settings built from the context. Three of the calls
        // below rerun setEyeDistance2, so the final pitch bases reflect the loaded table and
        // distance coefficients together.
        if (setting == null)
            setting = new ASSettings(getContext());
        renderer.setDHVOCoefsArray(setting.getDHVOCoefs());
        renderer.setDHVOStringList(setting.getDHVOList());
        renderer.setEnhanced3DStr(setting.getEnhanced3DParamsStr());
        renderer.setPGDData(setting.getPGDData());
        renderer.setRefLRDistLength2(setting.getRefLRDistLength());
        renderer.setMirrorCalibDist2(setting.getMirrorCalibDist());
        renderer.setMeasuredVersion2(setting.getMeasuredVersion());
        renderer.setEyeList(setting.getRefLensPosition());
        renderer.setGains(setting.getGainR(), setting.getGainG(), setting.getGainB());
        renderer.setOled(setting.getOledstate());
        renderer.setDistanceCoefsArray(setting.getDistanceCoefs());
        renderer.setRegionR(setting.getShiftCoefs());
        // Reads the landscape fixed flag and passes zero offset and length.
        boolean isFixLeftBottom = setting.get_fixed_flag(false);
        renderer.setFixLeftBottom(isFixLeftBottom, 0f, 0f);
        // A detector created after this load receives these values only through a later load or
        // the setDistCoefD and setMeasuredVersion setters.
        if (faceDetector != null)
        {
            faceDetector.setDistCoefDs(setting.getDistCoefD());
            faceDetector.setMeasuredVersion(setting.getMeasuredVersion());
        }
        // Every region is seeded with the loaded errors, which discards per-region edits made
        // before the load.
        set_all_v3_error(getV3Error());
        set_all_h3_error(getH3Error());
        set_all_shift_error(getShiftError());

    }

    public void load_port(ASSettings setting)
    {
        // Reads the portrait slots of the same settings, in nearly the same order as load. The
        // last three lines likewise seed every region with the loaded errors.
        if (setting == null)
            setting = new ASSettings(getContext());
        renderer.setDHVOCoefsArray(setting.getDHVOCoefs_port());
        renderer.setDHVOStringList(setting.getDHVOList_port());
        renderer.setEnhanced3DStr(setting.getEnhanced3DParamsStr_port());
        renderer.setPGDData(setting.getPGDData_port());
        renderer.setRefLRDistLength2(setting.getRefLRDistLength_port());
        renderer.setMirrorCalibDist2(setting.getMirrorCalibDist_port());
        renderer.setMeasuredVersion2(setting.getMeasuredVersion_port());
        renderer.setEyeList(setting.getRefLensPosition_port());
        renderer.setDistanceCoefsArray(setting.getDistanceCoefs_port());
        renderer.setRegionR(setting.getShiftCoefs_port());
        renderer.setGains(setting.getGainR_port(), setting.getGainG_port(), setting.getGainB_port());
        renderer.setOled(setting.getOledstate_port());
        boolean isFixLeftBottom = setting.get_fixed_flag(true);
        renderer.setFixLeftBottom(isFixLeftBottom, 0f, 0f);
        if (faceDetector != null)
        {
            faceDetector.setDistCoefDs(setting.getDistCoefD_port());
            faceDetector.setMeasuredVersion(setting.getMeasuredVersion_port());
        }
        set_all_v3_error(getV3Error());
        set_all_h3_error(getH3Error());
        set_all_shift_error(getShiftError());
    }

    @Override
    public void onEyePosition(PointF left, PointF right) {
        // The midpoint of the two eyes is used: left (100, 200) and right (140, 210) give (120,
        // 205). If either eye is null, the previous midpoint is re-sent and a render is still
        // requested.
        if (left != null && right != null)
        {
            eyeX = (left.x + right.x) / 2;
            eyeY = (left.y + right.y) / 2;
        }
        renderer.setEyePosition(eyeX, eyeY);
        requestRender();
    }

    /**
     * Unlike onEyePosition, this does not check for null eyes. The distance is applied before the
     * position, so the frame uses pitch bases for the new distance.
     */
    public void onEyetracking(PointF left, PointF right, float distance) {
        eyeX = (left.x + right.x) / 2;
        eyeY = (left.y + right.y) / 2;
        renderer.setEyeDistance2(distance);
        renderer.setEyePosition(eyeX, eyeY);
        requestRender();
    }
    @Override
    public void onPause()
    {
        // Detection is stopped only while it is switched on, and onResume restarts it under the
        // same rule.
        super.onPause();
        if (faceDetectionOn)
        {
            if (faceDetector != null)
                faceDetector.stopDetection();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if (faceDetectionOn)
        {
            if (faceDetector != null)
                faceDetector.startDetection();
        }
    }

    @Override
    public void onRotation(int rotation)
    {
        super.onRotation(rotation);
        update_rotation();
    }
    @Override
    public void onViewOffset(float top, float ipd) {
        // Only the ipd value is used, as the eye distance that rebuilds the pitch bases; top is
        // ignored.
        renderer.setEyeDistance2(ipd);
    }
    public void release()
    {
        // faceDetectionOn keeps its value after release. A later useFaceDetection call with the
        // same value finds no detector and creates one, while onResume alone does not.
        renderer.release();
        if (faceDetector != null)
        {
            if (faceDetectionOn)
                faceDetector.stopDetection();
            faceDetector.release();
            faceDetector = null;
        }
    }
    /**
     * The three set_all methods overwrite one field across all 21 regions.
     */
    public void set_all_h3_error(float v)
    {
        for (int i = 0; i < regions.length; ++i)
        {
            regions[i].h3error = v;
        }
    }
    public void set_all_shift_error(float v)
    {
        for (int i = 0; i < regions.length; ++i)
        {
            regions[i].shift_error = v;
        }
    }
    public void set_all_v3_error(float v)
    {
        for (int i = 0; i < regions.length; ++i)
        {
            regions[i].v3error = v;
        }
    }
    public void setBitmap(Bitmap b) {
        renderer.setBitmap(b);
    }
    public void setCapture_frame_listener(ASPlaybackView.Capture_frame_listener listener)
    {
        captureFrameListener = listener;
        if (faceDetector != null)
            faceDetector.get_image = captureFrameListener;
    }

    /**
     * Applies the five coefficients to the renderer and persists them to the landscape slot.
     */
    public void setDHVOCoefs(float[] setting) {
        renderer.setDHVOCoefsArray(setting);
        settings.setDHVOCoefs(setting, false);
    }
    public void setDHVOCoefsList(String setting) {
        // Expects "key,value" pairs, e.g. "A,1.2,B,3.4,w1,0.1,w2,0.2,w3,0.3" gives [1.2, 3.4, 0.1,
        // 0.2, 0.3]. A missing key makes the lookup read index 0. The first value that fails to
        // parse stops parsing, and nothing is applied.
        String[] strSplit = setting.split(",");
        List<String> strList = Arrays.asList(strSplit);
        float[] floatSplit = new float[5];
        int A = strList.indexOf("A");
        int B = strList.indexOf("B");
        int w1 = strList.indexOf("w1");
        int w2 = strList.indexOf("w2");
        int w3 = strList.indexOf("w3");

        try {
            floatSplit[0] = Float.parseFloat(strSplit[A + 1]);
            floatSplit[1] = Float.parseFloat(strSplit[B + 1]);
            floatSplit[2] = Float.parseFloat(strSplit[w1 + 1]);
            floatSplit[3] = Float.parseFloat(strSplit[w2 + 1]);
            floatSplit[4] = Float.parseFloat(strSplit[w3 + 1]);
        } catch (Exception ex) {
            Log.e(logTag, "Invalid coefficient line", ex);
            return;
        }
        setDHVOCoefs(floatSplit);
    }

    public void setDHVODistList(String setting) {
        // Expects key,value pairs such as "D1,1.0,D2,2.0,distX,35,6.3", which gives D1 1, D2 2,
        // calibration distance 35, reference length 6.3 and version 14.
        String[] strSplit = setting.split(",");
        List<String> strList = Arrays.asList(strSplit);
        float d1 = 0;
        float d2 = 0;
        int d1Index = strList.indexOf("D1");
        int d2Index = strList.indexOf("D2");
        int distXIndex = strList.indexOf("distX");
        boolean distXOptFlag = true;
        int measuredVersion = 14;
        // Without distX, the mirror key is tried with the same two-value layout and the version
        // drops to 9. Without that key too, distX_At32 supplies only the reference length, so
        // calibDist stays 31 and the version stays 9.
        if (distXIndex == -1) {
            distXIndex = strList.indexOf("DistX_ForMirrow");
            measuredVersion = 9;
        }
        if (distXIndex == -1) {
            distXIndex = strList.indexOf("distX_At32");
            distXOptFlag = false;
        }

        float calibDist = 31;
        float distanceRefLRDistLength = 0.0f;

        // On a parse failure nothing is applied.
        try {
            d1 = Float.parseFloat(strSplit[d1Index + 1]);
            d2 = Float.parseFloat(strSplit[d2Index + 1]);
            if (distXOptFlag)
            {
                calibDist = Float.parseFloat(strSplit[distXIndex + 1]);
                distanceRefLRDistLength = Float.parseFloat(strSplit[distXIndex + 2]);
            }
            else
            {
                distanceRefLRDistLength = Float.parseFloat(strSplit[distXIndex + 1]);
            }
        } catch (Exception ex) {
            Log.e(logTag, "Invalid distance line", ex);
            return;
        }
        // Each setter below updates the renderer or detector and the landscape settings, so the
        // whole line applies only after every value has parsed.
        setDistCoefD1(d1);
        setDistCoefD2(d2);
        setMirrorCalibDist(calibDist);
        setMeasuredVersion(measuredVersion);
        setRefLRDistLength(distanceRefLRDistLength);
    }

    /**
     * The parsed table replaces the old one in the renderer, and the raw text is persisted for
     * getDHVOList.
     */
    public void setDHVOList(String setting) {
        renderer.setDHVOStringList(setting);
        settings.setDHVOList(setting, false);
    }
    /**
     * The detector, if present, gets the values at once. The settings are always written.
     */
    public void setDistCoefD(float[] ds)
    {
        if (faceDetector != null)
            faceDetector.setDistCoefDs(ds);
        settings.setDistCoefD(ds, false);
    }
    public void setDistCoefD1(float value)
    {
        if (faceDetector != null)
            faceDetector.setDistCoefD1(value);
        settings.setDistCoefD1(value, false);
    }
    public void setDistCoefD2(float value)
    {
        if (faceDetector != null)
            faceDetector.setDistCoefD2(value);
        settings.setDistCoefD2(value, false);
    }
    public void setDistanceCoef(float dc)
    {
        renderer.setDistanceCoef2(dc);
        settings.setDistanceCoef(dc);
    }

    /**
     * Both this method and setDistanceCoefs_port apply to the renderer; they differ only in which
     * settings slot receives the coefficients.
     */
    public void setDistanceCoefs(float[] coefs)
    {
        renderer.setDistanceCoefsArray(coefs);
        settings.setDistanceCoefs(coefs);
    }
    public void setDistanceCoefs_port(float[] coefs)
    {
        renderer.setDistanceCoefsArray(coefs);
        settings.setDistanceCoefsPort(coefs);
    }
    public void setEnhanced3DMode(boolean enable) {
        renderer.setEnhanced3DMode2(enable);
    }

    public void setEnhanced3DParamsStr(String setting) {
        renderer.setEnhanced3DStr(setting);
        settings.setEnhanced3DParamsStr(setting, false);
    }
    public void setEyeDistance(float dis)
    {
        renderer.setEyeDistance2(dis);
    }
    public void setEyeListener(FaceDetectorBase.EyePositionListener listener) {
        eyePositionListener = listener;
        if (faceDetector != null)
            faceDetector.setEyeListener(eyePositionListener);
    }
    public void setEyeNotFound_bright_Listener(FaceDetectorBase.EyeNotfound_bright listener) {
        eyeNotFoundListener = listener;
        if (faceDetector != null)
            faceDetector.setEyeNotfound_bright(eyeNotFoundListener);
    }
    public void setEyetrackingListener(FaceDetectorBase.EyetrackingListener listener) {

        eyetrackingListener = listener;
        if (faceDetector != null)
            faceDetector.setEyetrackingListener(eyetrackingListener);

        requestRender();
    }
    public void setFPFListener(FaceDetectorBase.FPSListener listener) {
        fpsListener = listener;
        if (faceDetector != null)
            faceDetector.setFPSListener(fpsListener);
    }
    public void setFaceDetectionListener(ASDetectionListener listener) {
        faceListener = listener;
        if (faceDetector != null)
            faceDetector.setFaceListener(faceListener);
    }
    public void setFilmType(int filmType) {
        renderer.setFilmType2(filmType);
        settings.setFilmType(filmType);
    }
    /**
     * Only the settings are written here. The renderer receives gains in load or load_port.
     */
    public void setGainRgb(float r, float g, float b) {
        settings.setGains(r, g, b, false);
    }
    public void setGainstr(String gain_str)
    {
        // Expects "r,g,b", for example "1.0,0.9,0.8". Extra fields are ignored, while fewer than
        // three, or a non-number, throws.
        String[] splitStr = gain_str.split(",");
        setGainRgb(Float.parseFloat(splitStr[0]), Float.parseFloat(splitStr[1]), Float.parseFloat(splitStr[2]));
    }
    public void setGoldenPointX(float x)
    {
        renderer.setGoldenPointX2(x);

        settings.setGoldenPointX(x);
    }
    public void setGoldenPointY(float y)
    {
        renderer.setGoldenPointY2(y);
        settings.setGoldenPointY(y);
    }
    /**
     * Changes only the region at placeIndex. It reaches the renderer when renderFrame's stage
     * equals that index, or through set_best_adjust.
     */
    public void setH3Error(float h3)
    {
        regions[placeIndex].h3error = h3;
    }
    /**
     * This pitch is neither persisted nor kept: the next setEyeDistance2 or clamp call replaces
     * it.
     */
    public void setHpitch(float pitch)
    {
        renderer.setHPitch(pitch);
    }
    public void setMeasuredVersion(int measured_version)
    {
        renderer.setMeasuredVersion2(measured_version);
        if (faceDetector != null)
            faceDetector.setMeasuredVersion(measured_version);
        settings.setMeasuredVersion(measured_version, false);
    }
    public void setMirrorCalibDist(float mirror_calib_distance)
    {
        renderer.setMirrorCalibDist2(mirror_calib_distance);
        settings.setMirrorCalibDist(mirror_calib_distance, false);
    }
    public void setMirrorCalibPreferBrightness(float value)
    {
        renderer.setMirrorCalibPreferBrightness2(value);
        settings.setMirrorCalibPreferBrightness(value);
    }

    public void setMode(AdjustMode mode)
    {
        renderer.setMode2(mode);
    }
    public void setOled(boolean val){settings.setOledstate(val, false);}

    public void setOledstr(String str)
    {
        // "0" turns OLED off and any other integer turns it on. Integer.parseInt throws
        // NumberFormatException for text that is not an integer.
        if (Integer.parseInt(str) == 0)
        {
            setOled(false);
        }
        else
            setOled(true);
    }
    public void setPGDData(float[] setting) {
        renderer.setPGDData(setting);
        settings.setPGDData(setting, false);
    }
    public void setPGDList(String setting) {
        // Expects 12 "key,value" pairs; parsing stops at the first failure and nothing is
        // applied.
        String[] strSplit = setting.split(",");
        List<String> strList = Arrays.asList(strSplit);
        // Values are stored in key order, Rx1 through By1 and then Rx2 through By2, whatever their
        // order in the input.
        float[] floatSplit = new float[12];
        int Rx1 = strList.indexOf("Rx1");
        int Ry1 = strList.indexOf("Ry1");
        int Gx1 = strList.indexOf("Gx1");
        int Gy1 = strList.indexOf("Gy1");
        int Bx1 = strList.indexOf("Bx1");
        int By1 = strList.indexOf("By1");
        int Rx2 = strList.indexOf("Rx2");
        int Ry2 = strList.indexOf("Ry2");
        int Gx2 = strList.indexOf("Gx2");
        int Gy2 = strList.indexOf("Gy2");
        int Bx2 = strList.indexOf("Bx2");
        int By2 = strList.indexOf("By2");

        try {
            floatSplit[0] = Float.parseFloat(strSplit[Rx1 + 1]);
            floatSplit[1] = Float.parseFloat(strSplit[Ry1 + 1]);
            floatSplit[2] = Float.parseFloat(strSplit[Gx1 + 1]);
            floatSplit[3] = Float.parseFloat(strSplit[Gy1 + 1]);
            floatSplit[4] = Float.parseFloat(strSplit[Bx1 + 1]);
            floatSplit[5] = Float.parseFloat(strSplit[By1 + 1]);
            floatSplit[6] = Float.parseFloat(strSplit[Rx2 + 1]);
            floatSplit[7] = Float.parseFloat(strSplit[Ry2 + 1]);
            floatSplit[8] = Float.parseFloat(strSplit[Gx2 + 1]);
            floatSplit[9] = Float.parseFloat(strSplit[Gy2 + 1]);
            floatSplit[10] = Float.parseFloat(strSplit[Bx2 + 1]);
            floatSplit[11] = Float.parseFloat(strSplit[By2 + 1]);
        } catch (Exception ex) {
            Log.e(logTag, "Invalid PGD line", ex);
            return;
        }
        setPGDData(floatSplit);
    }

    /**
     * This method and setRefLRDistLength_port differ only in the settings slot they write.
     */
    public void setRefLRDistLength(float refLRDistLength) {
        renderer.setRefLRDistLength2(refLRDistLength);
        settings.setRefLRDistLength(refLRDistLength, false);
    }
    public void setRefLRDistLength_port(float refLRDistLength) {
        renderer.setRefLRDistLength2(refLRDistLength);
        settings.setRefLRDistLength(refLRDistLength, true);
    }
    public void setRefLensPosition(float[] eyes) {
        renderer.setEyeList(eyes);
        settings.setRefLensPosition(eyes);
    }
    /**
     * setShiftCoefs writes the landscape slot and setShiftCoefs_port the portrait slot. Both
     * expect five values, as setRegionR does.
     */
    public void setShiftCoefs(float[] coefs)
    {
        renderer.setRegionR(coefs);
        settings.setShiftCoefs(coefs, false);
    }
    public void setShiftCoefs_port(float[] coefs)
    {
        renderer.setRegionR(coefs);
        settings.setShiftCoefs(coefs, true);
    }
    /**
     * The renderer takes the first four values and the full array is persisted.
     */
    public void setShiftDistCoefs(float[] coefs)
    {
        renderer.setRegionM(coefs);
       settings.setShiftDistCoefs(coefs);
    }
    public void setShiftError(float v)
    {
        regions[placeIndex].shift_error = v;
    }
    public void setShiftFormulaType(int shift_formula_typ)
    {
        renderer.setShiftFormulaType2(shift_formula_typ);
    }
    public void setV3Error(float v3)
    {
        regions[placeIndex].v3error = v3;
    }
    public void setViewOffset(float viewOffset)
    {
        renderer.setViewOffset2(viewOffset);
        settings.setViewOffset(viewOffset);
    }
    public void setVpitch(float pitch)
    {
        renderer.setVPitch(pitch);
    }
    /**
     * The renderer stores this as viewCoef through setVCoefStep, and it is persisted as the view
     * coefficient.
     */
    public void setYperiod(float period)
    {
        renderer.setVCoefStep(period);
        settings.setViewCoef(period);
    }


    public void set_best_adjust(int idx)
    {

        float distanceCoef = settings.getH3Error();
        float viewCoef = settings.getV3Error();
        float viewShift = settings.getShiftError();
        // A region counts as unchanged when all three of its errors are within 1e-7 of the saved
        // landscape values. In that case only a log line is written.
        boolean condition = Math.abs(distanceCoef - regions[idx].h3error) < 1e-07f;
        boolean condition1 =  Math.abs(viewCoef - regions[idx].v3error) < 1e-07f;
        boolean condition2 =  Math.abs(viewShift - regions[idx].shift_error) < 1e-07f;
        if (condition && condition1 && condition2)
        {
            Log.e("TTT", "Adjust land is not changed.");
        }
        else
        {
                // Only distance index 1, distance index 4 and shift index 2 take region values.
                // The remaining entries come from the renderer's current rows, with shift indices
                // 0 and 3 zeroed and the scale set to 1.
                setDistanceCoefs(new float[]{getDistanceCoefs()[0], regions[idx].h3error, getDistanceCoefs()[2], getDistanceCoefs()[3]
                        , regions[idx].v3error, getDistanceCoefs()[5]});

                setShiftCoefs(new float[]{0f, getShiftCoefs()[1], regions[idx].shift_error, 0f, 1f});

                // The change flag is set before settings.hvo_post_to_server is called.
                settings.setAdjustChange(true);
                settings.hvo_post_to_server();
            }
        }

    public void set_best_adjust_port(int idx)
    {

        // Compares against the saved portrait errors and persists through the _port setters. The
        // base coefficients still come from the renderer's current rows.
        float distanceCoef = settings.getH3Error_port();
        float viewCoef = settings.getV3Error_port();
        float viewShift = settings.getShiftError_port();
        boolean condition = Math.abs(distanceCoef - regions[idx].h3error) < 1e-07f;
        boolean condition1 =  Math.abs(viewCoef - regions[idx].v3error) < 1e-07f;
        boolean condition2 =  Math.abs(viewShift - regions[idx].shift_error) < 1e-07f;
        if (condition && condition1 && condition2)
        {
            Log.e("TTT", "Adjust port is not changed.");
        }
        else
        {
                setDistanceCoefs_port(new float[]{getDistanceCoefs()[0], regions[idx].h3error, getDistanceCoefs()[2], getDistanceCoefs()[3]
                        , regions[idx].v3error, getDistanceCoefs()[5]});

                setShiftCoefs_port(new float[]{0f, getShiftCoefs()[1], regions[idx].shift_error, 0f, 1f});

                settings.setAdjustChange(true);
                settings.hvo_post_to_server();
            }
        }
    public void set_camera_size(String text)
    {
        // Expects two integers separated by a comma, such as "640,480", and writes them to the
        // landscape slot.
        String[] data = text.split(",");
        settings.set_camera_size(Integer.parseInt(data[0]), Integer.parseInt(data[1]), false);
    }
    public void set_current_ori(int i)
    {
        currentOri = i;
    }
    public void set_eye_position(PointF value)
    {
        // Bypasses the detector: it stores the point as the current eye position and requests a
        // frame.
        eyeX = value.x;
        eyeY = value.y;
        renderer.setEyePosition(eyeX, eyeY);
        requestRender();
    }
    public void set_file_for_q(String ori_data) {

        // *.q file parse
        String[] lines = ori_data.split("\n");
        // Each header line must equal its key exactly, and its data sits on the next line, for
        // example 'Gain' followed by '1.0,0.9,0.8'. Unknown lines are skipped, and a repeated
        // header is applied again, so the last one wins.
        for (int idx = 0; idx < lines.length; ++idx) {
            if (lines[idx].equals("DHV")) {
                setDHVOList(lines[idx + 1]);
            } else if (lines[idx].equals("ABW")) {
                setDHVOCoefsList(lines[idx + 1]);
            } else if (lines[idx].equals("PGD")) {
                setPGDList(lines[idx + 1]);
            } else if (lines[idx].equals("D1D2")) {
                setDHVODistList(lines[idx + 1]);
            } else if (lines[idx].equals("WanaPara")) {
                setEnhanced3DParamsStr(lines[idx + 1]);
            } else if (lines[idx].equals("Gain")) {
               setGainstr(lines[idx + 1]);
            } else if (lines[idx].equals("IsOled")) {
                setOledstr(lines[idx + 1]);
            }else if (lines[idx].equals("Ori")){
                set_current_ori(Integer.parseInt(lines[idx + 1]));
            }else if (lines[idx].equals("WebCamReqSize")){
                set_camera_size(lines[idx + 1]);
            }
        }
    }
    public void set_fix_left_bottom(boolean flag, float offset, float length)
    {
        renderer.setFixLeftBottom(flag, offset, length);
    }
    public void set_parameter_ori(int ori)
    {
        settings.setOrientation_state(ori, false);
    }
    public void set_parameter_ori_port(int ori)
    {
        settings.setOrientation_state(ori, true);
    }
    public void set_base_camera_rotation(int rotation)
    {
        if (faceDetector != null)
            faceDetector.set_base_rotation(rotation);
    }
    /**
     * eyeX and eyeY hold the last eye midpoint, which onEyePosition re-sends when an eye is
     * missing and updateGoldenPointFromCurentPosition saves.
     */
    private float eyeX = 0, eyeY = 0;
    private float pendingShift = 0, pendingOffset = 0;

    public boolean updateGoldenPointFromCurentPosition()
    {
        // Saves the last known eye midpoint as the golden point in both the renderer and the
        // settings, and always reports success.
        setGoldenPointX(eyeX);
        setGoldenPointY(eyeY);
        return true;
    }
    public void update_program()
    {
        renderer.updateProgram();
    }

    public void update_rotation()
    {
        // The detector is refreshed first. Orientation codes 1 and 3 turn flipping on, and if no
        // check matches, the code and the flip are left as they were.
        if (faceDetector != null)
            faceDetector.update();
        if (ScreenOrientationHelper.isLandscape(context)) {//0
            set_current_ori(0);
            renderer.setFlipped(false);
        } else if (ScreenOrientationHelper.isReverseLandscape(context)) {//90
            set_current_ori(1);
            renderer.setFlipped(true);
        } else if (ScreenOrientationHelper.isPortrait(context)) {//270
            set_current_ori(2);
            renderer.setFlipped(false);
        } else if (ScreenOrientationHelper.isReversePortrait(context)){//180
            set_current_ori(3);
            renderer.setFlipped(true);
        }
    }
    public void useFaceDetection(boolean value)
    {
        // Without camera permission the call returns at once and faceDetectionOn keeps its old
        // value.
        int permissionCheck = ContextCompat.checkSelfPermission(context,
                Manifest.permission.CAMERA);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Nothing happens when the requested state is already set and a detector exists. Turning
        // detection on creates the detector if needed before starting it.
        if (!(faceDetectionOn == value && faceDetector != null))
        {
            faceDetectionOn = value;
            if (faceDetectionOn)
            {
                if (faceDetector == null)
                    create_detect();
                if (faceDetector != null)
                faceDetector.startDetection();
            }
            else
            {
                if (faceDetector != null)
                    faceDetector.stopDetection();
            }
        }

    }
    /**
     * Reports the requested state, which can stay true after release has removed the detector.
     */
    public boolean isFaceDetectionActive(){return faceDetectionOn;}
}
