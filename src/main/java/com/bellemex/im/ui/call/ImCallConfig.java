/*
 * Carries the settings for starting a call: the peer uid, an optional display name, the direction,
 * the peer's session id for incoming calls and an audio-only flag. Instances come only from
 * Builder, and the static entry points preset the direction and ids. The class also writes itself
 * to and reads itself from an Android Parcel with the same field order.
 */
package com.bellemex.im.ui.call;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 通话启动配置。
 *
 * <p>主动 → {@link Direction#OUTGOING}，{@code peerUid} 为被叫，{@code incomingSid} 为 null；
 * 被动 → {@link Direction#INCOMING}，{@code peerUid} 为主叫，{@code incomingSid} 为对端的
 * 会话 id。用 Builder 构造；实现 {@link android.os.Parcelable}。</p>
 */
public final class ImCallConfig implements Parcelable {

    /**
     * Constants travel through the parcel by name, so the names writeToParcel writes must match
     * what valueOf reads back.
     */
    public enum Direction {OUTGOING, INCOMING}

    /** 对端 uid（主动为被叫、被动为主叫）。 */
    public final String peerUid;
    /** 对端昵称（可空，仅展示）。 */
    public final String peerName;
    public final Direction direction;
    /** 被动入局时为对端会话 id，主动为 null。 */
    public final String incomingSid;
    /** 仅语音；默认 false。 */
    public final boolean audioOnly;

    /**
     * Copies builder fields as they are with no checks, so peerUid, peerName and incomingSid may
     * be null.
     */
    private ImCallConfig(Builder b) {
        peerUid = b.peerUid;
        peerName = b.peerName;
        direction = b.direction;
        incomingSid = b.incomingSid;
        audioOnly = b.audioOnly;
    }

    public boolean isIncoming() {
        return direction == Direction.INCOMING;
    }

    /** 构造快捷方式。 */
    public static Builder outgoing(String calleeUid) {
        // Direction stays at the builder default OUTGOING, and incomingSid stays null.
        return new Builder().peer(calleeUid);
    }

    /** 空白 Builder，方向默认为主动。 */
    public static Builder dial() {
        return new Builder();
    }

    public static Builder incoming(String incomingSid, String callerUid) {
        // For example, incoming("s1", "u2") yields direction INCOMING, incomingSid "s1" and
        // peerUid "u2".
        return new Builder().direction(Direction.INCOMING).incomingSid(incomingSid).peer(callerUid);
    }

    public static final class Builder {
        private String peerUid;
        private String peerName;
        /**
         * OUTGOING by default so dial() and outgoing() need not set it.
         */
        private Direction direction = Direction.OUTGOING;
        private String incomingSid;
        private boolean audioOnly;

        public Builder peer(String peerUid) {
            this.peerUid = peerUid;
            return this;
        }

        public Builder peerName(String peerName) {
            this.peerName = peerName;
            return this;
        }

        /**
         * Must be non-null, because writeToParcel calls direction.name().
         */
        public Builder direction(Direction direction) {
            this.direction = direction;
            return this;
        }

        public Builder incomingSid(String incomingSid) {
            this.incomingSid = incomingSid;
            return this;
        }

        public Builder audioOnly(boolean audioOnly) {
            this.audioOnly = audioOnly;
            return this;
        }

        public ImCallConfig build() {
            return new ImCallConfig(this);
        }
    }

    // ===== Parcelable =====

    protected ImCallConfig(Parcel in) {
        // Reads must follow exactly the order writeToParcel writes: peerUid, peerName, direction,
        // incomingSid, then audioOnly.
        peerUid = in.readString();
        peerName = in.readString();
        direction = Direction.valueOf(in.readString());
        incomingSid = in.readString();
        // The flag is stored as one byte, 1 for true and 0 for false.
        audioOnly = in.readByte() != 0;
    }

    /**
     * Android uses this creator to rebuild instances through the Parcel constructor.
     */
    public static final Creator<ImCallConfig> CREATOR = new Creator<ImCallConfig>() {
        @Override
        public ImCallConfig createFromParcel(Parcel in) {
            return new ImCallConfig(in);
        }

        @Override
        public ImCallConfig[] newArray(int size) {
            return new ImCallConfig[size];
        }
    };

    @Override
    public int describeContents() {
        // Returns 0 because the parcel holds only strings and a byte, with no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(peerUid);
        dest.writeString(peerName);
        dest.writeString(direction.name());
        dest.writeString(incomingSid);
        dest.writeByte((byte) (audioOnly ? 1 : 0));
    }
}
