/*
 * Loads display data into ASSettings from a chain of sources, each tried only while the earlier
 * ones have failed: a string returned by a content provider, then a file under
 * QasLoadConstants.documentDir, then an AES-encrypted string kept in QascPrefs. loadQasc handles a
 * single landscape set. loadQascLP handles landscape (setDisplayFile) and portrait
 * (setDisplayFile_port) separately, so each side can come from a different source. Results reach
 * the caller only through listener callbacks. As a last step, a request task may be started on a
 * new thread when the device model is known and the network is online. The remaining public
 * methods apply one index or file directly and return whether ASSettings accepted it.
 */
package com.ixlavio.loadqasc;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.ixlavio.loadparam.LogUtils;
import telviro.NetworkChecker;
import com.ixlavio.qas.ASSettings;
import com.ixlavio.qasload.QasLoadConstants;

import java.io.File;
import java.nio.charset.Charset;

public final class QascLoader {

    public static boolean hasStoragePermissions(Context context) {
        return checkStoragePermissions(context);
    }

    /**
     * Always returns false right after starting the thread, so the return value never reports the
     * download result.
     */
    private static boolean startLoadThread(Context context, String url, String info){
        Thread thread = new Thread(new ParamDownloadTask(url,info));
        thread.start();
        return false;
    }
    public static boolean loadAsync(Context context, String url, String info){
        return startLoadThread(context,url,info);
    }

    /**
     * Returns true only when both the read and the write external storage permissions are granted;
     * one missing permission is enough to return false.
     */
    private static boolean checkStoragePermissions(Context mContext) {
        int permissionRead = ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_EXTERNAL_STORAGE);
        int permissionWrite = ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionRead != PackageManager.PERMISSION_GRANTED ||
                permissionWrite != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        return true;
    }

    // Sources are tried in order: content provider, local file, cached preferences, then a network request.
    public static void loadQasc(final Context mContext, final boolean isFirstShow, final QasLoadQascListener qasLoadQascListener) {
        // Listener codes: on success, 1001 with source 3 (provider), 6 (file) or 4 (preferences);
        // 1002 when the model is empty; 1005 when offline. The error codes are sent only if no
        // earlier source succeeded.
        ASSettings mSettings = new ASSettings(mContext);
        String phoneMode = Build.MODEL;
        boolean isSucess = false;
        try {
            Uri uri = Uri.parse("content://com.ssv.svvtool.param/3dqasc");
            ContentResolver resolver = mContext.getContentResolver();
            // The provider delivers the data itself as the type string from getType, not as a
            // query result. A null or empty answer, or one containing "Error--", skips this
            // source.
            String qasInfoStr = resolver.getType(uri);
            Log.i("qas-LoadQasc", "contentResolver---type:" + qasInfoStr);
            if (!TextUtils.isEmpty(qasInfoStr) && !qasInfoStr.contains("Error--")) {
                // Encoding with ISO-8859-1 turns each character 0–255 back into exactly one byte.
                boolean isDisplaySet = mSettings.setDisplayFile(qasInfoStr.getBytes(Charset.forName("ISO-8859-1")), isFirstShow, false);
                if (qasLoadQascListener != null && isDisplaySet) {
                    qasLoadQascListener.loadResutl(1001, 3, "success");
                    Log.i("qas-LoadQasc", "contentResolver--:ok");
                }
                isSucess = isDisplaySet;
            }
        } catch (Exception e) {
            LogUtils.logException(e, new StringBuilder("contentResolver-error:"), "qas-LoadQasc");
        }
        // On API 30 and above, the file step needs all-files access (isExternalStorageManager) in
        // addition to both storage permissions; below 30, the permissions alone are enough.
        // Without them the step is skipped and nothing is reported.
        if (!isSucess) {
            if (android.os.Build.VERSION.SDK_INT >= 30){
                Log.i("qas-LoadCalibration", "QasLoadCalibration-android11-locacl StorageManager:" + Environment.isExternalStorageManager());
                Log.i("qas-LoadCalibration", "QasLoadCalibration-android11-locacl Permissions:" + checkStoragePermissions(mContext));
                if ( Environment.isExternalStorageManager() && checkStoragePermissions(mContext) ) {
                    isSucess = loadLandFile(mContext, mSettings, isFirstShow);
                    if (qasLoadQascListener != null&&isSucess ) {
                        qasLoadQascListener.loadResutl(1001, 6, "success");
                    }
                }
            } else {
                Log.i("qas-LoadCalibration", "QasLoadCalibration-android-locacl Permissions:" + checkStoragePermissions(mContext));
                if ( checkStoragePermissions(mContext) ) {
                    isSucess = loadLandFile(mContext, mSettings, isFirstShow);
                    if (qasLoadQascListener != null && isSucess ) {
                        qasLoadQascListener.loadResutl(1001, 6, "success");
                    }
                }

            }
        }

        try {
            String qasInfo= QascPrefs.getQasc(mContext);
            // The stored string is always read, but it is decrypted and applied only when earlier
            // steps failed. A decrypt or apply failure is caught and logged.
            if (!TextUtils.isEmpty(qasInfo)&&!isSucess) {
                boolean isDisplaySet = mSettings.setDisplayFile(AesCipher.decrypt(qasInfo).getBytes(Charset.forName("ISO-8859-1")), isFirstShow, false);
                if (qasLoadQascListener != null && isDisplaySet) {
                    qasLoadQascListener.loadResutl(1001, 4, "success");
                    Log.i("qas-LoadQasc", "QasLoadQasc-Sp:ok");
                }
                isSucess = isDisplaySet;
            }
        } catch (Exception e) {
            LogUtils.logException(e, new StringBuilder("QasLoadQasc-Sp:"), "qas-LoadQasc");
        }

        // An empty Build.MODEL ends the method without any network request. The 1002 error is sent
        // only if nothing loaded.
        if (TextUtils.isEmpty(phoneMode)) {
            if (qasLoadQascListener != null && !isSucess) {
                qasLoadQascListener.loadResutl(1002, 0, "phoneMode be empty");
            }
            return;
        }

        // Being offline also ends the method without a request, and 1005 is sent only if nothing
        // loaded.
        if (!new NetworkChecker(mContext).isOnline()) {
            if (qasLoadQascListener != null && !isSucess) {
                qasLoadQascListener.loadResutl(1005, 0, "no network");
            }
            return;
        }

        final String finalPhoneMode = phoneMode;
        // The request task starts even after a local success, as long as the model is known and
        // the device is online. The success flag is wrapped in a one-element array, so the task
        // receives that same array object rather than a copy of the value.
        final boolean[] bAuthError = {isSucess};
        final boolean finalIsFirstShow = isFirstShow;
        final ASSettings finalMSettings = mSettings;
        Thread thread = new Thread(new QascRequestTask(finalPhoneMode,mContext,qasLoadQascListener,bAuthError,finalMSettings,finalIsFirstShow));
        thread.start();
    }
    /**
     * An index of -1 returns false without calling ASSettings. Any exception is printed and also
     * yields false.
     */
    public static boolean setPortDisplayByIndex(Context mContext, int selectedIndex, boolean isFirst) {
        String phoneMode = Build.MODEL;
        boolean isSucess = false;
        ASSettings mSettings = new ASSettings(mContext);
        if (selectedIndex == -1) {
            return isSucess;
        }
        try {
            isSucess = mSettings.setDisplayFile_port(selectedIndex, isFirst);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return isSucess;

    }

    /**
     * A null or missing file returns false before setDisplayFile_port is called. Exceptions are
     * printed and give false.
     */
    public static boolean setPortDisplayFile(Context mContext, File qascFile, boolean isFirst) {
        String phoneMode = Build.MODEL;
        boolean isSucess = false;
        ASSettings mSettings = new ASSettings(mContext);
        if (qascFile == null || !qascFile.exists()) {
            return isSucess;
        }
        try {
            isSucess = mSettings.setDisplayFile_port(qascFile, isFirst);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return isSucess;

    }

    /**
     * Portrait counterpart of loadLandFile. The file name is appended directly to documentDir, so
     * documentDir must already end with a path separator. A missing file or any exception returns
     * false.
     */
    private static boolean loadPortFile(Context mContext, ASSettings mSettings, boolean isFirstShow) {

        try {
            String qasFileName= QasLoadConstants.documentDir + "qasc_3dbase_p.qasc";
            File fqas = new File(qasFileName);
            // length() returns 0 for a missing file, so the logged size is 0 just before the
            // existence check returns.
            Log.i("qas-LoadQasc","QasLoadQasc_file_size:"+fqas.length());
            if (!fqas.exists()) {
                Log.i("qas-LoadQasc","QasLoadQasc_file_noexists");
                return false;
            }
            boolean isSucess = mSettings.setDisplayFile_port(fqas, isFirstShow);
            Log.i("qas-LoadQasc","QasLoadQasc-File:"+isSucess);
            return  isSucess;
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.logException(e, new StringBuilder("QasLoadQasc-File:"), "qas-LoadQasc");
            return false;
        }
    }


    /**
     * Landscape counterpart of setPortDisplayByIndex: -1 returns false at once, and exceptions are
     * printed and give false.
     */
    public static boolean setDisplayByIndex(Context mContext, int selectedIndex, boolean isFirst) {
        String phoneMode = Build.MODEL;
        boolean isSucess = false;
        ASSettings mSettings = new ASSettings(mContext);
        if (selectedIndex == -1) {
            return isSucess;
        }
        try {
            isSucess = mSettings.setDisplayFile(selectedIndex, isFirst);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return isSucess;

    }

    /**
     * Landscape counterpart of setPortDisplayFile: a null or missing file returns false before
     * ASSettings is asked to load it.
     */
    public static boolean setDisplayFile(Context mContext, File qascFile, boolean isFirst) {
        String phoneMode = Build.MODEL;
        boolean isSucess = false;
        ASSettings mSettings = new ASSettings(mContext);
        if (qascFile == null || !qascFile.exists()) {
            return isSucess;
        }
        try {
            isSucess = mSettings.setDisplayFile(qascFile, isFirst);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return isSucess;

    }


    // Loads landscape (L) and portrait (P) data; typeL/typeP record the source: 3 provider, 6 local file, 4 preferences.
    public static void loadQascLP(final Context mContext, final boolean isFirstShow, final boolean isFirstRequest, final QasLoadLPQascListener qasLoadLPQascListener) {
        // Results are kept in one-element arrays, so these final locals can change in place and be
        // handed to LpRequestTask. A type of 0 means that side has not loaded.
        final boolean[] isSucessL = {false};
        final boolean[] isSucessP = {false};
        ASSettings mSettings = new ASSettings(mContext);
        final String mPhoneMode = Build.MODEL;
        final int[] typeL = {0};
        final int[] typeP = {0};

        // The provider is asked only on the first request; later calls start with the local files.
        if (isFirstRequest) {
            try {
                Uri uri = Uri.parse("content://com.ssv.svvtool.param/3dqasclp");
                ContentResolver resolver = mContext.getContentResolver();
                String qasInfoStr = resolver.getType(uri);
                Log.i("qas-LoadQasc", "contentResolver---type:" + qasInfoStr);
                if (!TextUtils.isEmpty(qasInfoStr) && !qasInfoStr.contains("Error--")) {
                    String qascL = null;
                    String qascP = null;
                    // Accepted payloads are "qascL=<L>L#PqascP=<P>" or just one of the two halves.
                    // For example, "qascL=AAAL#PqascP=BBB" splits on "L#P" into "qascL=AAA" and
                    // "qascP=BBB". Splitting each part on its prefix leaves "AAA" and "BBB" at
                    // index 1.
                    if (qasInfoStr.contains("L#P")) {
                        String[] qasInfos = qasInfoStr.split("L#P");
                        // If a part lacks its prefix, the split yields a one-element array and
                        // index 1 throws. The outer catch logs this, and neither side has been
                        // applied at that point.
                        qascL = qasInfos[0].split("qascL=")[1];
                        qascP = qasInfos[1].split("qascP=")[1];
                    } else if (qasInfoStr.contains("qascL=")) {
                        qascL = qasInfoStr.split("qascL=")[1];
                    } else if (qasInfoStr.contains("qascP=")) {
                        qascP = qasInfoStr.split("qascP=")[1];
                    }
                    Log.i("qas-LoadQasc", "contentResolver-qascL:" + qascL);
                    Log.i("qas-LoadQasc", "contentResolver-qascP:" + qascP);
                    if (!TextUtils.isEmpty(qascL)) {
                        isSucessL[0] = mSettings.setDisplayFile(qascL.getBytes(Charset.forName("ISO-8859-1")), isFirstShow, false);
                        if (isSucessL[0]) {
                            typeL[0] = 3;
                        }
                    }
                    if (!TextUtils.isEmpty(qascP)) {
                        isSucessP[0] = mSettings.setDisplayFile_port(qascP.getBytes(Charset.forName("ISO-8859-1")), isFirstShow, false);
                        if (isSucessP[0]) {
                            typeP[0] = 3;
                        }
                    }
                    Log.i("qas-LoadQasc", "contentResolver-isSucessL:" + isSucessL[0]);
                    Log.i("qas-LoadQasc", "contentResolver-isSucessP:" + isSucessP[0]);

                }
            } catch (Exception e) {
                LogUtils.logException(e, new StringBuilder("contentResolver-error:"), "qas-LoadQasc");
            }
        }
        // The file step loads only what is missing: both files when neither side loaded, the
        // portrait file when only landscape loaded, the landscape file when only portrait loaded,
        // and nothing when both loaded. API 30 and above also requires all-files access.
        if (!isSucessP[0] && !isSucessL[0]) {

            if (android.os.Build.VERSION.SDK_INT >= 30){
                Log.i("qas-LoadQasc", "LoadQasc-android11-locacl StorageManager:" + Environment.isExternalStorageManager());
                Log.i("qas-LoadQasc", "LoadQasc-android11-locacl Permissions:" + checkStoragePermissions(mContext));
                if ( Environment.isExternalStorageManager() && checkStoragePermissions(mContext) ) {
                    isSucessL[0]=  loadLandFile(mContext, mSettings, isFirstShow);
                    if(isSucessL[0]){
                        typeL[0] = 6;
                    }
                    // The portrait file is tried even if the landscape file failed.
                    isSucessP[0] = loadPortFile(mContext, mSettings, isFirstShow);
                    if(isSucessP[0]){
                        typeP[0] = 6;
                    }
                    Log.i("qas-LoadQasc","LoadQasc-p-android-locacl isSucessL:"+isSucessL[0]);
                    Log.i("qas-LoadQasc","LoadQasc-p-android-locacl isSucessP:"+isSucessP[0]);

                }
            } else {
                Log.i("qas-LoadQasc", "LoadQasc-android-locacl Permissions:" + checkStoragePermissions(mContext));
                if ( checkStoragePermissions(mContext) ) {
                    isSucessL[0] =  loadLandFile(mContext, mSettings, isFirstShow);
                    if(isSucessL[0]){
                        typeL[0] = 6;
                    }
                    isSucessP[0] = loadPortFile(mContext, mSettings, isFirstShow);
                    if(isSucessP[0]){
                        typeP[0] = 6;
                    }
                    Log.i("qas-LoadQasc","LoadQasc-p-android-locacl isSucessL:"+isSucessL[0]);
                    Log.i("qas-LoadQasc","LoadQasc-p-android-locacl isSucessP:"+isSucessP[0]);
                }

            }
        } else if (!isSucessP[0]) {
            if (android.os.Build.VERSION.SDK_INT >= 30){
                Log.i("qas-LoadQasc", "LoadQasc-android11-locacl StorageManager:" + Environment.isExternalStorageManager());
                Log.i("qas-LoadQasc", "LoadQasc-android11-locacl Permissions:" + checkStoragePermissions(mContext));
                if ( Environment.isExternalStorageManager() && checkStoragePermissions(mContext) ) {

                    isSucessP[0] = loadPortFile(mContext, mSettings, isFirstShow);
                    if(isSucessP[0]){
                        typeP[0] = 6;
                    }
                    Log.i("qas-LoadQasc","LoadQasc-p-android11-locacl isSucessP:"+isSucessP[0]);
                }
            } else {
                Log.i("qas-LoadCalibration", "LoadQasc-android-locacl Permissions:" + checkStoragePermissions(mContext));
                if ( checkStoragePermissions(mContext) ) {

                    isSucessP[0] = loadPortFile(mContext, mSettings, isFirstShow);
                    if(isSucessP[0]){
                        typeP[0] = 6;
                    }
                    Log.i("qas-LoadQasc","LoadQasc-p-android-locacl isSucessP:"+isSucessP[0]);
                }
            }
        } else if (!isSucessL[0]) {
            if (android.os.Build.VERSION.SDK_INT >= 30){
                Log.i("qas-LoadQasc", "LoadQasc-android11-locacl StorageManager:" + Environment.isExternalStorageManager());
                Log.i("qas-LoadQasc", "LoadQasc-android11-locacl Permissions:" + checkStoragePermissions(mContext));
                if ( Environment.isExternalStorageManager() && checkStoragePermissions(mContext) ) {
                    isSucessL[0]=  loadLandFile(mContext, mSettings, isFirstShow);
                    if(isSucessL[0]){
                        typeL[0] = 6;
                    }
                    Log.i("qas-LoadQasc","LoadQasc-android11-locacl isSucessL:"+isSucessL[0]);

                }
            } else {
                Log.i("qas-LoadQasc", "LoadQasc-android-locacl Permissions:" + checkStoragePermissions(mContext));
                if ( checkStoragePermissions(mContext) ) {

                    isSucessL[0] =  loadLandFile(mContext, mSettings, isFirstShow);
                    if(isSucessL[0]){
                        typeL[0] = 6;
                    }
                    Log.i("qas-LoadQasc","LoadQasc-android-locacl isSucessL:"+isSucessL[0]);
                }

            }
        }

        // The preference step mirrors the file step. Keys qas_qasc (landscape) and qas_qasc_p
        // (portrait) hold Base64 AES text that is decrypted before use, and each side is tried
        // only while it is still unloaded. The two try blocks are separate, so an exception on one
        // side still lets the other run.
        if (!isSucessL[0] && !isSucessP[0]) {
            try {
                String qasInfo= QascPrefs.getQasc(mContext);
                if (!TextUtils.isEmpty(qasInfo) ) {
                    // Landscape data is applied with setDisplayFile; a false result leaves typeL
                    // at its earlier value.
                    isSucessL[0] = mSettings.setDisplayFile(AesCipher.decrypt(qasInfo).getBytes(Charset.forName("ISO-8859-1")), isFirstShow, false);
                    if (isSucessL[0]) {
                        typeL[0] = 4;
                    }
                    Log.i("qas-LoadQasc","QasLoadQasc-P-Sp:isSucessL:"+isSucessL[0]);
                }else {
                    Log.i("qas-LoadQasc","QasLoadQasc-L-Sp:no");
                }
            } catch (Exception e) {
                LogUtils.logException(e, new StringBuilder("QasLoadQasc-Sp:"), "qas-LoadQasc");
            }

            try {
                String qasInfo= QascPrefs.getQascPort(mContext);
                if (!TextUtils.isEmpty(qasInfo)  ) {
                    isSucessP[0] = mSettings.setDisplayFile_port(AesCipher.decrypt(qasInfo).getBytes(Charset.forName("ISO-8859-1")), isFirstShow, false);
                    if (isSucessP[0]) {
                        typeP[0] = 4;
                    }
                    Log.i("qas-LoadQasc","QasLoadQasc-P-Sp:isSucessP:"+isSucessP[0]);
                }else {
                    Log.i("qas-LoadQasc","QasLoadQasc-P-Sp:no");
                }
            } catch (Exception e) {
                LogUtils.logException(e, new StringBuilder("QasLoadQasc-Sp:"), "qas-LoadQasc");
            }
        }else if(!isSucessL[0]){
            try {
                String qasInfo= QascPrefs.getQasc(mContext);
                if (!TextUtils.isEmpty(qasInfo)  ) {
                    isSucessL[0] = mSettings.setDisplayFile(AesCipher.decrypt(qasInfo).getBytes(Charset.forName("ISO-8859-1")), isFirstShow, false);
                    if (isSucessL[0]) {
                        typeL[0] = 4;
                    }
                    Log.i("qas-LoadQasc","QasLoadQasc-P-Sp:isSucessL:"+isSucessL[0]);
                }else {
                    Log.i("qas-LoadQasc","QasLoadQasc-L-Sp:no");
                }
            } catch (Exception e) {
                LogUtils.logException(e, new StringBuilder("QasLoadQasc-L-Sp:"), "qas-LoadQasc");
            }
        }else if(!isSucessP[0]){
            try {
                String qasInfo= QascPrefs.getQascPort(mContext);
                if (!TextUtils.isEmpty(qasInfo)  ) {
                    isSucessP[0] = mSettings.setDisplayFile_port(AesCipher.decrypt(qasInfo).getBytes(Charset.forName("ISO-8859-1")), isFirstShow, false);
                    if (isSucessP[0]) {
                        typeP[0] = 4;
                    }
                    Log.i("qas-LoadQasc","QasLoadQasc-P-Sp:isSucessP:"+isSucessP[0]);
                }else {
                    Log.i("qas-LoadQasc","QasLoadQasc-P-Sp:no");
                }
            } catch (Exception e) {
                LogUtils.logException(e, new StringBuilder("QasLoadQasc-P-Sp:"), "qas-LoadQasc");
            }

        }

        // When both sides are loaded, the result is reported and no network request is made.
        if (isSucessP[0] && isSucessL[0]) {
            if (qasLoadLPQascListener != null) {
                qasLoadLPQascListener.loadResutl(typeL[0], typeP[0], "success");
            }
            return;
        }
        if ((TextUtils.isEmpty(mPhoneMode) && !isSucessP[0] && !isSucessL[0])) {
            if (qasLoadLPQascListener != null) {
                qasLoadLPQascListener.loadResutl(typeL[0], typeP[0], "phone mode empty,no find service");
            }
            return;
        }

        if (!new NetworkChecker(mContext).isOnline() && !isSucessP[0] && !isSucessL[0]) {
            if (qasLoadLPQascListener != null) {
                qasLoadLPQascListener.loadResutl(typeL[0], typeP[0], "no network ,no find service");
            }
            return;
        }

        // The task receives the typeL and typeP arrays themselves. The two success flags are
        // passed as plain values copied at this point.
        Thread thread = new Thread(new LpRequestTask( mPhoneMode,  mContext,  qasLoadLPQascListener,  typeL,  typeP,
                 isSucessP[0],  isSucessL[0],  mSettings,  isFirstShow));
        thread.start();
    }

    /**
     * Reads qasc_3dbase.qasc, appended to QasLoadConstants.documentDir without a separator. A
     * missing file, a false result from setDisplayFile or any exception gives false, and
     * exceptions are both printed and logged.
     */
    private static boolean loadLandFile(Context mContext, ASSettings mSettings, boolean isFirstShow) {

        try {
            String qasFileName= QasLoadConstants.documentDir + "qasc_3dbase.qasc";
            File fqas = new File(qasFileName);
            Log.i("qas-LoadQasc","QasLoadQasc_file_size:"+fqas.length());
            if (!fqas.exists()) {
                Log.i("qas-LoadQasc","QasLoadQasc_file_noexists");
                return false;
            }
            boolean isSucess = mSettings.setDisplayFile(fqas, isFirstShow);
            Log.i("qas-LoadQasc","QasLoadQasc-File:"+isSucess);
            return  isSucess;
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.logException(e, new StringBuilder("QasLoadQasc-File:"), "qas-LoadQasc");
            return false;
        }
    }

}
