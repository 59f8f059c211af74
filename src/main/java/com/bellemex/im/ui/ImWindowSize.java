/*
 * Maps a configuration's smallest screen width and orientation onto a value pair of width class
 * and orientation. The responsive fragment compares these pairs to decide whether a size class
 * changed.
 */
package com.bellemex.im.ui;

import android.content.res.Configuration;

import androidx.annotation.NonNull;

/**
 * 窗口尺寸档位 —— 多窗口/分屏/折叠屏下的运行期档位。
 */
public final class ImWindowSize {

    /** 横向尺寸档。阈值对齐 Android WindowSizeClass(600/840)。 */
    public enum Width {
        /** <600dp —— 手机竖屏,及分屏窄条。 */
        COMPACT,
        /** 600–839 dp —— 手机横屏 / 平板竖屏 / 折叠屏。 */
        MEDIUM,
        /** ≥840 dp —— 平板横屏 / 大窗。 */
        EXPANDED
    }

    /** 窗口方向 —— 与 width 正交。 */
    public enum Orientation {
        PORTRAIT, LANDSCAPE
    }

    /**
     * 档位值类型:宽度档 + 方向。
     */
    public static final class Spec {
        /**
         * Both fields are final, and equals and hashCode use both, so rotating without crossing a
         * width threshold still gives an unequal Spec.
         */
        public final Width width;
        public final Orientation orientation;

        /**
         * Package-private, so code in other packages gets Specs through of().
         */
        Spec(Width width, Orientation orientation) {
            this.width = width;
            this.orientation = orientation;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Spec)) return false;
            Spec s = (Spec) o;
            return width == s.width && orientation == s.orientation;
        }

        @Override
        public int hashCode() {
            // Combines both enums in line with equals, so equal Specs get equal hashes.
            return 31 * width.hashCode() + orientation.hashCode();
        }

        @Override
        public String toString() {
            return "ImWindowSize.Spec{" + width + "," + orientation + "}";
        }
    }

    private ImWindowSize() {
    }

    /** smallestScreenWidthDp → Width 档位。 */
    @NonNull
    public static Width widthClassOf(int smallestScreenWidthDp) {
        // Examples: 599 gives COMPACT, 600 gives MEDIUM, 840 gives EXPANDED.
        if (smallestScreenWidthDp >= 840) return Width.EXPANDED;
        if (smallestScreenWidthDp >= 600) return Width.MEDIUM;
        return Width.COMPACT;
    }

    /** 组装档位 Spec;orientation 用 Configuration.ORIENTATION_LANDSCAPE(2) 分辨。 */
    @NonNull
    public static Spec of(int smallestScreenWidthDp, int orientationLandscapeFlag) {
        // Any value other than landscape, including undefined, maps to PORTRAIT.
        Orientation o = orientationLandscapeFlag == Configuration.ORIENTATION_LANDSCAPE
                ? Orientation.LANDSCAPE : Orientation.PORTRAIT;
        return new Spec(widthClassOf(smallestScreenWidthDp), o);
    }

    /**
     * 宽度档不是 COMPACT 即视为平板档。
     */
    public static boolean isTablet(@NonNull Spec spec) {
        // True for both MEDIUM and EXPANDED.
        return spec.width != Width.COMPACT;
    }
}
