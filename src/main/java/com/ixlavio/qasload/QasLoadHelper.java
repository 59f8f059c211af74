/*
 * Static entry points that start engine initialization and the data loading that follows. Each
 * public method leads to one of three private routines, chosen by whether it supplies two int ids,
 * two files, or neither. Each routine then picks one of two Qas3DEngineManage.init overloads. With
 * no license serial it calls the overload without one; otherwise it passes the serial and a
 * different callback. That callback carries every argument onward, so the listener learns the
 * outcome through the callback chain, not from these methods.
 */
package com.ixlavio.qasload;

import android.content.Context;
import android.text.TextUtils;

import com.ixlavio.qas.Qas3DEngineManage;

import java.io.File;

public final class QasLoadHelper {

    /**
     * Same as initWithSn, but the parameters are ordered licenseSn before deviceSn and before the
     * flags.
     */
    public static void init(Context context, String licenseSn, String deviceSn, boolean forceReload, boolean cacheEnabled, QasLoadLPListener listener) {
        initInternal(context, licenseSn, deviceSn, forceReload, cacheEnabled, listener);
    }

    private static void initWithFiles(Context context, String licenseSn, String deviceSn, File qascLFile, File qascPFile, boolean forceReload, boolean cacheEnabled, QasLoadLPListener listener) {
        // A null or empty license serial selects the init overload without a serial. The serial is
        // still forwarded to the callback in both branches.
        if (TextUtils.isEmpty(licenseSn)) {
            Qas3DEngineManage.init(context, new LicenseResultCallback(context, qascLFile, forceReload, qascPFile, licenseSn, deviceSn, cacheEnabled, listener));
        } else {
            Qas3DEngineManage.init(context, licenseSn, new LocalFileLoader(context, qascLFile, forceReload, qascPFile, licenseSn, deviceSn, cacheEnabled, listener));
        }
    }

    /**
     * Mirrors initWithFiles, but forwards two int ids to the callbacks instead of files.
     */
    private static void initWithSizes(Context context, String licenseSn, String deviceSn, int qascLId, int qascPId, boolean forceReload, boolean cacheEnabled, QasLoadLPListener listener) {
        if (TextUtils.isEmpty(licenseSn)) {
            Qas3DEngineManage.init(context, new IdLicenseLoader(context, qascLId, forceReload, qascPId, licenseSn, deviceSn, cacheEnabled, listener));
        } else {
            Qas3DEngineManage.init(context, licenseSn, new IdLicenseLoaderV2(context, qascLId, forceReload, qascPId, licenseSn, deviceSn, cacheEnabled, listener));
        }
    }

    /**
     * Unlike the private routines, the public variants take licenseSn after the two flags, so
     * callers must watch the argument order.
     */
    public static void initWithDimensions(Context context, int qascLId, int qascPId, boolean forceReload, boolean cacheEnabled, String licenseSn, QasLoadLPListener listener) {
        initWithSizes(context, licenseSn, null, qascLId, qascPId, forceReload, cacheEnabled, listener);
    }

    public static void initWithFileParams(Context context, File qascLFile, File qascPFile, boolean forceReload, boolean cacheEnabled, String licenseSn, QasLoadLPListener listener) {
        initWithFiles(context, licenseSn, null, qascLFile, qascPFile, forceReload, cacheEnabled, listener);
    }

    /**
     * Supplies a known device serial alongside the ids. The variants without Sn pass null in its
     * place.
     */
    public static void initWithSnAndDimensions(Context context, String deviceSn, int qascLId, int qascPId, boolean forceReload, boolean cacheEnabled, String licenseSn, QasLoadLPListener listener) {
        initWithSizes(context, licenseSn, deviceSn, qascLId, qascPId, forceReload, cacheEnabled, listener);
    }

    public static void initWithSnAndFiles(Context context, String deviceSn, File qascLFile, File qascPFile, boolean forceReload, boolean cacheEnabled, String licenseSn, QasLoadLPListener listener) {
        initWithFiles(context, licenseSn, deviceSn, qascLFile, qascPFile, forceReload, cacheEnabled, listener);
    }

    /**
     * With a non-empty licenseSn and a non-empty deviceSn, QascLoadCallback uses this serial
     * directly rather than looking one up.
     */
    public static void initWithSn(Context context, String deviceSn, boolean forceReload, boolean cacheEnabled, String licenseSn, QasLoadLPListener listener) {
        initInternal(context, licenseSn, deviceSn, forceReload, cacheEnabled, listener);
    }

    /**
     * With a non-empty licenseSn, the null serial makes QascLoadCallback look one up after a
     * successful qasc load.
     */
    public static void initDefault(Context context, boolean forceReload, boolean cacheEnabled, String licenseSn, QasLoadLPListener listener) {
        initInternal(context, licenseSn, null, forceReload, cacheEnabled, listener);
    }

    private static void initInternal(Context context, String licenseSn, String deviceSn, boolean forceReload, boolean cacheEnabled, QasLoadLPListener listener) {
        if (TextUtils.isEmpty(licenseSn)) {
            // An empty license serial hands the work to QascLicenseLoader. A present one uses
            // LicenseDataListener, which requires the result "OK" before loading qasc data.
            Qas3DEngineManage.init(context, new QascLicenseLoader(context, forceReload, cacheEnabled, listener, deviceSn));
        } else {
            Qas3DEngineManage.init(context, licenseSn, new LicenseDataListener(context, forceReload, cacheEnabled, listener, deviceSn));
        }
    }
}
