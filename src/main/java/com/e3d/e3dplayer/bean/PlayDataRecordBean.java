package com.e3d.e3dplayer.bean;

/**
 * One play record kept as JSON under SP "PlayDataRecords": format (SBS, 2to3, webPlay), type,
 * the left=right parameter names, the play duration in ms and the end time.
 */
public class PlayDataRecordBean {
    private String format;
    private String type;
    private String param;
    private long duration;
    private String time;

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getParam() {
        return param;
    }

    public void setParam(String param) {
        this.param = param;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
