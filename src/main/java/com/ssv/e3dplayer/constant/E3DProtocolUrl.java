/*
 * Builds one agreement page URL and one privacy page URL for each of five language codes, all
 * under a common protocol folder of the server URL.
 */
package com.ssv.e3dplayer.constant;

import com.e3d.e3dplayer.AppE3D;

/**
 * User agreement and privacy policy pages per language, served by the app backend.
 */
public class E3DProtocolUrl {
    /**
     * This is computed once, when the class is first used, so a server URL changed afterwards does
     * not reach these constants.
     */
    private static final String BASE = AppE3D.getServerUrl() + "protocol/";

    public static final String ZH_AGREEMENT_URL = BASE + "agreement_zh.html";
    public static final String EN_AGREEMENT_URL = BASE + "agreement_en.html";
    public static final String TC_AGREEMENT_URL = BASE + "agreement_tc.html";
    public static final String KR_AGREEMENT_URL = BASE + "agreement_kr.html";
    public static final String JA_AGREEMENT_URL = BASE + "agreement_ja.html";

    public static final String ZH_PRIVACY_URL = BASE + "privacy_zh.html";
    public static final String EN_PRIVACY_URL = BASE + "privacy_en.html";
    public static final String TC_PRIVACY_URL = BASE + "privacy_tc.html";
    public static final String KR_PRIVACY_URL = BASE + "privacy_kr.html";
    public static final String JA_PRIVACY_URL = BASE + "privacy_ja.html";
}
