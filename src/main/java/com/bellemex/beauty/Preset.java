/*
 * Named beauty presets; PassthroughEngine ignores which one is chosen.
 */
package com.bellemex.beauty;

/**
 * Beauty presets.
 */
public enum Preset {
    OFF,
    NATURAL,
    PURE,
    REFINED,
    FAIR,
    VIVID,
    INFLUENCER,
    PREMIUM,
}
