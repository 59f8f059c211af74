/*
 * Saves an engine's user-facing state to a private SharedPreferences file and replays it into a
 * new engine. save writes every value, sets the saved flag and stamps the schema version. restore
 * does nothing until that flag exists, runs migrate first and then pushes params, makeup, filter,
 * stickers, effect, background and the enabled state back in. Keys are a prefix plus an enum
 * constant name.
 */
package com.bellemex.beauty;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 持久化最近一次用户设定：美颜档位、各项强度、美妆、滤镜与强度、贴纸、效果、背景，
 * 用于重启后复原。存于独立 SharedPreferences（不污染宿主配置）。
 */
public final class BeautySettings {

  /**
   * A separate file, so clearing it leaves the host's own preferences untouched.
   */
  private static final String FILE = "com.bellemex.beauty.settings";
  private static final String K_SAVED = "saved";
  private static final String K_PRESET = "preset";
  private static final String K_FILTER = "filter";
  private static final String K_FILTER_AMT = "filterAmt";
  private static final String K_STICKERS = "stickers"; // JSONArray 字符串，可叠加
  private static final String K_EFFECT = "effect";
  private static final String K_BACKGROUND = "background";
  private static final String K_ENABLED = "enabled";
  /**
   * A missing schema is read as 1, so data from before versioning is migrated.
   */
  private static final String K_SCHEMA = "schema"; // 存储版本：<3 → 清空旧美妆强度与颜色
  /**
   * Keys look like "m.LIPSTICK", so renaming an Item or Param constant leaves its stored value
   * unreachable.
   */
  private static final String P_MAKEUP = "m.";   // + item name (强度)
  private static final String P_COLOR = "c.";    // + item name (颜色)
  private static final String P_ASSET = "a.";    // + item name (资产)
  private static final String P_PARAM = "p.";     // + Param name
  private static final int SCHEMA = 3;

  private BeautySettings() {}

  private static SharedPreferences sp(Context ctx) {
    return ctx.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
  }

  public static boolean hasSaved(Context ctx) {
    // A null context counts as nothing saved.
    return ctx != null && sp(ctx).getBoolean(K_SAVED, false);
  }

  /** 上次选中的组合档位（无则 null）。 */
  public static Preset savedPreset(Context ctx) {
    if (ctx == null) return null;
    String n = sp(ctx).getString(K_PRESET, null);
    if (n == null) return null;
    try {
      // A name that no longer matches a Preset constant throws and is reported as null.
      return Preset.valueOf(n);
    } catch (IllegalArgumentException e) {
      return null;
    }
  }

  /** 把上次保存的强度恢复到引擎（仅在 hasSaved 时有效）。 */
  public static void restore(Context ctx, BeautyEngine engine) {
    if (ctx == null || engine == null || !hasSaved(ctx)) return;
    SharedPreferences p = sp(ctx);
    // 一次性迁移：旧 schema(<3) 的美妆强度与颜色统一清空。
    migrate(ctx, p);
    for (Param pm : Param.values()) {
      // The engine's current value is the fallback, so a param that was never saved keeps its
      // value.
      engine.set(pm, p.getFloat(P_PARAM + pm.name(), engine.get(pm)));
    }
    MakeupController mk = engine.makeup();
    for (MakeupController.Item it : MakeupController.Item.values()) {
      float y = p.getFloat(P_MAKEUP + it.name(), 0f);
      int argb = p.getInt(P_COLOR + it.name(), 0);
      String asset = p.getString(P_ASSET + it.name(), null);
      // An intensity of zero or less (including a missing key) clears the track whatever asset or
      // color is stored. A positive intensity loads the asset and also applies the color when it
      // is non-zero, which colorOf uses to mean no custom color.
      if (y <= 0f) mk.clear(it);
      else if (argb != 0) {
        mk.set(it, asset, y);
        mk.setColor(it, argb, y);
      } else mk.set(it, asset, y);
    }
    engine.setFilter(p.getString(K_FILTER, "none"), p.getFloat(K_FILTER_AMT, 0f));
    // Clearing first matters because toggleSticker flips state, and an id that was already on
    // would be switched off. A stored list like ["a","a"] still ends with "a" off.
    engine.setSticker(null); // 先清空，再按已存清单逐个叠加
    try {
      JSONArray arr = new JSONArray(p.getString(K_STICKERS, "[]"));
      for (int i = 0; i < arr.length(); i++) {
        String id = arr.optString(i, "");
        // Empty entries are skipped.
        if (!id.isEmpty()) engine.toggleSticker(id);
      }
    } catch (JSONException ignored) {
      // 存储内容不是 JSON 数组时忽略
    }
    engine.setEffect(p.getString(K_EFFECT, "none"));
    engine.setBackground(p.getString(K_BACKGROUND, "none"));
    // Engines with no stored flag come back enabled.
    engine.setEnabled(p.getBoolean(K_ENABLED, true));
  }

  /** schema<3 时清空各美妆项的强度与颜色；仅执行一次。 */
  private static void migrate(Context ctx, SharedPreferences p) {
    // Only intensity and color keys are removed; the asset keys ("a.") survive.
    if (p.getInt(K_SCHEMA, 1) >= SCHEMA) return;
    SharedPreferences.Editor ed = p.edit();
    for (MakeupController.Item it : MakeupController.Item.values()) {
      ed.remove(P_MAKEUP + it.name());
      ed.remove(P_COLOR + it.name());
    }
    ed.putInt(K_SCHEMA, SCHEMA);
    // apply updates the in-memory preferences at once, so restore's reads that follow already see
    // the removals.
    ed.apply();
  }

  public static void save(Context ctx, BeautyEngine engine, Preset preset) {
    if (ctx == null || engine == null) return;
    SharedPreferences.Editor ed = sp(ctx).edit();
    for (Param pm : Param.values()) ed.putFloat(P_PARAM + pm.name(), engine.get(pm));
    MakeupController mk = engine.makeup();
    for (MakeupController.Item it : MakeupController.Item.values()) {
      ed.putFloat(P_MAKEUP + it.name(), mk.intensityOf(it));
      ed.putInt(P_COLOR + it.name(), mk.colorOf(it));
      String a = mk.assetOf(it);
      // A null asset removes the key, so restore later reads null instead of an old asset.
      if (a != null) ed.putString(P_ASSET + it.name(), a);
      else ed.remove(P_ASSET + it.name());
    }
    // A null preset leaves the previously saved preset in place.
    if (preset != null) ed.putString(K_PRESET, preset.name());
    ed.putString(K_FILTER, engine.filterStyle());
    ed.putFloat(K_FILTER_AMT, engine.filterIntensity());
    JSONArray arr = new JSONArray();
    for (String id : engine.stickers()) arr.put(id);
    ed.putString(K_STICKERS, arr.toString());
    ed.putString(K_EFFECT, engine.effect());
    ed.putString(K_BACKGROUND, engine.background());
    ed.putBoolean(K_ENABLED, engine.isEnabled());
    ed.putBoolean(K_SAVED, true);
    // Stamping the current schema keeps a later migrate from wiping the values just written.
    ed.putInt(K_SCHEMA, SCHEMA);
    ed.apply();
  }
}
