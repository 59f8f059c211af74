/*
 * Decrypts a calibration blob and parses it into a QascParameters. readParameters is the entry
 * point: transform decrypts the bytes with AES, checkHeader checks the "QASC" tag and the format
 * version, and then the fields are read in a fixed order. Each group of fields is read only when
 * the file version is high enough. Most numbers are stored as scaled ints and divided back to
 * floats. Parsing also writes eye offsets, an optional settings string and a library type into the
 * app's SharedPreferences, so a call has side effects beyond its return value.
 */
package com.ixlavio.qas;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Qasc_tool {
    /**
     * SharedPreferences keys for the three eye-offset floats, written by both setMirrorEyes and
     * setMirrorSettings.
     */
    private static final String keyEyeX = "s3EyeX";
    private static final String keyEyeY = "s3EyeY";
    private static final String keyEyeZ = "s3EyeZ";


    /**
     * SharedPreferences key for the text that follows the MIRROR_S_PREFIX marker in a version 6+
     * file.
     */
    private static final String keyS4FeaturesDescription = "kS4FeaturesDescription";

    private static final String MIRROR_S_PREFIX = "mirrorS:";

    /**
     * Newest file format this parser understands; checkHeader rejects any file whose version is
     * greater.
     */
    protected static final int VERSION = 14;


    /**
     * Immutable result of one parse, apart from the bias, string, array and version-dependent
     * fields, which are left non-final.
     */
    public static class QascParameters {
        final float originX, originY;
        final PixelGeometry geometry;
        final float offsetZ;
        /**
         * Row 0 comes from the version 3 block and row 1 from the version 5 block, so files older
         * than version 5 leave row 1 as zeros.
         */
        final float[][] leftMatrix;
        final float[][] rightMatrix;
        final float[][] clipRange;
        final float[][] leftCoeffs;
        final float[][] rightCoeffs;
        final float scale;
        float biasX, biasY, biasZ;
        final float centerX;
        final float shiftX;
        final int sampleRate;
        final float gain;
        final float[] distortion;
        String mirrorSettings;
        String label;
        float[] extrinsics;
        float focalLength;
        float[] offsets;
        float distortionK;
        int version;
        float tiltX;
        float rangeX, rangeY;
        boolean mirrored;
        int rotation;
        int width;
        int height;

        /**
         * Regroups the flat argument list into small arrays, each row being one file-version
         * block. rightCoeffs keeps its own element order: b1y first, then a1x, a1y, b1x.
         * bridgeCoeff is stored in offsetZ.
         */
        public QascParameters(float originX, float originY, PixelGeometry geometry, float bridgeCoeff, float c0x, float c0y, float a0x, float a0y, float b0x, float b0y, float m00, float m01, float m02, float m10, float m11, float m12, float scale, float a1x, float a1y, float b1x, float b1y, float centerX, float shiftX, int sampleRate, float gain, float m200, float m201, float m202, float m210, float m211, float m212, float a2x, float a2y, float b2x, float b2y, float c1x, float c1y, float a3x, float a3y, float b3x, float b3y, float distortion0, float distortion1, float distortion2, float distortion3, float centralX, String mirrorSettings, String label, float[] extrinsics, float focalLength, float[] offsets, float distortionK, int version, float tiltX, float rangeX, float rangeY, boolean mirrored, int rotation, int width, int height) {
            this.originX = originX;
            this.originY = originY;
            this.geometry = geometry;
            this.offsetZ = bridgeCoeff;
            this.mirrored = mirrored;
            this.tiltX = tiltX;
            this.rangeX = rangeX;
            this.rangeY = rangeY;
            this.rotation = rotation;
            this.width = width;
            this.height = height;
            this.scale = scale;
            // The biases always start at zero because no argument supplies them.
            biasX = biasY = biasZ = 0;
            this.centerX = centerX;
            this.shiftX = shiftX;
            this.sampleRate = sampleRate;
            this.gain = gain;
            leftMatrix = new float[][] {{m00, m01, m02}, {m200, m201, m202}};
            rightMatrix = new float[][] {{m10, m11, m12}, {m210, m211, m212}};
            distortion = new float[] {distortion0, distortion1, distortion2, distortion3, centralX};
            this.mirrorSettings = mirrorSettings;
            this.label = label;
            this.extrinsics = extrinsics;
            this.focalLength = focalLength;
            this.distortionK = distortionK;
            this.version = version;
            this.offsets = offsets;
            leftCoeffs = new float[][] {{a0x, a0y, b0x, b0y}, {a2x, a2y, b2x, b2y}};
            rightCoeffs = new float[][] {{b1y, a1x, a1y, b1x}, {b3y, a3x, a3y, b3x}};
            clipRange = new float[][] {{c0x, c0y}, {c1x, c1y}};
        }
    }

    /**
     * Returns the format version after the 4-byte tag, or -1 when the tag differs or the version
     * exceeds VERSION. A negative version in the file is returned as is, and the caller treats it
     * as a failure too.
     */
    private static int checkHeader(InputStream stream) {
        String header = new String(FileUtil.readBytes(stream, 4));
        if (!"QASC".equals(header)) {
            Log.e("TTT", "Not a valid qasc file");
            return -1;
        }
        int version = FileUtil.readInt(stream);
        if (VERSION < version) {
            Log.e("TTT", "Qasc file version " + version + " newer than SDK version " + VERSION);
            return -1;
        }
        return version;
    }

    private static final int LANDSCAPE_MASK = 0x01;
    /**
     * Fixed-point divisors: a stored 15000000 divided by PITCH_FACT is 1.5, and a stored 25000
     * divided by POSITION_FACT is 2.5.
     */
    private static final int PITCH_FACT = 10000000;
    private static final int POSITION_FACT = 10000;


    /**
     * Returns null when decryption fails or the header is rejected. Every read below must follow
     * the writer's field order exactly, because one skipped or extra int shifts all later values.
     */
    public static QascParameters readParameters(Context context, byte[] raw) {
        byte[] qascBytes = transform(context, Cipher.DECRYPT_MODE, raw);
        if (qascBytes == null) {
            return null;
        }

        ByteArrayInputStream stream = new ByteArrayInputStream(qascBytes);

        int version = checkHeader(stream);
        if (version < 0) {
            return null;
        }

        String brand = FileUtil.readString(stream);
        String model = FileUtil.readString(stream);
        // A brand or model mismatch is only logged, and parsing continues.
        if (!Build.BRAND.equals(brand) || !Build.MODEL.equals(model)) {
            Log.w("TTT", "Qasc: device " + brand + " " + model + " doesn't match this device ");
        }

        float pitchDegrees = FileUtil.readInt(stream) / (float) PITCH_FACT;
        float offsetZ = FileUtil.readInt(stream) / (float) PITCH_FACT;
        PixelGeometry geometry;
        int code = FileUtil.readInt(stream);
        // From version 2 on, a code of -1 means the geometry is serialized inline rather than
        // named by a code.
        if (1 < version && -1 == code) {
            geometry = PixelGeometry.read(stream);
        } else {
            try {
                geometry = PixelGeometry.fromCode(code);
            } catch (IllegalArgumentException e) {
                Log.w("TTT", "Unknown pixel geometry");
                // An unknown code falls back to geometry code 0 instead of failing the parse.
                geometry = PixelGeometry.fromCode(0);
            }
        }

        // Fields from version blocks newer than the file stay at zero.
        float a0x = 0, a0y = 0, a1x = 0, a1y = 0, a2x = 0, a2y = 0,
                b0x = 0, b0y = 0, b1x = 0, b1y = 0, b2x = 0, b2y = 0,
                c0x = 0, c0y = 0, a3x = 0, a3y = 0, b3x = 0, b3y = 0,
                m00 = 0, m01 = 0, m02 = 0, m10 = 0, m11 = 0, m12 = 0,
                m200 = 0, m201 = 0, m202 = 0, m210 = 0, m211 = 0, m212 = 0,
                distortion0 = 0, distortion1 = 0, distortion2 = 0, distortion3 = 0, centralX = 0;

        int sampleRate = 0;
        float scale = 0, c1x = 0, c1y = 0;
        if (version >= 3) {
            c0x = FileUtil.readInt(stream) / (float) PITCH_FACT;
            c0y = FileUtil.readInt(stream) / (float) PITCH_FACT;
            a0x = FileUtil.readInt(stream) / (float) PITCH_FACT;
            a0y = FileUtil.readInt(stream) / (float) PITCH_FACT;
            b0x = FileUtil.readInt(stream) / (float) PITCH_FACT;
            b0y = FileUtil.readInt(stream) / (float) PITCH_FACT;
            scale = FileUtil.readInt(stream) / (float) PITCH_FACT;

            m00 = FileUtil.readInt(stream) / (float) PITCH_FACT;
            m01 = FileUtil.readInt(stream) / (float) PITCH_FACT;
            // The third matrix column uses five decimal places instead of seven, so a stored
            // 250000 becomes 2.5.
            m02 = FileUtil.readInt(stream) / 100000f;
            m10 = FileUtil.readInt(stream) / (float) PITCH_FACT;
            m11 = FileUtil.readInt(stream) / (float) PITCH_FACT;
            m12 = FileUtil.readInt(stream) / 100000f;
        }

        if (version >= 4) {
            a1x = FileUtil.readInt(stream) / (float) PITCH_FACT;
            a1y = FileUtil.readInt(stream) / (float) PITCH_FACT;
            b1x = FileUtil.readInt(stream) / (float) PITCH_FACT;
            b1y = FileUtil.readInt(stream) / (float) PITCH_FACT;

            // The sign is dropped, so a stored -48000 and 48000 both give 48000.
            sampleRate = Math.abs(FileUtil.readInt(stream));
        }

        if (version >= 5) {
            m200 = FileUtil.readInt(stream) / (float) PITCH_FACT;
            m201 = FileUtil.readInt(stream) / (float) PITCH_FACT;
            m202 = FileUtil.readInt(stream) / 100000f;
            m210 = FileUtil.readInt(stream) / (float) PITCH_FACT;
            m211 = FileUtil.readInt(stream) / (float) PITCH_FACT;
            m212 = FileUtil.readInt(stream) / 100000f;
            a2x = FileUtil.readInt(stream) / (float) PITCH_FACT;
            a2y = FileUtil.readInt(stream) / (float) PITCH_FACT;
            b2x = FileUtil.readInt(stream) / (float) PITCH_FACT;
            b2y = FileUtil.readInt(stream) / (float) PITCH_FACT;
            c1x = FileUtil.readInt(stream) / (float) PITCH_FACT;
            c1y = FileUtil.readInt(stream) / (float) PITCH_FACT;
            a3x = FileUtil.readInt(stream) / (float) PITCH_FACT;
            a3y = FileUtil.readInt(stream) / (float) PITCH_FACT;
            b3x = FileUtil.readInt(stream) / (float) PITCH_FACT;
            b3y = FileUtil.readInt(stream) / (float) PITCH_FACT;
        }

        if (version >= 6) {
            float localDX = FileUtil.readInt(stream) / (float) POSITION_FACT;
            float localDY = FileUtil.readInt(stream) / (float) POSITION_FACT;
            float localDZ = FileUtil.readInt(stream) / (float) POSITION_FACT;

            // strings are padded up to a 4-byte boundary
            int spLen = FileUtil.readInt(stream);
            // Because + binds tighter than &, this rounds spLen up to a multiple of 4 and gives
            // the padding: spLen 5 gives (12 & ~3) - 4 - 5 = 3 pad bytes, while spLen 4 gives 8 -
            // 4 - 4 = 0.
            int align = (spLen + 7 & ~3) - 4 - spLen;
            byte[] buffer = FileUtil.readBytes(stream, spLen);
            String s = new String(buffer);
            if (align > 0) {
                FileUtil.readBytes(stream, align);
            }

            // The marker may follow other text. Cutting at it makes the startsWith check below
            // match, so "ab mirrorS:xyz" stores "xyz".
            int idxMirrorS = s.indexOf(MIRROR_S_PREFIX);
            if (idxMirrorS != -1) {
                s = s.substring(idxMirrorS);
            }

            if (s.startsWith(MIRROR_S_PREFIX)) {
                // With the marker, the settings text is stored together with the eye offsets.
                // Without it, only the offsets are stored.
                setMirrorSettings(context, s.substring(MIRROR_S_PREFIX.length()), localDX, localDY, localDZ);
            } else {
                setMirrorEyes(context, localDX, localDY, localDZ);
            }
            String.format(Locale.ENGLISH, "mrr>>%f_%f_%f_%s\n", localDX, localDY, localDZ, s).replace('-', '_');
        }

        if (version >= 7) {
            // Both this write and the mirror helpers use the preferences file named by
            // R.string.appId.
            SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.appId), Context.MODE_PRIVATE);
            int etlibtype = FileUtil.readInt(stream);
            prefs.edit().putInt("etlibtype", etlibtype).apply();
            Log.d("TTT", "etlib: " + etlibtype);
        }

        // Default used for files older than version 8, which carry no settings string.
        String mirrorSettings = "0,0,0,0,0,5";

        if (version >= 8) {
            // Distortion values use six decimal places: a stored 1500000 becomes 1.5.
            distortion0 = FileUtil.readInt(stream) / 1000000f;
            distortion1 = FileUtil.readInt(stream) / 1000000f;
            distortion2 = FileUtil.readInt(stream) / 1000000f;
            distortion3 = FileUtil.readInt(stream) / 1000000f;
            centralX = FileUtil.readInt(stream) / 1000000f;

            // Same length-prefixed, 4-byte-padded string layout as in the version 6 block.
            int spLen = FileUtil.readInt(stream);
            int align = (spLen + 7 & ~3) - 4 - spLen;
            byte[] buffer = FileUtil.readBytes(stream, spLen);
            mirrorSettings = new String(buffer);
            if (align > 0) {
                FileUtil.readBytes(stream, align);
            }
        }

        float[] extrinsics = new float[12];
        float focalLength = 0;
        float[] offsets = new float[2];
        // Twelve extrinsic values and the focal length use PITCH_FACT, while the two offsets use
        // POSITION_FACT.
        if (version >= 8) {
            for(int i = 0; i < extrinsics.length; i++) extrinsics[i] = FileUtil.readInt(stream) / (float) PITCH_FACT;
            focalLength = FileUtil.readInt(stream) / (float) PITCH_FACT;
            for(int i =0; i < offsets.length; i++) offsets[i] = FileUtil.readInt(stream) / (float) POSITION_FACT;
        }

        float distortionK = 0;
        if (version >= 9) {
            distortionK = FileUtil.readInt(stream) / (float) POSITION_FACT;
        }

        // Files older than version 10 report the parser's VERSION instead of a stored value.
        int qascVersion = VERSION;
        if (version >= 10) {
            qascVersion = FileUtil.readInt(stream);
        }

        String label = "";
        if (version >= 11) {
            int spLen = FileUtil.readInt(stream);
            int align = (spLen + 7 & ~3) - 4 - spLen;
            byte[] buffer = FileUtil.readBytes(stream, spLen);
            label = new String(buffer);
            if (align > 0) {
                FileUtil.readBytes(stream, align);
            }
        }

        // Older files default tilt and both ranges to 1 and mirrored to false.
        float tiltX = 1, rangeX = 1, rangeY = 1;
        boolean mirrored = false;
        if (version >= 12) {
            tiltX = FileUtil.readInt(stream) / 10000000f;
            rangeX = FileUtil.readInt(stream) / 10000000f;
            rangeY = FileUtil.readInt(stream) / 10000000f;
            mirrored = FileUtil.readInt(stream) != 0;
        }

        int rotation = 0;
        if (version >= 13) {
            // The value is scaled like the others and then truncated toward zero, so 900000000
            // gives 90 and 905000000 also gives 90.
            rotation = (int) (FileUtil.readInt(stream) / 10000000f);
        }

        // Files older than version 14 assume a 960 by 720 screen.
        int screenWidth = 960;
        int screenHeight = 720;
        if (version >= 14) {
            screenWidth = FileUtil.readInt(stream);
            screenHeight = FileUtil.readInt(stream);
        }

        // The first value read goes to originX and the second to originY, while offsetZ, centerX,
        // shiftX and gain get 0.
        return new QascParameters(pitchDegrees, offsetZ, geometry, 0, c0x, c0y, a0x, a0y, b0x, b0y, m00, m01, m02, m10, m11, m12,
                scale, a1x, a1y, b1x, b1y, 0, 0, sampleRate, 0, m200, m201, m202, m210, m211, m212, a2x, a2y, b2x, b2y, c1x, c1y, a3x, a3y, b3x, b3y,
                distortion0, distortion1, distortion2, distortion3, centralX, mirrorSettings, label, extrinsics, focalLength, offsets, distortionK,
                qascVersion, tiltX, rangeX, rangeY, mirrored, rotation, screenWidth, screenHeight);
    }

    /**
     * Stores only the three eye offsets; apply() writes them asynchronously.
     */
    private static void setMirrorEyes(Context context, float x, float y, float z) {
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.appId), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat(keyEyeX, x);
        editor.putFloat(keyEyeY, y);
        editor.putFloat(keyEyeZ, z);
        editor.apply();
    }


    /**
     * Like setMirrorEyes, but also stores the settings text in one atomic edit.
     */
    private static void setMirrorSettings(Context context, String settings, float x, float y, float z) {
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.appId), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(keyS4FeaturesDescription, settings);
        editor.putFloat(keyEyeX, x);
        editor.putFloat(keyEyeY, y);
        editor.putFloat(keyEyeZ, z);
        editor.apply();
    }

    /**
     * Encrypts or decrypts depending on mode. The IV is the SHA-1 digest of a fixed string cut to
     * the cipher block size (16 of its 20 bytes), so it is the same on every call and the writer
     * must use the same IV. Any failure, such as bad padding or a key of invalid length, is
     * printed and turned into null.
     */
    private static byte[] transform(Context context, int mode, byte[] input) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            byte[] rawKey = FileUtil.readRawResource(context, R.raw.aeskey);
            byte[] iv = Arrays.copyOf(MessageDigest.getInstance("SHA-1").digest("qASCalibration".getBytes()), cipher.getBlockSize());
            cipher.init(mode, new SecretKeySpec(rawKey, "AES"), new IvParameterSpec(iv));
            return cipher.doFinal(input);
        } catch (Exception exc) {
            exc.printStackTrace();
            return null;
        }
    }
}
