package com.ixlavio.qas;

/**
 * Panel size the adjustment patterns are laid out for.
 */
public final class DisplayConfig {
    public final int width;
    public final int height;

    public DisplayConfig(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
