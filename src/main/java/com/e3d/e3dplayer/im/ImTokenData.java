/*
 * Read-only holder with no setters or constructor, so the three fields can only be assigned by
 * reflection; until then every getter returns null.
 */
package com.e3d.e3dplayer.im;

/**
 * 宿主服务 im/token 的返回：IM token、IM uid 与长连接地址。
 */
public class ImTokenData {
    private String imToken;
    private String uid;
    private String wsUrl;

    public String getImToken() {
        return imToken;
    }

    public String getUid() {
        return uid;
    }

    public String getWsUrl() {
        return wsUrl;
    }
}
