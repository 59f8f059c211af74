package com.e3d.e3dplayer.appto3d.overlay;

/**
 * Pure geometry helper kept separate from Android framework types.
 * <p>
 * Computes the overlay window rectangle between the top and bottom insets and
 * the surface placement inside that window.
 * </p>
 */
final class OverlayGeometry {

    final int windowWidth;
    final int windowHeight;
    final int windowTop;
    final int surfaceHeight;
    final int surfaceTop;

    private OverlayGeometry(
            int windowWidth,
            int windowHeight,
            int windowTop,
            int surfaceHeight,
            int surfaceTop
    ) {
        this.windowWidth = windowWidth;
        this.windowHeight = windowHeight;
        this.windowTop = windowTop;
        this.surfaceHeight = surfaceHeight;
        this.surfaceTop = surfaceTop;
    }

    static OverlayGeometry calculate(
            int screenWidth,
            int screenHeight,
            int topInset,
            int bottomInset,
            int sourceWidth,
            int sourceHeight
    ) {
        // Zero or negative screen sizes become 1, so the window is never empty.
        int safeScreenWidth = Math.max(1, screenWidth);
        int safeScreenHeight = Math.max(1, screenHeight);

        // Window starts below the top inset and ends above the bottom inset,
        // always keeping at least one pixel of height.
        int windowTop = Math.max(0, Math.min(topInset, safeScreenHeight - 1));
        int heightBelowTop = safeScreenHeight - windowTop;
        // Screen 2400, top inset 100, bottom inset 150 gives windowTop 100 and windowHeight 2150.
        // A top inset of 5000 gives windowTop 2399 and height 1.
        int windowHeight = heightBelowTop - Math.max(0, Math.min(bottomInset, heightBelowTop - 1));

        // A source matching the full screen keeps its full height and is shifted
        // up so the window clips off the inset areas.
        boolean fullScreenSource = sourceWidth == safeScreenWidth && sourceHeight == safeScreenHeight;

        // Top inset 100 on a 2400px screen gives surfaceHeight 2400 at surfaceTop -100.
        return new OverlayGeometry(
                safeScreenWidth,
                windowHeight,
                windowTop,
                fullScreenSource ? safeScreenHeight : windowHeight,
                fullScreenSource ? -windowTop : 0);
    }
}
