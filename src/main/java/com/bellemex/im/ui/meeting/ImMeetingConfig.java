/*
 * Carries the parameters for entering a meeting: either creating one, or joining one by code or by
 * meeting id. It can travel through an Android Parcel. Callers start from one of the static
 * factories, which return a preset Builder, set the title or other fields on it, then call build.
 * The resulting object's fields are final. Parceling writes the action as its constant name
 * followed by the three strings, and the Parcel constructor reads them back in the same order.
 */
package com.bellemex.im.ui.meeting;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 会议入口配置，仅作为入口参数载体。
 */
public final class ImMeetingConfig implements Parcelable {

    public static final Creator<ImMeetingConfig> CREATOR = new Creator<ImMeetingConfig>() {
        @Override public ImMeetingConfig createFromParcel(Parcel in) { return new ImMeetingConfig(in); }
        @Override public ImMeetingConfig[] newArray(int size) { return new ImMeetingConfig[size]; }
    };

    /** 会议动作：建会或加会。 */
    public enum Action { CREATE, JOIN }

    public final Action action;
    public final String title;
    /** 加会场景下为会议号；未设置时为空串。 */
    public final String code;
    /** 按会议 id 加会（如会议邀请通知）；非空时优先于会议号。 */
    public final String meetingId;

    /**
     * Copies the builder's current values, so changing the builder afterwards does not affect this
     * object.
     */
    private ImMeetingConfig(Builder b) {
        this.action = b.action;
        this.title = b.title;
        this.code = b.code;
        this.meetingId = b.meetingId;
    }

    public boolean isCreate() {
        return action == Action.CREATE;
    }

    // ---- 工厂方法 ----

    public static Builder create() {
        return new Builder().action(Action.CREATE);
    }

    /**
     * A null code leaves code at its empty-string default, because the builder setter ignores
     * null.
     */
    public static Builder join(String code) {
        return new Builder().action(Action.JOIN).code(code);
    }

    /** 按会议 id 加会，如从会议邀请通知进入。 */
    public static Builder joinById(String meetingId) {
        return new Builder().action(Action.JOIN).meetingId(meetingId);
    }

    // ---- Parcelable ----

    protected ImMeetingConfig(Parcel in) {
        // Read order must match writeToParcel: action name, then title, code and meeting id.
        // valueOf throws if the stored name matches no constant.
        this.action = Action.valueOf(in.readString());
        this.title = in.readString();
        this.code = in.readString();
        this.meetingId = in.readString();
    }

    @Override public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(action.name());
        dest.writeString(title);
        dest.writeString(code);
        dest.writeString(meetingId);
    }

    @Override public int describeContents() { return 0; }

    // ---- Builder ----

    public static final class Builder {
        /**
         * Null arguments to the string setters are ignored, so a config built here never holds
         * null in title, code or meetingId.
         */
        private Action action = Action.CREATE;
        private String title = "";
        private String code = "";
        private String meetingId = "";

        public Builder action(Action action) {
            this.action = action;
            return this;
        }

        public Builder title(String title) {
            if (title != null) this.title = title;
            return this;
        }

        public Builder code(String code) {
            if (code != null) this.code = code;
            return this;
        }

        public Builder meetingId(String meetingId) {
            if (meetingId != null) this.meetingId = meetingId;
            return this;
        }

        /**
         * Fields not set on the builder keep their defaults: action CREATE, title "", code "",
         * meetingId "".
         */
        public ImMeetingConfig build() {
            return new ImMeetingConfig(this);
        }
    }
}
