package com.ixlavio.qas;

/**
 * Constants shared by the playback views.
 */
public final class ASConstants {

    /** How the source image holds its views. */
    public enum InputFormat {
        None, SBS, TB, depth, _2dz
    }
}
