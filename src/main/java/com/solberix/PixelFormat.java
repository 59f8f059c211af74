/*
 * Selects a GlTexture's storage: RGBA as unsigned 8-bit integers or 32-bit floats.
 */
package com.solberix;

public enum PixelFormat {
    RGBA8UI,
    RGBA32F
}
