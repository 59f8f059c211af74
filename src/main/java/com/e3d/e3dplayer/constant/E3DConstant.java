package com.e3d.e3dplayer.constant;

import com.e3d.e3dplayer.params.ParamConstant;

/**
 * Storage folders of the app and the Google sign-in client id.
 */
public class E3DConstant {
    // external storage root; E3DParamsManage tests calibration paths against ParamConstant's
    public static final String BASE_PATH = ParamConstant.BASE_PATH;
    public static final String APK_PATH = BASE_PATH + "/E3DPlayer/apk/";
    public static final String LOG_PATH = BASE_PATH + "/E3DPlayer/log/";
    public static final String SAMPLE_FILE_PATH = BASE_PATH + "/E3DPlayer/sample/";
    public static final String CONVERT_FILE_PATH = BASE_PATH + "/E3DPlayer/convert/";

    // WeChat open-platform app id (login, binding and the WXEntryActivity callback; set for a real build)
    public static final String WX_APP_ID = "YOUR_WX_APP_ID";

    // OAuth client id of the Google sign-in project (set for a real build)
    public static final String google_clent_id = "YOUR_GOOGLE_CLIENT_ID";

    // password of the advanced settings (six taps in the calibration dialog)
    public static final String devicePassword = "e3d2468";

    // password of the test mode (advanced settings)
    public static final String testPassword = "e3d1357";
}
