/*
 * Stands in for the beauty engine and makeup controller without changing any pixels: both process
 * overloads hand back their input. Setters store parameters, filter, stickers, effect, background
 * and makeup intensities in fields, and the matching getters read them back. Parameter and makeup
 * values are clamped to 0..1, and missing keys read as 0. makeup() returns this same object, so
 * both interfaces share one state.
 */
package com.bellemex.beauty;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Fallback engine. Keeps parameter state so the API behaves
 * like the real engine, but processing is a pass-through.
 */
final class PassthroughEngine implements BeautyEngine, MakeupController {

    private final BeautyConfig config;
    private final Map<Param, Float> params = new EnumMap<>(Param.class);
    private final Map<MakeupController.Item, Float> makeup = new EnumMap<>(MakeupController.Item.class);
    private volatile boolean enabled = true;
    private volatile boolean released;
    private volatile BeautyListener listener;
    private String filterStyle = "none";
    private float filterIntensity;

    private final java.util.List<String> stickers = new java.util.ArrayList<>();
    private String effect = "none";
    private String background = "none";

    PassthroughEngine(BeautyConfig config) {
        this.config = config;
    }

    @Override public int process(int texId, int width, int height, float[] matrix) { return texId; }

    @Override public Bitmap process(Bitmap input) { return input; }

    /**
     * The value is clamped before storing, so 1.4 is kept as 1 and -0.2 as 0.
     */
    @Override public void set(Param param, float value) { params.put(param, clamp(value)); }

    @Override public float get(Param param) {
        Float value = params.get(param);
        return value == null ? 0f : value;
    }

    /**
     * The preset's contents are not applied; every stored parameter is dropped, so each get then
     * returns 0.
     */
    @Override public void applyPreset(Preset preset) { params.clear(); }

    @Override public void setEnabled(boolean enabled) { this.enabled = enabled; }

    @Override public boolean isEnabled() { return enabled; }

    @Override public void setFilter(String style, float intensity) {
        this.filterStyle = style == null ? "none" : style;
        this.filterIntensity = intensity;
    }

    @Override public String filterStyle() { return filterStyle; }

    @Override public float filterIntensity() { return filterIntensity; }

    @Override public void setSticker(String id) {
        // The list is replaced outright, so a null or empty id leaves no sticker selected.
        stickers.clear();
        if (id != null && !id.isEmpty()) stickers.add(id);
    }

    @Override public boolean toggleSticker(String id) {
        // remove reports whether the id was present, so toggling an active sticker removes it and
        // returns false; otherwise it is appended and true is returned.
        if (stickers.remove(id)) return false;
        stickers.add(id);
        return true;
    }

    @Override public java.util.List<String> stickers() {
        // Callers get a fresh list, so changing it leaves this engine's stickers untouched.
        return new java.util.ArrayList<>(stickers);
    }

    @Override public String sticker() { return stickers.isEmpty() ? null : stickers.get(0); }

    @Override public void setEffect(String id) { this.effect = id == null ? "none" : id; }

    @Override public String effect() { return effect; }

    @Override public void setBackground(String id) { this.background = id == null ? "none" : id; }

    @Override public String background() { return background; }

    @Override public void setListener(BeautyListener listener) { this.listener = listener; }

    @Override public MakeupController makeup() { return this; }

    @Override public void release() { released = true; }

    boolean isReleased() { return released; }

    BeautyConfig config() { return config; }

    /**
     * Only clears the stored makeup; the look's contents are not used.
     */
    @Override public void applyLook(MakeupLook look) { makeup.clear(); }

    @Override public void set(MakeupController.Item item, String color, float intensity) {
        // The color string is ignored; only the clamped intensity is recorded.
        makeup.put(item, clamp(intensity));
    }

    @Override public void setColor(MakeupController.Item item, int argb, float intensity) {
        // The ARGB value is not stored, which is why colorOf always returns 0.
        makeup.put(item, clamp(intensity));
    }

    @Override public void clear(MakeupController.Item item) { makeup.remove(item); }

    @Override public void clearAll() { makeup.clear(); }

    @Override public float intensityOf(MakeupController.Item item) {
        Float value = makeup.get(item);
        return value == null ? 0f : value;
    }

    /**
     * No assets are tracked, so every item reports null.
     */
    @Override public String assetOf(MakeupController.Item item) { return null; }

    @Override public int colorOf(MakeupController.Item item) { return 0; }

    private static float clamp(float value) {
        return value < 0f ? 0f : (value > 1f ? 1f : value);
    }
}
