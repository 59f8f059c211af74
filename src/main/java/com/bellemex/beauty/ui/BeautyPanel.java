/*
 * Builds the vertically stacked beauty control panel: from top to bottom a slider, a makeup
 * variant area, a horizontally scrolling item strip and six text tabs, all drawing their values
 * from a BeautyEngine. Selecting a tab fills the strip from one item array, and selecting an item
 * reads its current engine value into the slider. Dragging the slider, tapping a swatch or style
 * chip, or tapping a preset, sticker or effect writes to the engine and then saves engine and
 * preset through BeautySettings. The fields tab, selected and itemViews must stay aligned with the
 * array itemsOfTab returns, because indices are shared between views and items. Every engine write
 * is skipped until attach supplies an engine.
 */
package com.bellemex.beauty.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bellemex.beauty.BeautyEngine;
import com.bellemex.beauty.BeautySettings;
import com.bellemex.beauty.MakeupController;
import com.bellemex.beauty.Param;
import com.bellemex.beauty.Preset;

import java.util.ArrayList;
import java.util.List;

/**
 * 美颜面板：底部 6 个 Tab（一键 / 美颜 / 美型 / 美妆 / 滤镜 / AR），
 * Tab 上方是当前分类的项目条，再上方是美妆变体区（色板 / 样式），最上方是滑杆。
 *
 * <p>点一项 → 滑杆同步到这项当前值、就地编辑；点「一键」里的档位 → 应用整套预设。</p>
 *
 * <p>参数与档位通过 {@link BeautySettings} 持久化。</p>
 */
public final class BeautyPanel extends LinearLayout {

    /** 参数 / 档位变化回调。 */
    public interface Listener {
        /**
         * Fired only from slider drags on items that carry a Param, after the engine value is set
         * and before the settings are saved.
         */
        void onParamChanged(Param param, float value);
        /**
         * Fired at the end of applyPreset, after the engine has taken the preset and the settings
         * have been saved.
         */
        void onPresetChanged(Preset preset);
    }

    private static final int INK = 0xFFF2F3F5;
    private static final int INK_2 = 0xFF8A9099;
    private static final int SURFACE = 0xCC0E1013;
    /**
     * The 0x33FF5C8A fills used for selected backgrounds below are this accent at about 20% alpha.
     */
    private static final int ACCENT = 0xFFFF5C8A;

    /**
     * 点色板 / 样式时，若该项强度为 0 则用此默认强度；
     * 点滤镜时，若该滤镜强度为 0 则用滤镜默认强度。
     */
    private static final float TAP_COLOR_INTENSITY = 0.55f;
    /**
     * Also used when a filter's tapped intensity is 0 or less, so a first tap on a filter makes a
     * visible change.
     */
    private static final float TAP_FILTER_INTENSITY = 0.8f;

    /** 面板条目：参数 / 美妆项 / 滤镜 / 贴纸 / 特效之一 + 名称 + 图标。 */
    private static final class Item {
        /**
         * Each constructor sets exactly one of param, makeup, filterId, stickerPath and effectId
         * and leaves the others null; readValue, applyValue and selectItem pick their branch by
         * testing which one is non-null.
         */
        final Param param;
        final MakeupController.Item makeup;
        final String filterId;
        /** 贴纸路径：点一下切换；"" = 清除。 */
        final String stickerPath;
        /** 开关类特效 id（soul/shake/...），点一下切换。 */
        final String effectId;
        /** 预览图路径（asset 相对路径或文件绝对路径）；null 用 icon。 */
        final String previewAsset;
        final String name;
        final String icon;

        /**
         * Slider item for a Param on the skin and shape tabs.
         */
        Item(Param p, String n, String ic) {
            param = p; makeup = null; filterId = null; stickerPath = null; effectId = null;
            previewAsset = null;
            name = n; icon = ic;
        }
        /**
         * Makeup item; selecting it opens the colour and style rows when its kind has a palette.
         */
        Item(MakeupController.Item m, String n, String ic) {
            param = null; makeup = m; filterId = null; stickerPath = null; effectId = null;
            previewAsset = null;
            name = n; icon = ic;
        }
        /**
         * Filter item; fid is matched against engine.filterStyle() and passed to engine.setFilter.
         */
        Item(String fid, String n, String ic) {
            param = null; makeup = null; filterId = fid; stickerPath = null; effectId = null;
            previewAsset = null;
            name = n; icon = ic;
        }
        /** 贴纸条目，{@code previewAsset} = 缩略图路径。 */
        Item(String sticker, String n, String ic, String previewAsset, boolean s) {
            param = null; makeup = null; filterId = null; stickerPath = sticker; effectId = null;
            this.previewAsset = previewAsset;
            name = n; icon = ic;
        }
        /** 开关类特效（点一下切换）。 */
        Item(String effectId, String n, String ic, int dummy) {
            param = null; makeup = null; filterId = null; stickerPath = null; this.effectId = effectId;
            previewAsset = null;
            name = n; icon = ic;
        }
    }

    /**
     * Array positions double as item indices: itemViews, selected and the index passed to
     * selectItem all count from 0 in this array.
     */
    private static final Item[] SKIN = {
        new Item(Param.SMOOTH, "磨皮", "◍"),
        new Item(Param.BLEMISH, "祛瑕疵", "◉"),
        new Item(Param.WHITE, "美白", "◎"),
        new Item(Param.WARM, "红润", "◐"),
        new Item(Param.SHARPEN, "锐化", "◈"),
        new Item(Param.DETAIL, "清晰度", "◇"),
        new Item(Param.CLARITY, "通透", "❖"),
        new Item(Param.DARK_CIRCLE, "黑眼圈", "◒"),
        new Item(Param.NASOLABIAL, "法令纹", "◓"),
        new Item(Param.TEETH, "白牙", "◔"),
        new Item(Param.EYE_BRIGHT, "亮眼", "◕"),
    };

    private static final Item[] SHAPE = {
        new Item(Param.THIN_FACE, "瘦脸", "◑"),
        new Item(Param.V_FACE, "V 脸", "▽"),
        new Item(Param.NARROW_FACE, "窄脸", "◫"),
        new Item(Param.JAWLINE, "下颌线", "◺"),
        new Item(Param.CHIN_LENGTH, "下巴", "◡"),
        new Item(Param.FOREHEAD, "额头", "◠"),
        new Item(Param.HEAD_SIZE, "小头", "○"),
        new Item(Param.BIG_EYE, "大眼", "◉"),
        new Item(Param.EYE_DISTANCE, "眼距", "◎"),
        new Item(Param.EYE_CORNER, "开眼角", "◗"),
        new Item(Param.EYE_HEIGHT, "眼高", "◓"),
        new Item(Param.THIN_NOSE, "瘦鼻", "◊"),
        new Item(Param.NOSE_WING, "鼻翼", "◇"),
        new Item(Param.NOSE_LENGTH, "鼻长", "◈"),
        new Item(Param.MOUTH_SIZE, "嘴型", "◔"),
        new Item(Param.LIP_THICKNESS, "唇厚", "◕"),
        new Item(Param.MOUTH_CORNER, "嘴角", "◒"),
    };

    /**
     * The CONTOUR entry has no palette case in rebuildVariants, so selecting it hides the variant
     * area.
     */
    private static final Item[] MAKEUP = {
        new Item(MakeupController.Item.LIPSTICK, "口红", "◍"),
        new Item(MakeupController.Item.BLUSH, "腮红", "◉"),
        new Item(MakeupController.Item.EYESHADOW, "眼影", "◎"),
        new Item(MakeupController.Item.EYEBROW, "眉毛", "◠"),
        new Item(MakeupController.Item.CONTOUR, "修容", "◐"),
        new Item(MakeupController.Item.PUPIL, "美瞳", "◉"),
    };

    /** 一键档位（首项 = 原图）。 */
    private static final Preset[] PRESETS = {
        Preset.OFF, Preset.NATURAL, Preset.PURE, Preset.REFINED, Preset.FAIR, Preset.VIVID, Preset.INFLUENCER, Preset.PREMIUM,
    };
    /**
     * Parallel to PRESETS and PRESET_ICONS: the same index gives preset, label and icon, so the
     * three arrays must keep equal length and order.
     */
    private static final String[] PRESET_NAMES = {
        "原图", "自然", "清纯", "精致", "白瓷", "元气", "网红", "高级",
    };
    private static final String[] PRESET_ICONS = {
        "⊘", "❋", "❀", "✦", "❉", "✿", "❁", "✧",
    };

    /** 滤镜：风格互斥（原图 = none）。 */
    private static final Item[] FILTERS = {
        new Item("none", "原图", "⊘"),
        new Item("cream", "奶油肌", "❍"),
        new Item("cool", "清冷", "❆"),
        new Item("film", "胶片", "▤"),
        new Item("vivid", "元气", "✿"),
    };

    /**
     * Tab indices are hard-coded elsewhere: 0 shows presets, 1 to 4 map to SKIN, SHAPE, MAKEUP and
     * FILTERS, and 5 is the AR sticker list.
     */
    private static final String[] TABS = {"一键", "美颜", "美型", "美妆", "滤镜", "AR"};

    /** 口红色板：豆沙 正红 珊瑚 蜜桃 浆果 枫叶。 */
    private static final int[] LIP_COLORS = {
        0xFFB2485C, 0xFFC0233B, 0xFFE8654F, 0xFFE87A90, 0xFF8E3A59, 0xFFA93B2E,
    };
    /**
     * Parallel to LIP_COLORS; rebuildVariants reads both arrays with the same index, and every
     * palette below follows the same pairing.
     */
    private static final String[] LIP_COLOR_NAMES = {
        "豆沙", "正红", "珊瑚", "蜜桃", "浆果", "枫叶",
    };
    /** 口红质地档：哑光 / 滋润 / 唇釉。 */
    private static final String[] LIP_FINISH_IDS = {"matte", "satin", "gloss"};
    /**
     * Parallel to LIP_FINISH_IDS; the ids go to the engine and the names are only displayed.
     */
    private static final String[] LIP_FINISH_NAMES = {"哑光", "滋润", "唇釉"};
    private static final int[] PUPIL_COLORS = {
        0xFF8B5A3C, 0xFF6E7178, 0xFF5A7A99, 0xFF6B8A72,
    };
    private static final String[] PUPIL_COLOR_NAMES = {
        "棕", "灰", "蓝", "绿",
    };
    /** 腮红 4 色。 */
    private static final int[] BLUSH_COLORS = {
        0xFFF08A9B, 0xFFF29E7E, 0xFFD9707F, 0xFFE8B08A,
    };
    private static final String[] BLUSH_COLOR_NAMES = {
        "粉嫩", "蜜桃", "玫瑰", "杏色",
    };
    /** 眼影 4 色。 */
    private static final int[] SHADOW_COLORS = {
        0xFF9A6A4E, 0xFFB07A96, 0xFF8E4A56, 0xFF7A6A62,
    };
    private static final String[] SHADOW_COLOR_NAMES = {
        "大地", "粉紫", "酒红", "灰棕",
    };
    /** 眉毛 4 色。 */
    private static final int[] BROW_COLORS = {
        0xFF3A3234, 0xFF5A4034, 0xFF8A6A50, 0xFF9A8570,
    };
    private static final String[] BROW_COLOR_NAMES = {
        "自然黑", "深棕", "浅棕", "亚麻",
    };

    /** 眉形 4 档（对应 makeup/ 下的眉毛 PNG）。 */
    private static final String[] BROW_SHAPE_IDS = {
        "standard", "straight", "arch", "willow",
    };
    private static final String[] BROW_SHAPE_NAMES = {
        "标准", "一字", "上挑", "柳叶",
    };

    /** Tab 引用（指示高亮）。 */
    private final List<TextView> tabViews = new ArrayList<>();
    /**
     * Calling getContext() in a field initializer works because Java runs the superclass
     * constructor, which stores the context, before any field initializer of this class.
     */
    private final LinearLayout itemRow = new LinearLayout(getContext());
    private final HorizontalScrollView itemScroll = new HorizontalScrollView(getContext());
    /** 色板行（选中美妆项时显示）。 */
    private final LinearLayout colorRow = new LinearLayout(getContext());
    private final HorizontalScrollView colorScroll = new HorizontalScrollView(getContext());
    /** 样式行：口红质地 / 眉形。 */
    private final LinearLayout styleRow = new LinearLayout(getContext());
    private final HorizontalScrollView styleScroll = new HorizontalScrollView(getContext());
    private final LinearLayout sliderBox = new LinearLayout(getContext());
    private final TextView sliderName = new TextView(getContext());
    private final TextView sliderValue = new TextView(getContext());
    private final SeekBar seekBar = new SeekBar(getContext());

    /** 当前项条目视图（参与选中态高亮）。 */
    private final List<View> itemViews = new ArrayList<>();

    private BeautyEngine engine;
    private Listener listener;

    /**
     * Current tab index, 0 to 5; refreshStickers and rebuildItems branch on its value.
     */
    private int tab = 0;
    /**
     * Index into the current tab's item array, or -1 while no item is selected; applyValue and
     * rebuildVariants ignore -1.
     */
    private int selected = -1;
    /**
     * Stays REFINED unless attach finds a saved preset or applyPreset changes it.
     */
    private Preset currentPreset = Preset.REFINED;

    public BeautyPanel(Context context) {
        // Delegates with null attributes, so both constructors build the same layout.
        this(context, null);
    }

    public BeautyPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setBackgroundColor(SURFACE);
        setPadding(0, dp(10), 0, dp(14));
        // Children are added in top-to-bottom order, so the slider sits above the variant area,
        // which sits above the items and tabs.
        addView(buildSliderBox());
        addView(buildVariantRow());
        addView(buildItemRow());
        addView(buildTabs());
        // 默认「一键」Tab。
        selectTab(0);
    }

    /** 按下时禁止父级拦截触摸，避免外层滚动抢走面板手势。 */
    @Override
    public boolean dispatchTouchEvent(android.view.MotionEvent ev) {
        // Only the down event asks the parent to stop intercepting, which keeps the rest of the
        // gesture inside the panel.
        if (ev.getActionMasked() == android.view.MotionEvent.ACTION_DOWN) {
            android.view.ViewParent p = getParent();
            if (p != null) p.requestDisallowInterceptTouchEvent(true);
        }
        return super.dispatchTouchEvent(ev);
    }

    /** 绑定引擎并把面板状态对齐引擎 + 当前 Tab。 */
    public void attach(BeautyEngine engine) {
        // Runs before the rebuild below so that readValue and rebuildVariants see the new engine.
        this.engine = engine;
        // 恢复已保存的档位。
        Preset remembered = BeautySettings.savedPreset(getContext());
        // A null saved preset keeps whatever value is already in the field, which is REFINED on a
        // fresh panel.
        currentPreset = remembered != null ? remembered : currentPreset;
        // 按当前 Tab 重建，使条目和色板按引擎当前值标出选中。
        selectTab(tab);
    }

    /** 清空贴纸缓存并重扫；当前在 AR Tab 时立即重建条目。 */
    public void refreshStickers() {
        // Nulling the cache makes the next stickers() call rescan both assets and downloaded
        // packs.
        stickerItems = null;
        // Clearing the decoded previews makes changed thumbnails decode again; shapeIcons is left
        // as it is.
        stickerPreviews.clear();
        // Only tab 5 shows sticker items, so other tabs pick up the new list the next time they
        // switch there.
        if (tab == 5) rebuildItems();
    }

    /** 把当前引擎参数 + 档位写盘。 */
    private void persist() {
        // Saves the whole engine state plus currentPreset, so every edit path calls this after
        // changing the engine.
        BeautySettings.save(getContext(), engine, currentPreset);
    }

    public void setListener(Listener l) { this.listener = l; }

    // ---- 构建 ----

    private View buildSliderBox() {
        sliderBox.setOrientation(VERTICAL);
        sliderBox.setPadding(dp(16), 0, dp(16), dp(4));

        LinearLayout titleRow = new LinearLayout(getContext());
        titleRow.setOrientation(HORIZONTAL);
        sliderName.setTextSize(12);
        sliderName.setTextColor(INK_2);
        sliderValue.setTextSize(12);
        sliderValue.setTextColor(ACCENT);
        sliderValue.setGravity(Gravity.END);
        // The weight of 1 lets the name take all the width left over after the fixed 40dp value
        // label.
        titleRow.addView(sliderName, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        titleRow.addView(sliderValue, new LayoutParams(dp(40), LayoutParams.WRAP_CONTENT));

        // The slider works in whole percent: progress 0 to 100 maps to a value of 0.0 to 1.0 in
        // applyValue.
        seekBar.setMax(100);
        tint(seekBar);
        // 拖动滑杆时禁止父级拦截，抬起或取消时恢复，避免与外层横滑冲突。
        seekBar.setOnTouchListener((v, ev) -> {
            if (ev.getActionMasked() == android.view.MotionEvent.ACTION_DOWN) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
            } else if (ev.getActionMasked() == android.view.MotionEvent.ACTION_UP
                    || ev.getActionMasked() == android.view.MotionEvent.ACTION_CANCEL) {
                v.getParent().requestDisallowInterceptTouchEvent(false);
            }
            // Returning false leaves the event to the SeekBar, so dragging still works while the
            // parent is kept from stealing the gesture.
            return false;
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
                // Programmatic setProgress calls from selectItem and the chip handlers arrive with
                // fromUser false and stop here, so syncing the slider never writes back to the
                // engine.
                if (!fromUser) return;
                sliderValue.setText(String.valueOf(progress));
                // For example, progress 37 sends 0.37 to the selected item.
                applyValue(progress / 100f);
            }
            @Override public void onStartTrackingTouch(SeekBar s) {}
            @Override public void onStopTrackingTouch(SeekBar s) {}
        });

        sliderBox.addView(titleRow);
        sliderBox.addView(seekBar);
        return sliderBox;
    }

    /** 美妆变体区：上为色板行，下为样式行；默认隐藏，选中美妆项才出现。 */
    private View buildVariantRow() {
        // variantBox is declared further down, but as a field it is already initialised when the
        // constructor calls this method.
        variantBox.setOrientation(VERTICAL);
        LinearLayout[] rows = {colorRow, styleRow};
        for (LinearLayout row : rows) {
            row.setOrientation(HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(12), 0, dp(12), 0);
        }
        colorScroll.setHorizontalScrollBarEnabled(false);
        colorScroll.addView(colorRow);
        styleScroll.setHorizontalScrollBarEnabled(false);
        styleScroll.addView(styleRow);
        variantBox.addView(colorScroll);
        variantBox.addView(styleScroll);
        // Hidden until rebuildVariants finds a makeup item with a palette.
        variantBox.setVisibility(GONE);
        return variantBox;
    }

    /** 色板行 + 样式行的容器。 */
    private final LinearLayout variantBox = new LinearLayout(getContext());

    /** 按选中的美妆项刷新色板与样式行（当前值标选中）；其它项收起变体区。 */
    private void rebuildVariants() {
        // Both rows are emptied first so each call rebuilds the chips from scratch with the
        // current highlight.
        colorRow.removeAllViews();
        styleRow.removeAllViews();
        Item it = null;
        Item[] items = itemsOfTab();
        // The selected index is trusted only against the current tab's array; the preset tab
        // returns null and leaves it null.
        if (items != null && selected >= 0) it = items[selected];
        MakeupController.Item sel = it != null ? it.makeup : null;
        if (engine == null || sel == null) {
            variantBox.setVisibility(GONE);
            return;
        }
        int[] colors; String[] names;
        String[] shapeIds = null, shapeNames = null;
        // Only lipstick sets a fallback colour; other kinds keep 0 here.
        int defaultColor = 0;
        String defaultShape = null;
        switch (sel) {
            case LIPSTICK:
                colors = LIP_COLORS; names = LIP_COLOR_NAMES;
                defaultColor = colors[0];
                shapeIds = LIP_FINISH_IDS; shapeNames = LIP_FINISH_NAMES;
                // Used when the engine reports no asset for lipstick, so the satin chip shows as
                // selected.
                defaultShape = "satin";
                break;
            case BLUSH: colors = BLUSH_COLORS; names = BLUSH_COLOR_NAMES; break;
            case EYESHADOW: colors = SHADOW_COLORS; names = SHADOW_COLOR_NAMES; break;
            case EYEBROW:
                colors = BROW_COLORS; names = BROW_COLOR_NAMES;
                shapeIds = BROW_SHAPE_IDS; shapeNames = BROW_SHAPE_NAMES;
                defaultShape = "standard";
                break;
            case PUPIL: colors = PUPIL_COLORS; names = PUPIL_COLOR_NAMES; break;
            default:
                variantBox.setVisibility(GONE);
                return;
        }
        // For kinds other than lipstick, a result of 0 stays 0 and matches none of the fully
        // opaque palette colours, so no swatch is highlighted.
        int selectedColor = engine.makeup().colorOf(sel);
        if (selectedColor == 0) selectedColor = defaultColor;
        for (int i = 0; i < colors.length; i++) {
            View c = makeSwatch(colors[i], names[i],
                    selectedColor == colors[i], sel);
            colorRow.addView(c);
        }
        if (shapeIds != null) {
            // A null asset falls back to the item's default shape id, so one chip is highlighted
            // even before the user picks a style.
            String selId = engine.makeup().assetOf(sel);
            if (selId == null) selId = defaultShape;
            for (int i = 0; i < shapeIds.length; i++) {
                // 眉形档用 PNG 图标，无图时退回文字 pill。
                Bitmap shapeIcon = sel == MakeupController.Item.EYEBROW
                        ? shapeIcon("eyebrow", shapeIds[i]) : null;
                // Only eyebrow chips can get an image; lipstick finishes always fall back to text
                // pills.
                View c = shapeIcon != null
                        ? makeIconChip(shapeIcon, shapeIds[i], shapeNames[i],
                                shapeIds[i].equals(selId), sel)
                        : makeStyleChip(shapeIds[i], shapeNames[i],
                                shapeIds[i].equals(selId), sel);
                styleRow.addView(c);
            }
        }
        // Blush, eyeshadow and pupil have no style ids, so only their colour row shows.
        styleScroll.setVisibility(shapeIds != null ? VISIBLE : GONE);
        variantBox.setVisibility(VISIBLE);
    }

    /** 样式条目：文字 pill（与色板的圆点区分）；点即设该项素材。 */
    private View makeStyleChip(final String assetId, String name,
                               boolean selected, final MakeupController.Item makeupItem) {
        TextView c = new TextView(getContext());
        c.setText(name);
        c.setTextSize(11);
        c.setTextColor(selected ? ACCENT : INK_2);
        c.setPadding(dp(12), dp(5), dp(12), dp(5));
        android.graphics.drawable.GradientDrawable bg =
                new android.graphics.drawable.GradientDrawable();
        bg.setCornerRadius(dp(14));
        bg.setColor(selected ? 0x33FF5C8A : 0x1AFFFFFF);
        // A stroke colour of 0 is fully transparent, so unselected pills show no outline.
        bg.setStroke(dp(1), selected ? ACCENT : 0);
        c.setBackground(bg);
        LayoutParams lp = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.setMargins(dp(4), dp(4), dp(4), dp(6));
        c.setLayoutParams(lp);
        c.setOnClickListener(v -> {
            if (engine == null) return;
            // Keeps the item's current strength; a value of 0 or less, or NaN, which the negated
            // test also catches, becomes 0.55.
            float s = engine.makeup().intensityOf(makeupItem);
            if (!(s > 0f)) s = TAP_COLOR_INTENSITY;
            // A style tap switches a disabled engine back on so the change is visible.
            if (!engine.isEnabled()) engine.setEnabled(true);
            engine.makeup().set(makeupItem, assetId, s);
            // For example, s = 0.55 gives progress 55; setProgress here is not from the user, so
            // the slider listener does not apply it again.
            seekBar.setProgress(Math.round(s * 100f));
            sliderValue.setText(String.valueOf(Math.round(s * 100f)));
            persist();
            // Rebuilding moves the highlight to the chip just tapped, which assetOf now reports.
            rebuildVariants();
        });
        return c;
    }

    /** 色板色圆：点即设颜色（沿用当前强度，没有就给默认强度）并同步滑杆。 */
    private View makeSwatch(final int color, String name,
                            boolean selected, final MakeupController.Item makeupItem) {
        LinearLayout wrap = new LinearLayout(getContext());
        wrap.setOrientation(VERTICAL);
        wrap.setGravity(Gravity.CENTER_HORIZONTAL);
        wrap.setPadding(dp(6), dp(2), dp(6), dp(2));
        View dot = new View(getContext());
        android.graphics.drawable.GradientDrawable bg =
                new android.graphics.drawable.GradientDrawable();
        bg.setShape(android.graphics.drawable.GradientDrawable.OVAL);
        bg.setColor(color);
        bg.setStroke(dp(2), selected ? ACCENT : 0x33FFFFFF);
        dot.setBackground(bg);
        int sz = dp(26);
        wrap.addView(dot, new LayoutParams(sz, sz));
        TextView t = new TextView(getContext());
        t.setText(name);
        t.setTextSize(10);
        t.setGravity(Gravity.CENTER);
        t.setTextColor(selected ? ACCENT : INK_2);
        t.setPadding(0, dp(2), 0, 0);
        wrap.addView(t);
        wrap.setOnClickListener(v -> {
            if (engine == null) return;
            // Same strength rule as the style chips: the current intensity, or 0.55 when it is not
            // above 0.
            float s = engine.makeup().intensityOf(makeupItem);
            if (!(s > 0f)) s = TAP_COLOR_INTENSITY;
            if (!engine.isEnabled()) engine.setEnabled(true);
            // Colour and strength are set in one call, so the first tap on an unset item shows at
            // the default strength.
            engine.makeup().setColor(makeupItem, color, s);
            seekBar.setProgress(Math.round(s * 100f));
            sliderValue.setText(String.valueOf(Math.round(s * 100f)));
            persist();
            rebuildVariants();
        });
        return wrap;
    }

    /**
     * Keyed by "item/assetId"; a null value records a missing asset so it is not looked up again.
     */
    private final java.util.Map<String, Bitmap> shapeIcons = new java.util.HashMap<>();

    /** 样式档的 PNG 图标：读 makeup/ 下的素材，裁出中间区域，缩放并着成白色。
     *  null = 该档没图（调用方退回文字 pill）。结果缓存。 */
    private Bitmap shapeIcon(String item, String assetId) {
        // The file name drops the suffix for "standard", so standard maps to makeup/eyebrow.png
        // and arch to makeup/eyebrow_arch.png.
        String key = item + "/" + assetId;
        // containsKey is used instead of a null check on get because missing icons are stored as
        // null.
        if (shapeIcons.containsKey(key)) return shapeIcons.get(key);
        Bitmap icon = null;
        // 裁切区：x 95-250 / y 100-190（按 512 画布比例）。
        String file = "makeup/" + item + ("standard".equals(assetId)
                ? "" : "_" + assetId) + ".png";
        try (java.io.InputStream in = getContext().getAssets().open(file)) {
            Bitmap src = android.graphics.BitmapFactory.decodeStream(in);
            if (src != null) {
                // The crop scales with the image size; on a 1024 by 1024 source, x runs from 190
                // to 500 and y from 200 to 380.
                int x0 = src.getWidth() * 95 / 512, x1 = src.getWidth() * 250 / 512;
                int y0 = src.getHeight() * 100 / 512, y1 = src.getHeight() * 190 / 512;
                // Creates a 310 by 180 piece in the 1024 example, which is then squeezed to 40 by
                // 23 dp.
                Bitmap body = Bitmap.createBitmap(src, x0, y0, x1 - x0, y1 - y0);
                int w = dp(40), h = dp(23);
                Bitmap small = Bitmap.createScaledBitmap(body, w, h, true);
                Bitmap tinted = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(tinted);
                android.graphics.Paint p = new android.graphics.Paint();
                // SRC_IN keeps the alpha of the source pixels but paints them all white, so the
                // icon shape shows as a plain white outline.
                p.setColorFilter(new android.graphics.PorterDuffColorFilter(
                        0xFFFFFFFF, android.graphics.PorterDuff.Mode.SRC_IN));
                c.drawBitmap(small, 0, 0, p);
                // Intermediate bitmaps are released at once; only the tinted copy is kept and
                // cached.
                src.recycle(); body.recycle(); small.recycle();
                icon = tinted;
            }
        } catch (java.io.IOException swallow) {
            // 缺图档 → null：调用方退回文字 pill。
        }
        // Caches failures too, so a missing or unreadable asset costs one open attempt per key.
        shapeIcons.put(key, icon);
        return icon;
    }

    /** 样式档按钮 = 上图标 + 下文字；点即设该项素材。 */
    private View makeIconChip(Bitmap icon, final String assetId, String name,
                              boolean selected, final MakeupController.Item makeupItem) {
        LinearLayout wrap = new LinearLayout(getContext());
        wrap.setOrientation(VERTICAL);
        wrap.setGravity(Gravity.CENTER_HORIZONTAL);
        wrap.setPadding(dp(6), dp(2), dp(6), dp(4));
        android.widget.ImageView im = new android.widget.ImageView(getContext());
        im.setImageBitmap(icon);
        im.setAlpha(selected ? 1f : 0.55f);
        // The selected icon is recoloured to the accent on top of full opacity; unselected icons
        // stay white at 55% alpha.
        if (selected) im.setColorFilter(ACCENT);
        android.graphics.drawable.GradientDrawable bg =
                new android.graphics.drawable.GradientDrawable();
        bg.setCornerRadius(dp(8));
        bg.setColor(selected ? 0x33FF5C8A : 0x1AFFFFFF);
        bg.setStroke(dp(selected ? 2 : 1), selected ? ACCENT : 0);
        im.setBackground(bg);
        im.setPadding(dp(5), dp(3), dp(5), dp(3));
        wrap.addView(im);
        TextView t = new TextView(getContext());
        t.setText(name);
        t.setTextSize(10);
        t.setGravity(Gravity.CENTER);
        t.setTextColor(selected ? ACCENT : INK_2);
        t.setPadding(0, dp(2), 0, 0);
        wrap.addView(t);
        // Same action as makeStyleChip: keep or default the strength, enable the engine, set the
        // asset, sync the slider, save, and redraw the highlight.
        wrap.setOnClickListener(v -> {
            if (engine == null) return;
            float s = engine.makeup().intensityOf(makeupItem);
            if (!(s > 0f)) s = TAP_COLOR_INTENSITY;
            if (!engine.isEnabled()) engine.setEnabled(true);
            engine.makeup().set(makeupItem, assetId, s);
            seekBar.setProgress(Math.round(s * 100f));
            sliderValue.setText(String.valueOf(Math.round(s * 100f)));
            persist();
            rebuildVariants();
        });
        return wrap;
    }

    private View buildItemRow() {
        itemRow.setOrientation(HORIZONTAL);
        itemRow.setPadding(dp(12), dp(2), dp(12), dp(2));
        itemScroll.setHorizontalScrollBarEnabled(false);
        itemScroll.addView(itemRow);
        return itemScroll;
    }

    private View buildTabs() {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        row.setPadding(0, dp(10), 0, 0);
        // Each tab gets equal width through a weight of 1, and the list order of tabViews matches
        // the TABS index used by selectTab.
        for (int i = 0; i < TABS.length; i++) {
            TextView t = new TextView(getContext());
            t.setText(TABS[i]);
            t.setTextSize(13);
            t.setGravity(Gravity.CENTER);
            final int index = i;
            // index is a final copy of i so each click handler keeps its own tab number.
            t.setOnClickListener(v -> selectTab(index));
            tabViews.add(t);
            row.addView(t, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
        return row;
    }

    // ---- 交互 ----

    private void selectTab(int index) {
        // The tab is stored before rebuilding because itemsOfTab reads this field.
        tab = index;
        for (int i = 0; i < tabViews.size(); i++) {
            TextView t = tabViews.get(i);
            t.setTextColor(i == index ? ACCENT : INK_2);
            t.setTypeface(null, i == index ? Typeface.BOLD : Typeface.NORMAL);
        }
        // Rebuilding always resets the selection, so switching tabs never keeps an index from
        // another array.
        rebuildItems();
    }

    /** 当前 Tab 的条目集；一键 Tab 返回 null（一键显示档位卡）。 */
    private Item[] itemsOfTab() {
        switch (tab) {
            case 1: return SKIN;
            case 2: return SHAPE;
            case 3: return MAKEUP;
            case 4: return FILTERS;
            // The AR list is built lazily and cached; refreshStickers nulls the cache to force a
            // rescan.
            case 5: return stickers();
            default: return null;
        }
    }

    /** AR 条目 = 「无」+ asset 内置贴纸 + 已下载贴纸 + 开关类特效；结果缓存。 */
    private Item[] stickerItems;
    private Item[] stickers() {
        // The cached array is reused as long as it is not null, so new sticker packs only appear
        // after refreshStickers.
        if (stickerItems != null) return stickerItems;
        List<Item> list = new ArrayList<>();
        // The "无" entry always comes first, which rebuildItems relies on when it selects index 0
        // on the AR tab.
        list.add(new Item("", "无", "⊘", null, true)); // sticker = "" 清除，previewAsset null 用 icon
        try {
            String[] names = getContext().getAssets().list("stickers");
            if (names != null) {
                // Sorting gives a stable order by pack folder name, since the listing order from
                // AssetManager is not guaranteed.
                java.util.Arrays.sort(names);
                for (String pack : names) {
                    // 名称读 manifest.name，预览图读 manifest.icon，没有则取包内第一张图。
                    String title = null, preview = null;
                    try (java.io.InputStream in = getContext().getAssets()
                            .open("stickers/" + pack + "/manifest.json")) {
                        java.io.ByteArrayOutputStream baos =
                                new java.io.ByteArrayOutputStream();
                        byte[] buf = new byte[2048];
                        // Reads the whole manifest into memory in 2 KB chunks before parsing it as
                        // UTF-8 JSON.
                        for (int n; (n = in.read(buf)) > 0; ) baos.write(buf, 0, n);
                        org.json.JSONObject mf = new org.json.JSONObject(
                                baos.toString("UTF-8"));
                        // A manifest without "name" uses the folder name; a pack with no readable
                        // manifest leaves title null and is skipped.
                        title = mf.optString("name", pack);
                        String icon = mf.optString("icon", "");
                        // An empty or missing "icon" falls back to the first image found in the
                        // pack, which may itself be null so the text icon is used.
                        preview = icon.isEmpty() ? firstStickerImage("stickers/" + pack, 0)
                                                 : "stickers/" + pack + "/" + icon;
                    } catch (Exception ignore) { }
                    if (title != null) list.add(new Item(
                            "asset://stickers/" + pack, title, "✧", preview, true));
                }
            }
        } catch (Exception ignore) { }
        // 已下载的贴纸包替换 asset 里同 id 的条目。
        appendDownloadedStickers(list);
        // The five toggle effects always come last, after the bundled and downloaded stickers.
        list.add(new Item("soul", "灵魂出窍", "◎", 1));
        list.add(new Item("shake", "抖动", "≋", 1));
        list.add(new Item("glitch", "故障", "▚", 1));
        list.add(new Item("bighead", "大头", "◉", 1));
        list.add(new Item("bgblur", "背景虚化", "▦", 1));
        // Converted to an array so itemsOfTab can return it like the static arrays.
        stickerItems = list.toArray(new Item[0]);
        return stickerItems;
    }

    /** asset 目录下按文件名排序的第一张图片；当前目录优先，再深度优先找子目录（最多 4 层）。 */
    private String firstStickerImage(String dir, int depth) {
        // Depth 0 is the pack folder itself, so at most five folder levels are searched.
        if (depth > 4) return null;
        try {
            String[] names = getContext().getAssets().list(dir);
            // An AssetManager listing of a plain file comes back empty, so a recursive call on an
            // image or other file ends here with null.
            if (names == null || names.length == 0) return null;
            java.util.Arrays.sort(names);
            // The files in this folder are checked first, so an image at the top wins over any
            // deeper image.
            for (String n : names) {
                String low = n.toLowerCase(java.util.Locale.ROOT);
                if (low.endsWith(".png") || low.endsWith(".webp")
                        || low.endsWith(".jpg") || low.endsWith(".jpeg")) {
                    return dir + "/" + n;
                }
            }
            // Every name, file or folder, is tried as a subfolder; only folders have entries and
            // can return a path.
            for (String n : names) {
                String sub = firstStickerImage(dir + "/" + n, depth + 1);
                if (sub != null) return sub;
            }
        } catch (java.io.IOException ignore) { }
        return null;
    }

    /** 追加已下载贴纸包 {@code filesDir/stickers/<dir>/}：每个目录取 {@link #latestPackDir}，
     *  同 id 的 asset 条目被替换。previewAsset 写文件绝对路径（见 {@link #openPreview}）。 */
    private void appendDownloadedStickers(final List<Item> list) {
        // Downloaded packs live under the app's files directory in stickers/<install>/.
        java.io.File root = new java.io.File(getContext().getFilesDir(), "stickers");
        // Only folders count as installs; a null result, for example when the root folder does not
        // exist yet, ends the method.
        java.io.File[] installs = root.listFiles(d -> d.isDirectory());
        if (installs == null) return;
        // Sorted by folder name so downloaded items appear in a fixed order.
        java.util.Arrays.sort(installs,
                java.util.Comparator.comparing(java.io.File::getName));
        for (java.io.File install : installs) {
            java.io.File best = latestPackDir(install);
            if (best == null) continue;
            try {
                org.json.JSONObject mf;
                try (java.io.InputStream in =
                             new java.io.FileInputStream(new java.io.File(best, "manifest.json"))) {
                    java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
                    byte[] buf = new byte[2048];
                    for (int n; (n = in.read(buf)) > 0; ) baos.write(buf, 0, n);
                    mf = new org.json.JSONObject(baos.toString("UTF-8"));
                }
                // The manifest id decides which bundled entry gets replaced; without an id, the
                // install folder name is used.
                String id = mf.optString("id", install.getName());
                String title = mf.optString("name", id);
                String icon = mf.optString("icon", "");
                String preview = icon.isEmpty() ? firstFileImage(best, 0)
                        : new java.io.File(best, icon).getAbsolutePath();
                // Built in the same form as the bundled paths so the comparison below can match
                // them.
                String stickerPath = "asset://stickers/" + id;
                // 下载版覆盖同 id 的 asset 条目。
                for (int i = list.size() - 1; i >= 0; i--) {
                    // Iterating from the end means removing an entry does not shift the indices
                    // still to be checked.
                    if (stickerPath.equals(list.get(i).stickerPath)) list.remove(i);
                }
                list.add(new Item(best.getAbsolutePath(), title, "✧", preview, true));
            } catch (Exception ignore) { }
        }
    }

    /** 包目录：根目录有 {@code manifest.json} 即为包本身，否则取含 manifest.json
     *  的子目录中名称最大者；都没有返回 null。 */
    private java.io.File latestPackDir(java.io.File install) {
        // A manifest directly in the install folder means a single unversioned pack.
        if (new java.io.File(install, "manifest.json").isFile()) return install;
        // Otherwise only subfolders that contain their own manifest.json count as versions.
        java.io.File[] versions = install.listFiles(d -> d.isDirectory()
                && new java.io.File(d, "manifest.json").isFile());
        if (versions == null || versions.length == 0) return null;
        // Descending sort by String comparison of folder names, so index 0 holds the name that
        // sorts last.
        java.util.Arrays.sort(versions,
                java.util.Comparator.comparing(java.io.File::getName).reversed());
        return versions[0];
    }

    /** 包无 icon 字段时的缩略图兜底：排序后第一张 png/webp/jpg，深度优先（最多 4 层）。 */
    private String firstFileImage(java.io.File dir, int depth) {
        // Same limit as firstStickerImage: the pack folder plus at most four levels below it.
        if (depth > 4) return null;
        java.io.File[] files = dir.listFiles();
        if (files == null) return null;
        java.util.Arrays.sort(files, java.util.Comparator.comparing(java.io.File::getName));
        // Files at this level are checked before any subfolder, in name order.
        for (java.io.File f : files) {
            String low = f.getName().toLowerCase(java.util.Locale.ROOT);
            if (f.isFile() && (low.endsWith(".png") || low.endsWith(".webp")
                    || low.endsWith(".jpg") || low.endsWith(".jpeg"))) return f.getAbsolutePath();
        }
        // Then subfolders are searched depth first, and the first image found is returned.
        for (java.io.File f : files) {
            if (f.isDirectory()) {
                String r = firstFileImage(f, depth + 1);
                if (r != null) return r;
            }
        }
        return null;
    }

    /** 重建项条。一键 Tab 显示档位卡；其它显示按钮 + 滑杆。 */
    private void rebuildItems() {
        // Old views are dropped and the selection cleared first, so no handler can use an index
        // from the previous tab.
        itemRow.removeAllViews();
        itemViews.clear();
        selected = -1;
        if (tab == 0) {
            sliderBox.setVisibility(GONE);
            variantBox.setVisibility(GONE);
            // Preset cards are highlighted by comparing with currentPreset rather than by
            // selected, which stays -1 on this tab.
            for (int i = 0; i < PRESETS.length; i++) {
                final int index = i;
                View v = makeItem(PRESET_ICONS[i], PRESET_NAMES[i],
                        currentPreset == PRESETS[i], () -> applyPreset(index));
                itemViews.add(v);
                itemRow.addView(v);
            }
        } else {
            // AR Tab 不显示强度滑杆。
            sliderBox.setVisibility(tab == 5 ? GONE : VISIBLE);
            // Not null here because tabs 1 to 5 all map to an array.
            Item[] items = itemsOfTab();
            for (int i = 0; i < items.length; i++) {
                final int index = i;
                View v = makeItem(items[i], false, () -> selectItem(index, true));
                itemViews.add(v);
                itemRow.addView(v);
            }
            // The active filter style on the filter tab, otherwise the first item, is highlighted
            // and the slider synced without touching the engine, because force is false. Every
            // non-preset tab must therefore have at least one item.
            // The AR list always starts with "无".
            int first = 0;
            // The filter ids are distinct, so at most one item matches the engine's active filter
            // style.
            for (int i = 0; tab == 4 && engine != null && i < items.length; i++) {
                if (items[i].filterId.equals(engine.filterStyle())) first = i;
            }
            selectItem(first, false);
        }
    }

    /**
     * 选中一项。{@code force} = 来自用户点击，此时贴纸 / 特效 / 滤镜的点击效果写入引擎。
     */
    private void selectItem(int index, boolean force) {
        // Stored before anything else so that rebuildVariants, called at the end, sees the new
        // selection.
        selected = index;
        Item[] items = itemsOfTab();
        // Basic highlight by index; for sticker and effect items it is replaced below by the
        // engine's actual on state.
        for (int i = 0; i < itemViews.size(); i++) styleItem(itemViews.get(i), i == index);
        Item it = items[index];
        sliderName.setText(it.name);
        // Read before any engine write; the filter branch then adjusts this value before it drives
        // the slider.
        float v = readValue(it);
        // 贴纸：「无」清空，其它切换该贴纸。
        if (force && it.stickerPath != null && engine != null) {
            // The empty path of "无" clears all stickers; any other path toggles that one sticker
            // on or off.
            if (it.stickerPath.isEmpty()) {
                engine.setSticker(null);
            } else {
                if (!engine.isEnabled()) engine.setEnabled(true);
                engine.toggleSticker(it.stickerPath);
            }
            persist();
        }
        // 特效开关：再点同一项关闭；bgblur 切换背景虚化。
        if (force && it.effectId != null && engine != null) {
            if (!engine.isEnabled()) engine.setEnabled(true);
            if ("bgblur".equals(it.effectId)) {
                // bgblur toggles the background between "blur" and null instead of using the
                // effect slot.
                engine.setBackground("blur".equals(engine.background()) ? null : "blur");
            } else {
                // A second tap on the active effect turns it off; tapping a different one replaces
                // it.
                engine.setEffect(it.effectId.equals(engine.effect()) ? null : it.effectId);
            }
            persist();
        }
        // 按引擎状态刷新贴纸 / 特效项的选中态。
        if (it.stickerPath != null || it.effectId != null) {
            if (engine != null) {
                List<String> xs = engine.stickers();
                String eff = engine.effect();
                Item[] all = itemsOfTab();
                // Highlights follow engine state, so several stickers can show as on at once, and
                // "无" is on only when the sticker list is empty.
                for (int i = 0; i < itemViews.size() && i < all.length; i++) {
                    String sp = all[i].stickerPath;
                    // Order of checks: bgblur reads the background, other effects compare with the
                    // single active effect, and stickers check membership in the engine list.
                    boolean on = "bgblur".equals(all[i].effectId)
                            ? "blur".equals(engine.background())
                            : all[i].effectId != null
                                    ? all[i].effectId.equals(eff)
                                    : sp != null && (sp.isEmpty() ? xs.isEmpty() : xs.contains(sp));
                    styleItem(itemViews.get(i), on);
                }
            }
        }
        if (force && it.filterId != null && engine != null) {
            // 「原图」强度为 0；其它滤镜强度为 0 时给默认强度。
            v = "none".equals(it.filterId) ? 0f
                    : (v > 0f ? v : TAP_FILTER_INTENSITY);
            // "原图" sends 0 and does not switch the engine on; any other filter switches it on
            // before setting.
            if (v > 0f && !engine.isEnabled()) engine.setEnabled(true);
            // For example, tapping "cool" while its intensity reads 0 applies it at 0.8, and the
            // slider then shows 80.
            engine.setFilter(it.filterId, v);
            persist();
        }
        // Sticker and effect items read 0 here, but the slider box is hidden on the AR tab.
        int pct = Math.round(v * 100f);
        seekBar.setProgress(pct);
        sliderValue.setText(String.valueOf(pct));
        rebuildVariants();
    }

    /** 当前面板项对应的引擎值（滤镜项按风格匹配）。 */
    private float readValue(Item it) {
        // With no engine attached every item reads 0, so the slider starts at 0.
        if (engine == null) return 0f;
        if (it.filterId != null) {
            // 只有当前风格是这个滤镜时才取引擎强度。
            return it.filterId.equals(engine.filterStyle())
                    ? engine.filterIntensity() : 0f;
        }
        // 贴纸 / 特效没有强度值。
        if (it.stickerPath != null || it.effectId != null) return 0f;
        // Items that are not filters, stickers or effects carry either a param or a makeup kind.
        return it.param != null ? engine.get(it.param)
                : engine.makeup().intensityOf(it.makeup);
    }

    private void applyValue(float value) {
        // Ignores drags while no engine is attached or no item is selected.
        if (engine == null || selected < 0) return;
        Item it = itemsOfTab()[selected];
        // Only a positive value turns the engine on; dragging to 0 leaves it in its current state.
        if (value > 0f && !engine.isEnabled()) engine.setEnabled(true);
        if (it.param != null) {
            engine.set(it.param, value);
            if (listener != null) listener.onParamChanged(it.param, value);
        } else if (it.filterId != null) {
            // The drag sets the strength of the item's own filter id, so dragging on a filter item
            // also makes it the active style.
            engine.setFilter(it.filterId, value);
        } else if (it.stickerPath != null || it.effectId != null) {
            return; // 贴纸 / 特效不随滑杆变化。
        } else {
            // A null asset is passed with the new strength, so only the strength changes.
            engine.makeup().set(it.makeup, null, value);
        }
        // Saved after every drag step that reached the engine.
        persist();
    }

    private void applyPreset(int index) {
        // The preset is stored before the engine call so persist and the listener see the new
        // value.
        currentPreset = PRESETS[index];
        if (engine != null) {
            // 「原图」关闭引擎，其它档位开启并应用。
            engine.setEnabled(currentPreset != Preset.OFF);
            // Enabling or disabling comes first, so OFF leaves the engine disabled even while its
            // preset is applied.
            engine.applyPreset(currentPreset);
        }
        // The card index equals the PRESETS index because the cards were added in array order.
        for (int i = 0; i < itemViews.size(); i++) styleItem(itemViews.get(i), i == index);
        persist();
        logApply("档位", index);
        // Called last, after the engine state is saved.
        if (listener != null) listener.onPresetChanged(currentPreset);
    }

    private void logApply(String kind, int index) {
        // Copied to a local so the log line reads one engine reference for every field.
        BeautyEngine e = engine;
        android.util.Log.i("BeautyPanel", String.format(java.util.Locale.US,
                "%s 点击 idx=%d 档=%s engine=%s 开=%s 回读 磨皮=%.2f 美白=%.2f 瘦脸=%.2f",
                kind, index, currentPreset, e != null ? "ok" : "null",
                e != null ? String.valueOf(e.isEnabled()) : "-",
                e != null ? e.get(Param.SMOOTH) : -1f,
                e != null ? e.get(Param.WHITE) : -1f,
                e != null ? e.get(Param.THIN_FACE) : -1f));
    }

    // ---- 视图工厂 ----

    /** 条目视图：有预览图时上方显示图片，否则退回图标文字条目。 */
    private View makeItem(final Item item, boolean selected, final Runnable action) {
        // Only sticker items carry a preview path; a null path or a bitmap that fails to decode
        // falls back to the text icon view.
        Bitmap preview = item.previewAsset == null ? null : stickerPreview(item.previewAsset);
        if (preview == null) {
            return makeItem(item.icon, item.name, selected, action);
        }
        LinearLayout box = new LinearLayout(getContext());
        box.setOrientation(VERTICAL);
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        box.setPadding(dp(8), dp(6), dp(8), dp(6));
        // The Runnable is wrapped so the same builder serves preset cards and tab items.
        box.setOnClickListener(v -> action.run());
        android.widget.ImageView img = new android.widget.ImageView(getContext());
        img.setImageBitmap(preview);
        img.setScaleType(android.widget.ImageView.ScaleType.CENTER_INSIDE);
        img.setPadding(dp(4), dp(4), dp(4), dp(4));
        img.setContentDescription(item.name);
        int big = dp(44);
        box.addView(img, new LayoutParams(big, big));
        TextView name = new TextView(getContext());
        name.setText(item.name);
        name.setTextSize(11);
        name.setGravity(Gravity.CENTER);
        name.setPadding(0, dp(4), 0, 0);
        box.addView(name);
        // styleItem reads this tag: slot 0 is the image and slot 1 is the label, so both builders
        // must keep this layout.
        box.setTag(new View[]{img, name});
        styleItem(box, selected);
        return box;
    }

    /** 从 asset 或下载目录解码预览图（结果缓存）。 */
    private final java.util.Map<String, Bitmap> stickerPreviews = new java.util.HashMap<>();
    private Bitmap stickerPreview(String path) {
        // containsKey is used because failed decodes are cached as null.
        if (stickerPreviews.containsKey(path)) return stickerPreviews.get(path);
        Bitmap b = null;
        try {
            // 先读尺寸，再按缩略尺寸的 2 倍以内取 2 的幂采样解码。
            android.graphics.BitmapFactory.Options opts =
                    new android.graphics.BitmapFactory.Options();
            // The first pass reads only width and height, so no full-size bitmap is loaded.
            opts.inJustDecodeBounds = true;
            try (java.io.InputStream in = openPreview(path)) {
                android.graphics.BitmapFactory.decodeStream(in, null, opts);
            }
            // Max with 1 keeps the target positive even if the density rounds dp(56) down to 0.
            int target = Math.max(dp(56), 1);
            int sample = 1;
            // Doubles the sample size until both sides fit within twice the target; at a target of
            // 168px, a 1200 by 800 image stops at sample 4, giving 300 by 200.
            while (opts.outWidth / sample > target * 2
                    || opts.outHeight / sample > target * 2) sample *= 2;
            opts = new android.graphics.BitmapFactory.Options();
            opts.inSampleSize = sample;
            try (java.io.InputStream in = openPreview(path)) {
                b = android.graphics.BitmapFactory.decodeStream(in, null, opts);
            }
        } catch (java.io.IOException ignore) { }
        // Stores the bitmap or null so each path is read from storage at most once until
        // refreshStickers clears the map.
        stickerPreviews.put(path, b);
        return b;
    }

    /** 预览源解析：绝对路径 = 下载包文件，相对路径 = 内置 asset。 */
    private java.io.InputStream openPreview(String path) throws java.io.IOException {
        // An absolute path comes from a downloaded pack; any relative path is read from the app's
        // assets.
        java.io.File f = new java.io.File(path);
        return f.isAbsolute() ? new java.io.FileInputStream(f)
                              : getContext().getAssets().open(path);
    }

    private View makeItem(String icon, String name, boolean selected, final Runnable action) {
        LinearLayout box = new LinearLayout(getContext());
        box.setOrientation(VERTICAL);
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        box.setPadding(dp(8), dp(6), dp(8), dp(6));
        // The whole box is the click target, so a tap on the icon or the label runs the action.
        box.setOnClickListener(v -> action.run());

        TextView iconView = new TextView(getContext());
        iconView.setText(icon);
        iconView.setTextSize(19);
        iconView.setGravity(Gravity.CENTER);
        int ring = dp(44);
        box.addView(iconView, new LayoutParams(ring, ring));

        TextView nameView = new TextView(getContext());
        nameView.setText(name);
        nameView.setTextSize(11);
        nameView.setGravity(Gravity.CENTER);
        nameView.setPadding(0, dp(4), 0, 0);
        box.addView(nameView);

        // Same tag layout as the preview builder, which styleItem depends on.
        box.setTag(new View[]{iconView, nameView});
        styleItem(box, selected);
        return box;
    }

    private void styleItem(View box, boolean selected) {
        // The box must come from one of the makeItem builders; any other view has no tag and
        // cannot be styled here.
        View[] parts = (View[]) box.getTag();
        View icon = parts[0];
        TextView name = (TextView) parts[1];

        // 选中 = 强调色 2px 描边 + 半透强调色底；未选 = 半透白底。
        android.graphics.drawable.GradientDrawable ring =
                new android.graphics.drawable.GradientDrawable();
        ring.setShape(android.graphics.drawable.GradientDrawable.OVAL);
        ring.setColor(selected ? 0x33FF5C8A : 0x1AFFFFFF);
        // Selected items get a 2dp accent ring; unselected ones get a 1dp transparent stroke.
        ring.setStroke(dp(selected ? 2 : 1), selected ? ACCENT : 0);
        icon.setBackground(ring);
        if (icon instanceof TextView) {
            ((TextView) icon).setTextColor(selected ? ACCENT : INK);
        } else {
            // Preview images cannot take a text colour, so they show selection through alpha
            // instead: fully opaque when selected, 72% otherwise.
            icon.setAlpha(selected ? 1f : 0.72f);
        }

        name.setTextColor(selected ? ACCENT : INK_2);
    }

    private void tint(SeekBar bar) {
        // Each drawable may be null depending on the theme, so each one is tinted only when
        // present.
        if (bar.getProgressDrawable() != null) {
            bar.getProgressDrawable().setColorFilter(ACCENT, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        if (bar.getThumb() != null) {
            bar.getThumb().setColorFilter(ACCENT, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    private int dp(int v) {
        // Converts dp to pixels and rounds; at density 2.75, dp(10) is 27.5, which rounds to 28.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }
}
