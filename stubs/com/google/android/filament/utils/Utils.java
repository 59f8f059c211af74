// Stand-in for Filament's Utils (com.google.android.filament.utils), which no registry serves. Filament is a GPU renderer this
// host cannot run: Engine.create refuses, so nothing below is ever driven; init loads no native library.
package com.google.android.filament.utils;

public final class Utils {
    private Utils() {
    }

    public static void init() {
    }
}
