// Stand-in for MediaPipe's category container (com.google.mediapipe:tasks-vision, not served here).
package com.google.mediapipe.tasks.components.containers;

/** A classification label with its score. */
public class Category {
    private final float score;
    private final String categoryName;

    public Category(float score, String categoryName) {
        this.score = score;
        this.categoryName = categoryName;
    }

    public float score() { return score; }

    public String categoryName() { return categoryName; }
}
