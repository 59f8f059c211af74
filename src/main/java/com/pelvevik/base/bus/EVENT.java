package com.pelvevik.base.bus;

public class EVENT {

    /**
     * Codes matched against EventModel.getEventCode; each must be unique.
     */
    public static final int ADD_VIDEO = 1000;   //添加一条视频指令
    public static final int MAIN_FRAGMENT = 2000;   //main fragment设置 数据量指令

}
