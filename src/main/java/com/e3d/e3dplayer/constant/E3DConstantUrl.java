package com.e3d.e3dplayer.constant;

/**
 * Paths of the app backend, relative to its base address (AppE3D.getServerUrl(), set into EasyHttp
 * at start-up). Requests send the login token in the "token" header; the backend answers HTTP 401
 * when it has expired.
 */
public class E3DConstantUrl {
    // account
    public static final String LOGIN_URL = "user/login";
    public static final String LOGIN_LOGINTHIRD_URL = "user/loginThird";
    public static final String LOGINOUT_URL = "user/logout";
    public static final String SENDVCODE_URL = "user/sendVcode";
    public static final String REGISTERDIAPHRAGM_URL = "user/registerDiaphragm";
    public static final String FORGET_URL = "user/forget";
    public static final String NEWPASSWORD_URL = "user/newPassword";
    public static final String VERIFYPASSWORD_URL = "user/verifyPassword";
    public static final String UPDATEPASSWORD_URL = "user/updatePassword";
    public static final String GETUSERINFO_URL = "user/info";
    public static final String BINDPHONEOREMAIL_URL = "user/bindPhoneOrEmail";
    public static final String BINDTHIRDACCOUNT_URL = "user/bindThirdAccount";
    public static final String DESTROYACCOUNT_URL = "user/destroyAccount";
    public static final String DESTROYACCOUNTFORCE_URL = "user/destroyAccountForce";
    // device authorisation and lens film (diaphragm)
    public static final String AUTHDEVICE_INFO_URL = "device/authInfo";
    public static final String APPLYAUTHDEVICE_URL = "device/applyAuth";
    public static final String GETAPPLYAUTHSTATUS_URL = "device/applyAuthStatus";
    public static final String GETPERMITMODEL_URL = "device/permitModels";
    public static final String GETUSERDIAPHRAGM_URL = "diaphragm/list";
    public static final String AUTHDIAPHRAGM_URL = "diaphragm/auth";
    public static final String UPDATE_AUTHDIAPHRAGM_URL = "diaphragm/update";
    public static final String USEDIAPHRAGM_URL = "diaphragm/use";
    // app update
    public static final String CHECKVERSIONUPDATE_URL = "app/checkVersion";
    // samples and cloud 2D-to-3D conversion
    public static final String SAMPLEVIDEO_GETPAGELIST_URL = "sample/pageList";
    public static final String GETCONVERTUPDATEAPI = "convert/create";
    public static final String CONVERT_LIST_URL = "convert/list";
    public static final String CONVERT_DELETEBYID = "convert/deleteById";
    public static final String COUNTPOINTSBYEXPIRED_URL = "convert/countExpired";
    // IM
    public static final String IM_TOKEN_URL = "im/token";
    public static final String IM_SEARCH_URL = "im/searchUser";
}
