package com.e3d.e3dplayer.bean;

/**
 * Answer of the conversion upload address: code 1 = uploaded.
 */
public class E3DUpdateApiBean {
    private int code;
    private String msg;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
