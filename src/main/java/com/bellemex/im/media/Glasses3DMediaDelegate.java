/*
 * Adapts MediaDelegate callbacks for a host 3D SDK. The final callbacks log and forward to
 * abstract push, pull, stop and release hooks that a subclass implements, and each pull is tagged
 * with whether the member is the current speaker.
 */
package com.bellemex.im.media;

import android.util.Log;

public abstract class Glasses3DMediaDelegate implements MediaDelegate {
    private static final String TAG = "Glasses3D";
    /**
     * Read at each onPeerStreamReady, so changing it later does not retag pulls already started.
     */
    private String speakerUid;

    public void setSpeaker(String speakerUid) {
        this.speakerUid = speakerUid;
    }

    public String speakerUid() {
        return speakerUid;
    }

    /**
     * Returns false while no speaker is set; a null memberUid throws NullPointerException.
     */
    protected boolean isSpeaker(String memberUid) {
        return memberUid.equals(speakerUid);
    }

    @Override
    public final void onPushUrlReady(String groupId, String pushUrl) {
        Log.i(TAG, "onPushUrlReady -> host 3D SDK push: " + pushUrl);
        startHostPush(groupId, pushUrl);
    }

    @Override
    public final void onPeerStreamReady(String groupId, String memberUid, String pullUrl) {
        boolean speaker = isSpeaker(memberUid);
        Log.i(TAG, "onPeerStreamReady peer=" + memberUid + " speaker=" + speaker + " url=" + pullUrl);
        startHostPull(groupId, memberUid, pullUrl, speaker);
    }

    @Override
    public final void onPeerStreamEnded(String groupId, String memberUid) {
        Log.i(TAG, "onPeerStreamEnded peer=" + memberUid);
        stopHostPull(groupId, memberUid);
    }

    @Override
    public final void onMediaEnded(String groupId, String reason) {
        Log.i(TAG, "onMediaEnded reason=" + reason);
        releaseHostMedia(groupId, reason);
    }

    protected abstract void startHostPush(String groupId, String pushUrl);

    protected abstract void startHostPull(String groupId, String memberUid, String pullUrl, boolean isSpeaker);

    protected abstract void stopHostPull(String groupId, String memberUid);

    protected abstract void releaseHostMedia(String groupId, String reason);
}
