/*
 * Process-wide record of the conversation and call peer now in front, written by setters and read
 * through two matching checks. The fields are volatile, so a value set on one thread is seen on
 * others, but a set followed by a check is not one atomic step.
 */
package com.bellemex.im.core;

import androidx.annotation.Nullable;

/** 当前前台会话/通话上下文。 */
public final class ImActiveContext {
    private static volatile String activeConversation;
    private static volatile String activeCallPeer;

    private ImActiveContext() {}

    public static void setActiveConversation(@Nullable String cid) { activeConversation = cid; }
    @Nullable public static String getActiveConversation() { return activeConversation; }
    public static void setActiveCallPeer(@Nullable String peerUid) { activeCallPeer = peerUid; }
    @Nullable public static String getActiveCallPeer() { return activeCallPeer; }

    /**
     * A null cid is never a match, even when no conversation is active.
     */
    public static boolean isViewingConversation(@Nullable String cid) {
        return cid != null && cid.equals(activeConversation);
    }

    /**
     * A null peer is never a match, even when no call is active.
     */
    public static boolean isInCallWith(@Nullable String peerUid) {
        return peerUid != null && peerUid.equals(activeCallPeer);
    }
}
