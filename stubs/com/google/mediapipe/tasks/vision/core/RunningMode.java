// Stand-in for MediaPipe's vision running mode (com.google.mediapipe:tasks-vision, not served here).
package com.google.mediapipe.tasks.vision.core;

public enum RunningMode {
    IMAGE,
    VIDEO,
    LIVE_STREAM
}
