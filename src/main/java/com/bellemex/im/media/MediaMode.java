package com.bellemex.im.media;

/** Media kind of a call, meeting or live room; name() goes on the wire as "mode". */
public enum MediaMode {
    NORMAL,
    SMART_LIVE
}
