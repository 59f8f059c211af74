// Stand-in for MediaPipe's inference delegate choice (com.google.mediapipe:tasks-vision, not served here).
package com.google.mediapipe.tasks.core;

public enum Delegate {
    CPU,
    GPU
}
