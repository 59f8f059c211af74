/*
 * Holds one friend, whose displayName prefers a non-empty remark, then nickname, then an empty
 * string.
 */
package com.bellemex.im.model;

/** 好友 */
public class Friend {
    public String uid, nickname, remark, avatar;
    public boolean online;

    public String displayName() {
        return remark != null && !remark.isEmpty() ? remark : (nickname != null ? nickname : "");
    }
}
