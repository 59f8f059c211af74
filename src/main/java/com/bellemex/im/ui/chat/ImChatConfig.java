/*
 * Holds immutable chat-screen settings, assembled through the Builder that peer() or group()
 * returns and carried in an Intent as a Parcelable. The Builder keeps the values until build()
 * copies them into the final fields. writeToParcel and the Parcel constructor move the same seven
 * fields in the same order.
 */
package com.bellemex.im.ui.chat;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 聊天界面配置。
 * <p>
 * 通过内置 Builder 配置，也可序列化进 Intent extra。
 * groupId 非 null 时为群聊，否则为与 peerUid 的单聊。
 */
public final class ImChatConfig implements Parcelable {

    /** 单聊对端 uid。 */
    public final String peerUid;
    /** 群 id；为 null 表示单聊。 */
    public final String groupId;
    public final String title;
    public final boolean showAvatar;
    public final boolean showSenderName;
    public final String inputHint;
    public final String emptyText;

    private ImChatConfig(Builder b) {
        this.peerUid = b.peerUid;
        this.groupId = b.groupId;
        this.title = b.title;
        this.showAvatar = b.showAvatar;
        this.showSenderName = b.showSenderName;
        this.inputHint = b.inputHint;
        this.emptyText = b.emptyText;
    }

    /**
     * Only groupId decides, so a config with both groupId and peerUid set counts as a group chat.
     */
    public boolean isGroup() {
        return groupId != null;
    }

    /** 单聊配置入口。 */
    public static Builder peer(String peerUid) {
        return new Builder().setPeer(peerUid);
    }

    /** 群聊配置入口。 */
    public static Builder group(String groupId) {
        return new Builder().setGroup(groupId);
    }

    public static final class Builder {
        private String peerUid;
        private String groupId;
        private String title;
        /**
         * Avatars and sender names are shown unless turned off; every other field stays null when
         * not set.
         */
        private boolean showAvatar = true;
        private boolean showSenderName = true;
        private String inputHint;
        private String emptyText;

        /**
         * Setting a peer does not clear a groupId set earlier, so group("g").setPeer("u") still
         * builds a group config.
         */
        public Builder setPeer(String peerUid) {
            this.peerUid = peerUid;
            return this;
        }

        public Builder setGroup(String groupId) {
            this.groupId = groupId;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder showAvatar(boolean v) {
            this.showAvatar = v;
            return this;
        }

        public Builder showSenderName(boolean v) {
            this.showSenderName = v;
            return this;
        }

        public Builder inputHint(String hint) {
            this.inputHint = hint;
            return this;
        }

        public Builder emptyText(String text) {
            this.emptyText = text;
            return this;
        }

        public ImChatConfig build() {
            return new ImChatConfig(this);
        }
    }

    // ---- Parcelable ----

    protected ImChatConfig(Parcel in) {
        // Reads must follow the exact order of writeToParcel; swapping two string reads would
        // silently put, for example, the title into groupId.
        peerUid = in.readString();
        groupId = in.readString();
        title = in.readString();
        // Booleans travel as one byte, 1 for true and 0 for false, and any nonzero byte reads back
        // as true.
        showAvatar = in.readByte() != 0;
        showSenderName = in.readByte() != 0;
        inputHint = in.readString();
        emptyText = in.readString();
    }

    public static final Creator<ImChatConfig> CREATOR = new Creator<ImChatConfig>() {
        @Override
        public ImChatConfig createFromParcel(Parcel in) {
            return new ImChatConfig(in);
        }

        @Override
        public ImChatConfig[] newArray(int size) {
            return new ImChatConfig[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no special contents to report.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(peerUid);
        dest.writeString(groupId);
        dest.writeString(title);
        dest.writeByte((byte) (showAvatar ? 1 : 0));
        dest.writeByte((byte) (showSenderName ? 1 : 0));
        dest.writeString(inputHint);
        dest.writeString(emptyText);
    }
}
