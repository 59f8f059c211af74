package com.ixlavio.qas;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sub-pixel layout of the panel: one of the stripe layouts by code, or a custom layout read from a
 * qasc file (code -1: id, count, then count sub-pixel offsets in 1/10000000).
 */
public final class PixelGeometry {

    public enum Layout {
        STRIPES, STRIPES_INV, STRIPES_PORTRAIT, STRIPES_PORTRAIT_INV
    }

    private final int id;
    private final Layout layout;
    private final int[] offsets;

    private PixelGeometry(int id, Layout layout, int[] offsets) {
        this.id = id;
        this.layout = layout;
        this.offsets = offsets;
    }

    public static PixelGeometry fromCode(int code) {
        if (code < 0 || code >= Layout.values().length) {
            throw new IllegalArgumentException("Unknown pixel geometry " + code);
        }
        return new PixelGeometry(code, Layout.values()[code], new int[0]);
    }

    public static PixelGeometry read(InputStream stream) {
        int id = FileUtil.readInt(stream);
        int[] offsets = new int[FileUtil.readInt(stream)];
        for (int i = 0; i < offsets.length; i++) {
            offsets[i] = FileUtil.readInt(stream);
        }
        return new PixelGeometry(id, null, offsets);
    }

    public int getId() {
        return id;
    }

    public boolean isCustom() {
        return layout == null;
    }

    public Layout getLayout() {
        return layout;
    }

    /** Writes the body that read() takes after the id. */
    public void writeTo(OutputStream out) throws IOException {
        out.write(FileUtil.intToBytes(offsets.length));
        for (int offset : offsets) {
            out.write(FileUtil.intToBytes(offset));
        }
    }
}
