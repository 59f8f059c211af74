/*
 * Immutable, Parcelable description of a group call screen in one of two modes. CREATE carries a
 * group id, name and initial invitees; INCOMING carries a meeting id, group name and caller name.
 * Instances come only from the two factories or from a Parcel. The private constructor turns each
 * null string into "" and a null invitee list into an empty one, so readers need no null checks.
 * writeToParcel and the Parcel constructor must keep the same field order.
 */
package com.bellemex.im.ui.groupcall;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * 群通话页配置。
 *
 * <ul>
 * <li>{@link #create}:发起群呼(传群/可选被叫)。</li>
 * <li>{@link #incoming}:接听(传 meetingId)。</li>
 * </ul>
 */
public final class ImGroupCallConfig implements Parcelable {

    public enum Action { CREATE, INCOMING }

    public final Action action;
    public final String groupId;
    public final String groupName;
    /** 初始被叫用户 id。 */
    public final List<String> invitees;
    public final String meetingId;
    public final String fromName;
    public final boolean video;

    private ImGroupCallConfig(Action action, String groupId, String groupName, List<String> invitees,
                          String meetingId, String fromName, boolean video) {
        this.action = action;
        this.groupId = groupId == null ? "" : groupId;
        this.groupName = groupName == null ? "" : groupName;
        // A non-null list is kept as passed, not copied, so later changes by the caller show
        // through.
        this.invitees = invitees == null ? new ArrayList<>() : invitees;
        this.meetingId = meetingId == null ? "" : meetingId;
        this.fromName = fromName == null ? "" : fromName;
        this.video = video;
    }

    public boolean isCreate() { return action == Action.CREATE; }

    public static ImGroupCallConfig create(String groupId, String groupName, List<String> invitees, boolean video) {
        // meetingId and fromName become empty strings when a call is being started.
        return new ImGroupCallConfig(Action.CREATE, groupId, groupName, invitees, null, null, video);
    }

    public static ImGroupCallConfig incoming(String meetingId, String groupName, String fromName, boolean video) {
        // groupId and invitees are left empty for an incoming call.
        return new ImGroupCallConfig(Action.INCOMING, null, groupName, null, meetingId, fromName, video);
    }

    protected ImGroupCallConfig(Parcel in) {
        // Reads fields in exactly the order writeToParcel writes them. The action travels as its
        // enum name, so valueOf throws if that name does not match a constant.
        action = Action.valueOf(in.readString());
        groupId = in.readString();
        groupName = in.readString();
        invitees = in.createStringArrayList();
        meetingId = in.readString();
        fromName = in.readString();
        // The boolean is packed as one byte: 1 for true, 0 for false.
        video = in.readByte() != 0;
    }

    @Override public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(action.name());
        dest.writeString(groupId);
        dest.writeString(groupName);
        dest.writeStringList(invitees);
        dest.writeString(meetingId);
        dest.writeString(fromName);
        dest.writeByte((byte) (video ? 1 : 0));
    }

    @Override public int describeContents() { return 0; }

    public static final Creator<ImGroupCallConfig> CREATOR = new Creator<ImGroupCallConfig>() {
        @Override public ImGroupCallConfig createFromParcel(Parcel in) { return new ImGroupCallConfig(in); }
        @Override public ImGroupCallConfig[] newArray(int size) { return new ImGroupCallConfig[size]; }
    };
}
