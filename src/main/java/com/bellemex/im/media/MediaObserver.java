package com.bellemex.im.media;

/** Receives the state of one media stream (publishing one's own, or playing one peer). */
public interface MediaObserver {
    void onStateChanged(MediaState state);
}
