/*
 * Holds an event code plus whichever payload its constructor set: a generic value, a list, a
 * string, a flag or an int status. Fields a constructor does not set keep null, 0 or false, so
 * receivers choose the getter from the event code.
 */
package com.pelvevik.base.bus;

import java.util.List;

public class EventModel<T> {
    private T data;
    private int eventCode;
    private String str;
    private boolean booleanSign;
    private int status;
    private List<T> dataList;

    public EventModel(int eventCode, List<T> dataList) {
        this.eventCode = eventCode;
        this.dataList = dataList;
    }

    /**
     * With a raw EventModel, an int second argument picks this constructor over the T one and is
     * stored as status.
     */
    public EventModel(int eventCode, int status) {
        this.eventCode = eventCode;
        this.status = status;
    }

    public EventModel(int eventCode, T data) {
        this.eventCode = eventCode;
        this.data = data;
    }

    public EventModel(int eventCode, T data, int status) {
        this.eventCode = eventCode;
        this.data = data;
        this.status = status;
    }

    public EventModel(int eventCode, String str) {
        this.eventCode = eventCode;
        this.str = str;
    }

    public EventModel(int eventCode, T data, String str) {
        this.eventCode = eventCode;
        this.str = str;
        this.data = data;
    }

    public EventModel(int eventCode, boolean booleanSign) {
        this.eventCode = eventCode;
        this.booleanSign = booleanSign;
    }

    public EventModel(int eventCode) {
        this.eventCode = eventCode;
    }


    public String getStr() {
        return str;
    }

    public T getData() {
        return data;
    }

    public List<T> getDataList() {
        return dataList;
    }

    public int getEventCode() {
        return eventCode;
    }

    public boolean isBooleanSign() {
        return booleanSign;
    }

    public int getStatus() {
        return status;
    }
}
