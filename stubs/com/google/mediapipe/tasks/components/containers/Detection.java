// Stand-in for MediaPipe's detection container (com.google.mediapipe:tasks-vision, not served here).
package com.google.mediapipe.tasks.components.containers;

import android.graphics.RectF;

import java.util.List;

/** One detected object: its box in pixels and its categories. */
public class Detection {
    private final List<Category> categories;
    private final RectF boundingBox;

    public Detection(List<Category> categories, RectF boundingBox) {
        this.categories = categories;
        this.boundingBox = boundingBox;
    }

    public List<Category> categories() { return categories; }

    public RectF boundingBox() { return boundingBox; }
}
