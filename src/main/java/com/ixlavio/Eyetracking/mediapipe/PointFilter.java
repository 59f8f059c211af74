package com.ixlavio.Eyetracking.mediapipe;

/**
 * A simple low-pass filter for 2D point smoothing using exponential moving average.
 * This helps reduce jitter and noise in point tracking by smoothing position updates.
 */
public final class PointFilter {
    /** The smoothing factor (0.0 to 1.0). Lower values result in more smoothing. */
    private float alpha;
    /** Whether the filter has been initialized with a first point. */
    private boolean initialized = false;
    /** The current filtered X coordinate. */
    private float filteredX;
    /** The current filtered Y coordinate. */
    private float filteredY;
    
    /**
     * Creates a new PointFilter with the specified smoothing factor.
     * 
     * @param alpha Smoothing factor between 0.0 and 1.0. Lower values create more smoothing.
     */
    public PointFilter(float alpha) {
        // The alpha is not range-checked. At 1 the output follows the input exactly, and at 0 it
        // freezes on the first point.
        this.alpha = alpha;
    }
    
    /**
     * Updates the filter with a new point using the default alpha value.
     * 
     * @param x The new X coordinate
     * @param y The new Y coordinate
     */
    public void update(float x, float y) {
        updateWithAlpha(x, y, alpha);
    }
    
    /**
     * Updates the filter with a new point using a specified alpha value.
     * For the first point, initializes the filter without smoothing.
     * 
     * @param x The new X coordinate
     * @param y The new Y coordinate
     * @param customAlpha Smoothing factor between 0.0 and 1.0
     */
    public void updateWithAlpha(float x, float y, float customAlpha) {
        // The first point is adopted as is, so the output does not lag on start. After that each
        // step moves a fraction alpha toward the input: with alpha 0.1, filtered 100 and input
        // 110, the result is 101.
        if (!initialized) {
            // First point - initialize without smoothing
            filteredX = x;
            filteredY = y;
            initialized = true;
        } else {
            // Apply exponential moving average smoothing
            filteredX = customAlpha * x + (1 - customAlpha) * filteredX;
            filteredY = customAlpha * y + (1 - customAlpha) * filteredY;
        }
    }

    /**
     * Returns the current filtered X coordinate of a filter.
     * 
     * @param filter The filter to read
     * @return The filtered X coordinate
     */
    public static float getFilteredX(PointFilter filter) {
        // Reading before any update returns 0, because the float fields default to 0.
        return filter.filteredX;
    }
    
    /**
     * Returns the current filtered Y coordinate of a filter.
     * 
     * @param filter The filter to read
     * @return The filtered Y coordinate
     */
    public static float getFilteredY(PointFilter filter) {
        return filter.filteredY;
    }
    
    /**
     * Returns whether a filter has been initialized with a first point.
     * 
     * @param filter The filter to read
     * @return true if the filter has been initialized, false otherwise
     */
    public static boolean isInitialized(PointFilter filter) {
        return filter.initialized;
    }
}
