package com.bellemex.im.rest;

/** Unified envelope: {@code {"code":0,"message":…,"data":…}} (0 = success). */
public class ApiResp<T> {
    public int code;
    public String message;
    public T data;

    /**
     * Only code decides success; message and data are not looked at.
     */
    public boolean ok() { return code == 0; }
}
