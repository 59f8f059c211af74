package com.e3d.e3dplayer.http.model;

/**
 * The app backend's answer: code 0 is success, msg the message to show otherwise, data the payload.
 */
public class HttpData<T> {
    private int code;
    private String msg;
    private T data;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public T getData() {
        return data;
    }
}
