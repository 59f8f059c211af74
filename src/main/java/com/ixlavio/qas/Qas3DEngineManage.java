/*
 * Holds process-wide SDK state: a context, a settings object and a license manager, all set by
 * whichever init overload runs last. Each overload builds a new manager, sets any signature
 * override and token, attaches the listener, runs updateLicense and then initialize. The status
 * getters and updateLicense throw RuntimeException until an init has created the manager.
 * initialize resolves a device id into DeviceInfoHelper from a package-prefixed document. It then
 * rewrites the HVO document from six settings values when needed, and calls
 * settings.hvo_post_to_server when the send flag is false.
 */
package com.ixlavio.qas;

import android.content.Context;
import android.util.Log;

import com.nordanix.licensemanager.LicenseManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.UUID;

import telviro.DeviceInfoHelper;
import telviro.MediaStoreFiles;

public class Qas3DEngineManage {

    private static Context my_context;
    private static ASSettings settings;
    private static LicenseManager licenseManager;
    /**
     * Maps license status codes to LicenseStatus. Lookups are exact and case-sensitive, so
     * getLicensingType returns null for any code not listed, e.g. "ok" in lower case.
     */
    private final static HashMap<String, LicenseStatus> LICENSING_TYPE = new HashMap<String, LicenseStatus>() {{
        put("NOK", LicenseStatus.Inactivated);
        put("TRIAL", LicenseStatus.Trial);
        put("EXPIRED", LicenseStatus.Expired);
        put("LIMITREACHED", LicenseStatus.LimitReached);
        put("OK", LicenseStatus.Activated);
    }};
    public static int logger_type = 0;
    /**
     * Makes updateLicense call refreshLicense instead of checkLicense. Both token-taking overloads
     * set it and nothing here resets it, so a later tokenless init in the same process still
     * refreshes.
     */
    private static boolean new_validate = false;
    /**
     * Only the first two init overloads read this, so it must be assigned before init to become
     * the signature override.
     */
    public static String target_pack_name = null;

    public static boolean get2to3_LicenseState() {
        if (licenseManager == null) {
            throw new RuntimeException("Please initialize the SDK method---init()");
        } else {
            return licenseManager.isTwoToThreeEnabled();
        }
    }

    public static LicenseStatus getLicensingType(String code) {
        return LICENSING_TYPE.get(code);
    }

    public static String getQasSDKStatus() {
        if (licenseManager == null) {
            throw new RuntimeException("Please initialize the SDK method---init()");
        } else {
            return licenseManager.getLicenseStatus();
        }
    }

    public static String get_token() {
        return licenseManager.getToken();
    }


    /**
     * The listener is attached before updateLicense so it is registered when the license call
     * runs. initialize comes last because it reads settings, which is assigned above.
     */
    public static void init(Context context, String token, LicenseManager.OnReceivedLicenseDataChangedListener receivedLicenseDataChangedListener) {
        my_context=context;
        settings=new  ASSettings(context);
        new_validate=true;
        licenseManager = new LicenseManager(context);
        if (target_pack_name != null) {
            licenseManager.setSignatureOverride(target_pack_name);
        }
        licenseManager.setToken(token);
        licenseManager.setLicenseListener(receivedLicenseDataChangedListener);
        updateLicense();
        initialize(context);
    }

    public static void init(Context context, LicenseManager.OnReceivedLicenseDataChangedListener receivedLicenseDataChangedListener) {
        my_context=context;
        settings=new  ASSettings(context);
        licenseManager = new LicenseManager(context);
        if (target_pack_name != null) {
            licenseManager.setSignatureOverride(target_pack_name);
        }
        licenseManager.setLicenseListener(receivedLicenseDataChangedListener);
        updateLicense();
        initialize(context);
    }
    /**
     * Applies the given override unconditionally and ignores target_pack_name.
     */
    public static void init(Context context, String signature_override,String token, LicenseManager.OnReceivedLicenseDataChangedListener receivedLicenseDataChangedListener) {
        my_context = context;
        settings = new ASSettings(context);
        new_validate=true;
        licenseManager = new LicenseManager(context);
        licenseManager.setSignatureOverride(signature_override);
        licenseManager.setToken(token);
        licenseManager.setLicenseListener(receivedLicenseDataChangedListener);
        updateLicense();
        initialize(context);
    }

    public static void setLogger(int logger_type_input) {
        logger_type = logger_type_input;
    }

    public static void updateLicense() {
        if (licenseManager == null) {
            throw new RuntimeException("Please initialize the SDK method---init()");
        } else if (new_validate) {
            licenseManager.refreshLicense();
        } else {
            licenseManager.checkLicense();
        }
    }
    private static void initialize(Context context) {
        String APP_UUID_File = context.getPackageName() + "_APP_UUID.txt";
        String HVO_File = context.getPackageName() + "_HVO.txt";
        String device_id = MediaStoreFiles.readDocument(context, APP_UUID_File);
        // When the document is missing, a same-named file in the app's files directory is migrated
        // into a document, with its lines joined without separators. Without that file, the shared
        // APP_UUID.txt document supplies the id, or failing that a fresh random UUID.
        if (device_id==null) {
            File file = new File(context.getFilesDir(), APP_UUID_File);
            if (file.exists()) {
                try (BufferedReader br = new BufferedReader(new FileReader(file))) {
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }
                    DeviceInfoHelper.device_id = sb.toString();
                    MediaStoreFiles.deleteDocument(context, APP_UUID_File);
                    MediaStoreFiles.saveDocument(context, APP_UUID_File, DeviceInfoHelper.device_id);
                } catch (Exception e) {
                    // migration failure is ignored
                }
            } else {
                device_id = MediaStoreFiles.readDocument(context, "APP_UUID.txt");
                if (device_id == null) {
                    device_id = UUID.randomUUID().toString();
                }
                MediaStoreFiles.deleteDocument(context, APP_UUID_File);
                MediaStoreFiles.saveDocument(context, APP_UUID_File, device_id);
                DeviceInfoHelper.device_id = device_id;
            }
        } else {
            DeviceInfoHelper.device_id = device_id;
        }
        String HVO_setting_Str = MediaStoreFiles.readDocument(context, HVO_File);
        // The values are written again when the document is missing or the adjust-change flag is
        // set. Clearing the flag afterwards keeps the next initialize from rewriting an unchanged
        // document.
        if (HVO_setting_Str == null || settings.getAdjustChange()) {
            MediaStoreFiles.deleteDocument(context, HVO_File);
            float h_3_l = settings.getH3Error();
            float v_3_l = settings.getV3Error();
            float s_l = settings.getShiftError();
            float h_3_p = settings.getH3Error_port();
            float v_3_p = settings.getV3Error_port();
            float s_p = settings.getShiftError_port();
            StringBuilder VHC_File_setting = new StringBuilder();

            // Writes two newline-terminated rows of three comma-separated floats, with the
            // non-port values first. Float.toString turns e.g. 0.5f, 1f and 0f into
            // "0.5,1.0,0.0\n" for the first row.
            VHC_File_setting.append(h_3_l).append(",")
                    .append(v_3_l).append(",")
                    .append(s_l).append("\n")
                    .append(h_3_p).append(",")
                    .append(v_3_p).append(",")
                    .append(s_p).append("\n")
            ;
            MediaStoreFiles.saveDocument(context, HVO_File, VHC_File_setting.toString());
            settings.setAdjustChange(false);
        }
        // The post is attempted on every initialize for as long as the send flag reads false.
        if (!settings.get_send_hvo_flag()) {
            Log.e("Post_tool", "get_send_hvo_flag()==false");
            settings.hvo_post_to_server();
        }
    }

    public enum LicenseStatus {
        Activated, Trial, Expired, LimitReached, Inactivated
    }
}
