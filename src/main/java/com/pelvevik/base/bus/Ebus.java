/*
 * Offers static shortcuts that wrap an event code and an optional payload in an EventModel and
 * post it to the default EventBus. The trailing boolean varargs may be left out; only the first
 * value is read, and true makes a sticky post that is kept for subscribers registering later.
 */
package com.pelvevik.base.bus;

import java.io.Serializable;

import org.greenrobot.eventbus.EventBus;

public class Ebus {
    //无参数
    public static void post(int eventCode, boolean... isSticky) {
        if (isSticky.length > 0 && isSticky[0]) {//sticky model
            EventBus.getDefault().postSticky(new EventModel(eventCode));
        } else {
            EventBus.getDefault().post(new EventModel(eventCode));
        }
    }

    //携带int
    public static void post(int eventCode, int data, boolean... isSticky) {
        // The int picks the EventModel(int, int) constructor, so receivers read it with getStatus.
        if (isSticky.length > 0 && isSticky[0]) {//sticky model
            EventBus.getDefault().postSticky(new EventModel(eventCode, data));
        } else {
            EventBus.getDefault().post(new EventModel(eventCode, data));
        }
    }

    /**
     * 自定
     *
     * @param eventCode 消息指令
     * @param data      序列化数据
     * @param type      备用
     * @param isSticky  是否为粘性事件
     */
    public static void post(int eventCode, Serializable data, int type, boolean... isSticky) {
        // data lands in the data field, read with getData.
        if (isSticky.length > 0 && isSticky[0]) {//sticky model
            EventBus.getDefault().postSticky(new EventModel(eventCode, data));
        } else {
            EventBus.getDefault().post(new EventModel(eventCode, data));
        }
    }

    //携带string
    public static void post(int eventCode, String str, boolean... isSticky) {
        // The string lands in the str field, read with getStr.
        if (isSticky.length > 0 && isSticky[0]) {//sticky model
            EventBus.getDefault().postSticky(new EventModel(eventCode, str));
        } else {
            EventBus.getDefault().post(new EventModel(eventCode, str));
        }
    }

}
