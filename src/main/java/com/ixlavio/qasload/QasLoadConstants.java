/*
 * Holds the storage paths, file names, status and result codes, and server endpoint lists that the
 * loader classes share; the endpoint arrays are built from paramServers once, when the class
 * loads.
 */
package com.ixlavio.qasload;

import android.os.Environment;

public final class QasLoadConstants {

    /**
     * Both directories resolve to the same folder under external storage, and the string ends with
     * a slash.
     */
    public static final String documentDir = Environment.getExternalStorageDirectory() + "/Documents/SSV3dData/";
    public static final String dataDir = Environment.getExternalStorageDirectory() + "/Documents/SSV3dData/";

    public static final String qascFileName = "qasc_3dbase.qasc";
    /**
     * Each landscape name has a portrait counterpart with a _p suffix; CalibParamWriter picks
     * calibParamFileName or calibParamPFileName by orientation.
     */
    public static final String calibParamFileName = "3d_calib_param_for_unity.txt";
    public static final String calibStatusFileName = "3d_calib_param_status.txt";

    public static final String qascPFileName = "qasc_3dbase_p.qasc";
    public static final String calibParamPFileName = "3d_calib_param_for_unity_p.txt";
    public static final String calibStatusPFileName = "3d_calib_param_status_p.txt";

    public static final String deviceSnFileName = "device_sn.txt";

    public static final int LOAD_CODE_1230 = 1230;
    public static final int LOAD_CODE_1231 = 1231;
    public static final int LOAD_CODE_1232 = 1232;

    public static final int QASC_STATUS_0 = 0;
    public static final int QASC_STATUS_1 = 1;
    public static final int QASC_STATUS_2 = 2;
    public static final int QASC_STATUS_3 = 3;
    public static final int QASC_STATUS_4 = 4;
    public static final int QASC_STATUS_5 = 5;
    public static final int QASC_STATUS_6 = 6;
    public static final int QASC_RESULT_1001 = 1001;
    public static final int QASC_RESULT_1002 = 1002;
    public static final int QASC_RESULT_1003 = 1003;
    public static final int QASC_RESULT_1004 = 1004;
    public static final int QASC_RESULT_1005 = 1005;
    public static final int QASC_RESULT_1006 = 1006;
    public static final int PARAM_STATUS_0 = 0;
    public static final int PARAM_STATUS_1 = 1;
    public static final int PARAM_STATUS_2 = 2;
    public static final int PARAM_STATUS_4 = 4;
    public static final int PARAM_STATUS_5 = 5;
    public static final int PARAM_RESULT_1001 = 1001;
    public static final int PARAM_RESULT_1002 = 1002;
    public static final int PARAM_RESULT_1003 = 1003;
    public static final int PARAM_RESULT_1005 = 1005;
    /**
     * PARAM_RESULT_1005 and PARAM_RESULT_1005_ALT are both 1005, so code cannot tell them apart,
     * and they cannot both be case labels in one switch.
     */
    public static final int PARAM_RESULT_1005_ALT = 1005;

    /**
     * The four parameter servers: a setting (system property "qasload.paramServers", comma
     * separated base addresses), this machine by default.
     */
    public static String[] paramServers = System.getProperty("qasload.paramServers",
            "http://127.0.0.1:18096,http://127.0.0.1:18096,http://127.0.0.1:18096,http://127.0.0.1:18096").split(",");

    /**
     * Appends path to each base entry in order, so entry i of every URL array comes from
     * paramServers[i]. split does not trim, so a space after a comma stays in the address.
     * paramServers is declared above the arrays that call this method, which keeps it set before
     * they are built.
     */
    private static String[] serverUrls(String path) {
        String[] urls = new String[paramServers.length];
        for (int i = 0; i < urls.length; i++) {
            urls[i] = paramServers[i] + path;
        }
        return urls;
    }

    /**
     * Reassigning paramServers after the class has loaded leaves these arrays unchanged, since
     * each one is computed only once.
     */
    public static String[] qascByModelUrls= serverUrls("/publicApi/qasc/getQascByModel");

    public static String[] qascTestUrls = serverUrls("/publicApi/qasc/test");

    public static String[] paramByDeviceSnUrls =serverUrls("/publicApi/param/getParamByDeviceSn");

    public static String[] paramTestUrls =  serverUrls("/publicApi/param/test");

    public static String[] sdkUpdateParamUrls = serverUrls("/publicApi/param/sdkUpdateParam");
}
