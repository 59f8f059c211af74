/*
 * Immutable launch settings for a live session, assembled through a Builder and passed between
 * Android components as a Parcelable. host() and viewer(roomId) seed the builder's role, and the
 * builder setters normalise input before build() copies every field into the final fields.
 * writeToParcel and the Parcel constructor must write and read the same fields in the same order,
 * because the Parcel stores values only by position, not by name.
 */
package com.bellemex.im.ui.live;

import android.os.Parcel;
import android.os.Parcelable;

/** 直播启动配置。 */
public final class ImLiveConfig implements Parcelable {
    public enum Role { HOST, VIEWER }

    public static final String SOURCE_2D = "2d";
    public static final String SOURCE_SBS = "sbs";

    public final Role role;
    public final String title;
    public final String roomId;
    public final String visibility;
    public final String videoUri;
    public final boolean microphoneEnabled;
    public final String sourceFormat;
    public final long digitalHumanPresetId;
    public final boolean defaultNetworkHints;
    public final boolean defaultEndedOverlay;

    private ImLiveConfig(Builder builder) {
        role = builder.role;
        title = builder.title;
        roomId = builder.roomId;
        visibility = builder.visibility;
        videoUri = builder.videoUri;
        microphoneEnabled = builder.microphoneEnabled;
        sourceFormat = builder.sourceFormat;
        digitalHumanPresetId = builder.digitalHumanPresetId;
        defaultNetworkHints = builder.defaultNetworkHints;
        defaultEndedOverlay = builder.defaultEndedOverlay;
    }

    public boolean isHost() { return role == Role.HOST; }
    /**
     * A video loop needs both the host role and a non-empty videoUri, so a viewer config with a
     * videoUri still returns false.
     */
    public boolean isVideoLoop() { return isHost() && videoUri != null && !videoUri.isEmpty(); }
    public boolean isSbsSource() { return SOURCE_SBS.equals(sourceFormat); }

    public static Builder host() { return new Builder().role(Role.HOST); }
    /**
     * Only role and roomId are set here; roomId is not checked, so null passes through.
     */
    public static Builder viewer(String roomId) { return new Builder().role(Role.VIEWER).roomId(roomId); }

    /**
     * Fields left unset keep the defaults below; the microphone is off and the preset id is 0
     * through Java's zero defaults.
     */
    public static final class Builder {
        private Role role = Role.HOST;
        private String title = "我的直播";
        private String roomId;
        private String visibility = "friends";
        private String videoUri;
        private boolean microphoneEnabled;
        private String sourceFormat = SOURCE_2D;
        private long digitalHumanPresetId;
        private boolean defaultNetworkHints = true;
        private boolean defaultEndedOverlay = true;

        public Builder role(Role role) { this.role = role; return this; }
        /**
         * A null title is ignored, so the earlier value, initially the default title, stays.
         */
        public Builder title(String title) { if (title != null) this.title = title; return this; }
        public Builder roomId(String roomId) { this.roomId = roomId; return this; }
        public Builder visibility(String visibility) { if (visibility != null) this.visibility = visibility; return this; }
        public Builder loopingVideo(String videoUri) { this.videoUri = videoUri; return this; }
        public Builder microphoneEnabled(boolean enabled) { this.microphoneEnabled = enabled; return this; }
        public Builder sourceFormat(String sourceFormat) {
            // Only "sbs" in any letter case, e.g. "SBS", maps to SOURCE_SBS; null, "3d" or
            // anything else falls back to SOURCE_2D.
            this.sourceFormat = SOURCE_SBS.equalsIgnoreCase(sourceFormat) ? SOURCE_SBS : SOURCE_2D;
            return this;
        }
        public Builder digitalHumanPreset(long presetId) {
            // Negative ids clamp to 0, e.g. -5 becomes 0, which is the same as the unset value.
            this.digitalHumanPresetId = Math.max(0L, presetId);
            return this;
        }
        public Builder defaultNetworkHints(boolean enabled) { this.defaultNetworkHints = enabled; return this; }
        public Builder defaultEndedOverlay(boolean enabled) { this.defaultEndedOverlay = enabled; return this; }

        /**
         * Values are copied into final fields, so changing or reusing the builder afterwards does
         * not alter configs already built.
         */
        public ImLiveConfig build() { return new ImLiveConfig(this); }
    }

    protected ImLiveConfig(Parcel in) {
        // Role.valueOf throws if the string is not a Role constant name.
        role = Role.valueOf(in.readString());
        title = in.readString();
        roomId = in.readString();
        visibility = in.readString();
        videoUri = in.readString();
        microphoneEnabled = in.readByte() != 0;
        // The format is normalised again on read: any value other than exactly "sbs" becomes
        // SOURCE_2D.
        sourceFormat = SOURCE_SBS.equals(in.readString()) ? SOURCE_SBS : SOURCE_2D;
        digitalHumanPresetId = in.readLong();
        defaultNetworkHints = in.readByte() != 0;
        defaultEndedOverlay = in.readByte() != 0;
    }

    @Override public int describeContents() { return 0; }
    @Override public void writeToParcel(Parcel dest, int flags) {
        // role.name() needs a non-null role, so a config built after role(null) throws here.
        dest.writeString(role.name());
        dest.writeString(title);
        dest.writeString(roomId);
        dest.writeString(visibility);
        dest.writeString(videoUri);
        // Booleans travel as one byte each, 1 for true and 0 for false, matching the != 0 checks
        // on read.
        dest.writeByte((byte) (microphoneEnabled ? 1 : 0));
        dest.writeString(sourceFormat);
        dest.writeLong(digitalHumanPresetId);
        dest.writeByte((byte) (defaultNetworkHints ? 1 : 0));
        dest.writeByte((byte) (defaultEndedOverlay ? 1 : 0));
    }

    public static final Creator<ImLiveConfig> CREATOR = new Creator<ImLiveConfig>() {
        @Override public ImLiveConfig createFromParcel(Parcel in) { return new ImLiveConfig(in); }
        @Override public ImLiveConfig[] newArray(int size) { return new ImLiveConfig[size]; }
    };
}
