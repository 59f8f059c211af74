/*
 * Public entry point for engine initialization. Every initLP overload forwards straight to one of
 * six QasLoadHelper methods, chosen by the inputs given: sizes, qasc files, a device serial, a
 * serial with sizes or files, or none of these. Results arrive later through the
 * QasLoadLPListener. Each family has three forms: the shortest passes isCalibration true and sn
 * null, the middle one passes the caller's isCalibration with sn null, and the longest passes both
 * through.
 */
package com.ixlavio.qasload;

import android.content.Context;

import com.ixlavio.qas.Qas3DEngineManage;

import java.io.File;

public class Qas3DEngineSDK {

    /**
     * Result codes passed as the listener's first argument; the callbacks in these classes send
     * SUCCESS after calibration loading and INIT_ERROR when the license result is not "OK".
     */
    public enum Qas3DEngine{
        SUCCESS,
        INIT_ERROR,
        QASC_ERROR,
        CALIBRATION_ERROR,
    }

    /**
     * 2个引擎初始化（横屏/竖屏）
     *
     * @param isQascLandscape 横屏标识
     */
    public static void initLP(Context context, int h, int v, boolean isQascLandscape, QasLoadLPListener listener){
        QasLoadHelper.initWithDimensions(context, h, v, isQascLandscape, true, null, listener);
    }

    /**
     * For example, initLP(ctx, h, v, true, false, l) reaches initWithDimensions(ctx, h, v, true,
     * false, null, l).
     */
    public static void initLP(Context context, int h, int v, boolean isQascLandscape, boolean isCalibration, QasLoadLPListener listener){
        QasLoadHelper.initWithDimensions(context, h, v, isQascLandscape, isCalibration, null, listener);
    }

    public static void initLP(Context context, int h, int v, boolean isQascLandscape, boolean isCalibration, String sn, QasLoadLPListener listener){
        QasLoadHelper.initWithDimensions(context, h, v, isQascLandscape, isCalibration, sn, listener);
    }

    /**
     * LP 引擎文件初始化（横屏/竖屏）
     * @param qascLFile 横屏引擎文件
     * @param qascPFile 竖屏引擎文件
     * @param isQascLandscape 横屏标识
     */
    public static void initLP(Context activity, File qascLFile, File qascPFile,
                              boolean isQascLandscape, QasLoadLPListener listener){
        // The file forms take no device serial; qascLFile and qascPFile go to initWithFileParams
        // in that order, followed by the landscape flag.
        QasLoadHelper.initWithFileParams(activity, qascLFile, qascPFile, isQascLandscape,
                true, null, listener);
    }

    public static void initLP(Context activity, File qascLFile, File qascPFile,
                              boolean isQascLandscape, boolean isCalibration, QasLoadLPListener listener){
        QasLoadHelper.initWithFileParams(activity, qascLFile, qascPFile, isQascLandscape,
                isCalibration, null, listener);
    }

    public static void initLP(Context activity, File qascLFile, File qascPFile,
                              boolean isQascLandscape, boolean isCalibration, String sn, QasLoadLPListener listener){
        QasLoadHelper.initWithFileParams(activity, qascLFile, qascPFile, isQascLandscape,
                isCalibration, sn, listener);
    }


    /**
     * LP 初始化（横屏/竖屏）
     * @param isQascLandscape 横屏标识
     */
    public static void initLP(Context activity, String deviceSn, int h, int v, boolean isQascLandscape,
                              QasLoadLPListener listener){
        // deviceSn is its own argument here, separate from the optional sn that the longest form
        // forwards just before the listener.
        QasLoadHelper.initWithSnAndDimensions(activity, deviceSn, h, v, isQascLandscape,
                true, null, listener);
    }

    public static void initLP(Context activity, String deviceSn, int h, int v, boolean isQascLandscape,
                              boolean isCalibration, QasLoadLPListener listener){
        QasLoadHelper.initWithSnAndDimensions(activity, deviceSn, h, v, isQascLandscape,
                isCalibration, null, listener);
    }

    public static void initLP(Context activity, String deviceSn, int h, int v, boolean isQascLandscape,
                              boolean isCalibration, String sn, QasLoadLPListener listener){
        QasLoadHelper.initWithSnAndDimensions(activity, deviceSn, h, v, isQascLandscape,
                isCalibration, sn, listener);
    }

    /**
     * LP 初始化（横屏/竖屏）
     * 根据用户提供的引擎文件进行初始化
     * @param qascLFile 横屏引擎文件
     * @param qascPFile 竖屏引擎文件
     * @param isQascLandscape 横屏标识
     */
    public static void initLP(Context activity, String deviceSn, File qascLFile, File qascPFile,
                              boolean isQascLandscape, QasLoadLPListener listener){
        // Combines the serial and file inputs; the argument order matches initWithSnAndFiles
        // exactly.
        QasLoadHelper.initWithSnAndFiles(activity, deviceSn, qascLFile, qascPFile,
                isQascLandscape, true, null, listener);
    }

    public static void initLP(Context activity, String deviceSn, File qascLFile, File qascPFile,
                              boolean isQascLandscape, boolean isCalibration, QasLoadLPListener listener){
        QasLoadHelper.initWithSnAndFiles(activity, deviceSn, qascLFile, qascPFile,
                isQascLandscape, isCalibration, null, listener);
    }

    public static void initLP(Context activity, String deviceSn, File qascLFile, File qascPFile,
                              boolean isQascLandscape, boolean isCalibration, String sn, QasLoadLPListener listener){
        QasLoadHelper.initWithSnAndFiles(activity, deviceSn, qascLFile, qascPFile,
                isQascLandscape, isCalibration, sn, listener);
    }


    /**
     * 横屏/竖屏 引擎初始化
     *
     * @param isQascLandscape 横屏标识
     */
    public static void initLP(Context activity, String deviceSn, boolean isQascLandscape, QasLoadLPListener listener){
        // Only the serial and the landscape flag are supplied, so no size or file input reaches
        // initWithSn.
        QasLoadHelper.initWithSn(activity, deviceSn, isQascLandscape, true, null, listener);
    }

    public static void initLP(Context activity, String deviceSn, boolean isQascLandscape,
                              boolean isCalibration, QasLoadLPListener listener){
        QasLoadHelper.initWithSn(activity, deviceSn, isQascLandscape, isCalibration, null, listener);
    }

    public static void initLP(Context activity, String deviceSn, boolean isQascLandscape,
                              boolean isCalibration, String sn, QasLoadLPListener listener){
        QasLoadHelper.initWithSn(activity, deviceSn, isQascLandscape, isCalibration, sn, listener);
    }

    /**
     * 横屏/竖屏 引擎初始化
     *
     * @param isQascLandscape 横屏标识
     */
    public static void initLP(Context activity, boolean isQascLandscape, QasLoadLPListener listener){
        // With no serial, sizes or files, initDefault receives only the landscape flag,
        // isCalibration and sn.
        QasLoadHelper.initDefault(activity, isQascLandscape, true,null, listener);
    }


    public static void initLP(Context activity, boolean isQascLandscape, boolean isCalibration, QasLoadLPListener listener) {
        QasLoadHelper.initDefault(activity, isQascLandscape, isCalibration,null, listener);
    }

    public static void initLP(Context activity, boolean isQascLandscape, boolean isCalibration, String sn, QasLoadLPListener listener){
        QasLoadHelper.initDefault(activity, isQascLandscape, isCalibration, sn, listener);
    }

    /**
     * Returns the status string Qas3DEngineManage reports; this class keeps no initialization
     * state of its own.
     */
    public static String getSdkStatus() {
        return Qas3DEngineManage.getQasSDKStatus();
    }
}
