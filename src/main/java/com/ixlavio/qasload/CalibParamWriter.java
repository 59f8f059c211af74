/*
 * Builds a 20-byte calibration record from three floats plus a save timestamp and writes it to the
 * landscape or portrait calibration file under QasLoadConstants.dataDir. The save methods encode
 * first, replace any existing file, and then, when updateServer is set, start a device serial
 * lookup with a saver callback. The Adjust_Parameter variants read h3error, v3error and
 * shift_error and otherwise follow the same path as the float variants.
 */
package com.ixlavio.qasload;

import android.content.Context;

import com.ixlavio.qas.ASAdjustmentView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 校准 参数存储writer
 *
 */
public final class CalibParamWriter {

    /**
     * 按照校准文件格式，组合校准参数byte[]
     *
     * P.S. 保存时间格式为yyyyMMddHHmm
     * @see QasLoadConstants#calibParamFileName
     */
    public static byte[] encodeParams(float h3, float v3, float s3) {
        return encodeParamsWithTime(h3, v3, s3);
    }

    /**
     * Layout, big-endian as ByteBuffer defaults: bytes 0-3 hold h3, 4-7 v3, 8-11 s3, and 12-19 the
     * time as a long.
     */
    private static byte[] encodeParamsWithTime(float h3, float v3, float s3) {
        // The pattern gives 12 digits (year, month, day, hour, minute), and parsing them as a long
        // keeps that digit order, so later saves give larger numbers.
        String time = new SimpleDateFormat("yyyyMMddHHmm", Locale.getDefault()).format(new Date());

        long calibTime = Long.parseLong(time);
        // 5 * 4 = 20 bytes: three 4-byte floats (12) plus one 8-byte long (8); writing more would
        // throw BufferOverflowException.
        ByteBuffer bb = ByteBuffer.allocate(5 * 4);

        bb.putFloat(h3);
        bb.putFloat(v3);
        bb.putFloat(s3);
        bb.putLong(calibTime);

        return bb.array();
    }

    public static byte[] encodeAdjustParams(ASAdjustmentView.Adjust_Parameter adjust) {
        return encodeAdjustParamsWithTime(adjust);
    }

    private static byte[] encodeAdjustParamsWithTime(ASAdjustmentView.Adjust_Parameter adjust) {
        // These fields fill the same slots as h3, v3 and s3 in the float encoder, so both record
        // kinds share one layout.
        float h3 = adjust.h3error;
        float v3 = adjust.v3error;
        float s3 = adjust.shift_error;
        String time = new SimpleDateFormat("yyyyMMddHHmm", Locale.getDefault()).format(new Date());

        long calibTime = Long.parseLong(time);
        ByteBuffer bb = ByteBuffer.allocate(5 * 4);

        bb.putFloat(h3);
        bb.putFloat(v3);
        bb.putFloat(s3);
        bb.putLong(calibTime);

        return bb.array();
    }

    /**
     * 本地校准文件保存，文件默认保存至{@link QasLoadConstants#dataDir}
     *
     * 校准文件命名参考{@link QasLoadConstants#calibParamFileName}
     * @param isLandscape  是否横屏
     * @return 文件是否保存成功
     */
    public static boolean saveCalibParams(Context ctx, float h3, float v3, float s3, boolean updateServer, boolean isLandscape) {
        byte[] data = encodeParamsWithTime(h3, v3, s3);
        boolean success = false;
        File file = null;
        File dir = new File(QasLoadConstants.dataDir);
        try {
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // Landscape and portrait records go to separate files, so saving one orientation
            // leaves the other file untouched.
            if (isLandscape) {
                file = new File(QasLoadConstants.dataDir, QasLoadConstants.calibParamFileName);
            } else {
                file = new File(QasLoadConstants.dataDir, QasLoadConstants.calibParamPFileName);
            }
            // Deleting and recreating the file leaves it holding exactly the new 20 bytes; any
            // exception from here on is caught and leaves success false.
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
            FileOutputStream fos = new FileOutputStream(file);
            // The stream is closed even if write throws, and that exception still reaches the
            // outer catch.
            try {
                fos.write(data);
            } finally {
                fos.close();
            }
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The report runs whether or not the local save succeeded, and its outcome does not change
        // the returned value.
        if(updateServer) {
            reportDeviceSerialForParams(ctx, h3, v3, s3, isLandscape);
        }
        return success;
    }

    public static boolean saveAdjustParams(Context ctx, ASAdjustmentView.Adjust_Parameter adjust, boolean updateServer, boolean isLandscape) {
        byte[] data = encodeAdjustParamsWithTime(adjust);

        boolean success = false;
        File file = null;
        File dir = new File(QasLoadConstants.dataDir);

        try {
            if (!dir.exists()) {
                dir.mkdirs();
            }
            if (isLandscape) {
                file = new File(QasLoadConstants.dataDir, QasLoadConstants.calibParamFileName);
            } else {
                file = new File(QasLoadConstants.dataDir, QasLoadConstants.calibParamPFileName);
            }
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
            FileOutputStream fos = new FileOutputStream(file);
            try {
                fos.write(data);
            } finally {
                fos.close();
            }
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (updateServer) {
            reportDeviceSerialForAdjust(ctx, adjust, isLandscape);
        }
        return success;
    }

    /**
     * Hands the values to a FloatCalibSaver, which QasDeviceSnUtils.getDeviceSerial receives as
     * its serial callback; the method returns true in every case.
     */
    private static boolean reportDeviceSerialForParams(Context ctx, final float H3, final float V3, final float S3, final boolean isLandscape) {
        QasDeviceSnUtils.getDeviceSerial(ctx, new FloatCalibSaver(H3, V3, S3, isLandscape));
        return true;
    }

    /**
     * Same as the float report, but the whole Adjust_Parameter goes into an AdjustParamSaver.
     */
    private static boolean reportDeviceSerialForAdjust(Context ctx, final ASAdjustmentView.Adjust_Parameter adjust, final boolean isLandscape) {
        QasDeviceSnUtils.getDeviceSerial(ctx, new AdjustParamSaver(adjust, isLandscape));
        return true;
    }

}
