/*
 * Pairs a WKMsg with an int redDot value, storing both as given.
 */
package com.bellemex.im.wukong.message;

import com.bellemex.im.wukong.entity.WKMsg;

class SavedMsg {
    public WKMsg wkMsg;
    public int redDot;

    public SavedMsg(WKMsg wkMsg, int redDot) {
        this.redDot = redDot;
        this.wkMsg = wkMsg;
    }
}
