/*
 * Robolectric test that builds the beauty engine through BeautyVideoProcessor and drives a
 * BeautyPanel attached to it by clicking labels and moving its slider. It checks the engine's
 * values and what a later engine restores from BeautySettings. A second test applies and clears a
 * makeup look and checks that saving persists lipstick strength and asset. Helpers search the view
 * tree depth-first and flush the main looper after each action, so posted work has run before the
 * assertions.
 */
package com.bellemex.im.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bellemex.beauty.BeautyEngine;
import com.bellemex.beauty.MakeupController;
import com.bellemex.beauty.MakeupLook;
import com.bellemex.beauty.Param;
import com.bellemex.beauty.Preset;
import com.bellemex.beauty.BeautySettings;
import com.bellemex.beauty.internal.RenderEngine;
import com.bellemex.beauty.ui.BeautyPanel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Beauty as the call's video processor sets it up and ImBeautySheet shows it. The call and live screens make a
 * WebRtcMediaDelegate (native jingle_peerconnection_so) before the sheet can open, so the panel is shown here on
 * its own over the engine BeautyVideoProcessor made; GL rendering of the engine's values is out of reach.
 */
@RunWith(RobolectricTestRunner.class)
public class BeautyTest {

    /** Beauty keeps the first Application for the process; Robolectric makes a new one for each test. */
    @Before
    public void newProcess() throws Exception {
        // A renamed field makes every test fail here with NoSuchFieldException before it starts.
        java.lang.reflect.Field app = com.bellemex.beauty.Beauty.class.getDeclaredField("sAppContext");
        app.setAccessible(true);
        app.set(null, null);
    }

    @Test
    public void panelSlidersAndPresetsReachTheEngineAndComeBackOnTheNextOpen() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BeautyEngine engine = new BeautyVideoProcessor(activity, null).engine();
        // The engine's class name is the failure message, so a different engine type shows in the
        // report.
        assertTrue(engine.getClass().getName(), engine instanceof RenderEngine);

        BeautyPanel panel = new BeautyPanel(activity);
        activity.setContentView(panel);
        panel.attach(engine);
        click(panel, "美颜");
        click(panel, "磨皮");
        // Slider progress maps to the engine as progress/100: 80 gives 0.8 and 35 gives 0.35 for
        // the selected item.
        drag(panel, 80);
        assertEquals(0.8f, engine.get(Param.SMOOTH), 0.001f);
        click(panel, "美白");
        drag(panel, 35);
        assertEquals(0.35f, engine.get(Param.WHITE), 0.001f);
        System.out.println("[panel] " + texts(panel, new StringBuilder()));

        // the sheet opens again in the next call: a new engine, restored from BeautySettings
        BeautyEngine next = new BeautyVideoProcessor(activity, null).engine();
        // Nothing in this test saves explicitly, so these values must have been stored while the
        // slider moved.
        assertEquals(0.8f, next.get(Param.SMOOTH), 0.001f);
        assertEquals(0.35f, next.get(Param.WHITE), 0.001f);

        click(panel, "一键");
        float smooth = engine.get(Param.SMOOTH);
        click(panel, "白瓷");
        // Picking a preset must change smoothing and be remembered as the saved preset, and a
        // third engine must restore the value now in the engine.
        assertNotEquals(smooth, engine.get(Param.SMOOTH), 0.0001f);
        assertEquals(Preset.FAIR, BeautySettings.savedPreset(activity));
        BeautyEngine third = new BeautyVideoProcessor(activity, null).engine();
        assertEquals(engine.get(Param.SMOOTH), third.get(Param.SMOOTH), 0.001f);

        // a filter chosen, then the filter tab opened again: the slider sets that filter's strength
        click(panel, "滤镜");
        click(panel, "奶油肌");
        click(panel, "美颜");
        click(panel, "滤镜");
        // The slider edits the filter's strength because the filter tab was reopened after the
        // filter was picked; 50 gives 0.5.
        drag(panel, 50);
        assertEquals("cream", engine.filterStyle());
        assertEquals(0.5f, engine.filterIntensity(), 0.001f);
    }

    @Test
    public void makeupLookAppliesAndClears() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BeautyEngine engine = new BeautyVideoProcessor(activity, null).engine();
        MakeupController makeup = engine.makeup();
        makeup.applyLook(MakeupLook.DAILY);
        assertTrue(makeup.intensityOf(MakeupController.Item.LIPSTICK) > 0f);
        makeup.applyLook(MakeupLook.NONE);
        assertEquals(0f, makeup.intensityOf(MakeupController.Item.LIPSTICK), 0f);

        makeup.applyLook(MakeupLook.DAILY);
        // Each explicit save is followed by a fresh engine: after the first, lipstick must be
        // restored; after clearAll and the second, zero strength and no asset.
        BeautySettings.save(activity, engine, Preset.NATURAL);
        assertTrue(new BeautyVideoProcessor(activity, null).engine().makeup().intensityOf(MakeupController.Item.LIPSTICK) > 0f);
        makeup.clearAll();
        BeautySettings.save(activity, engine, Preset.NATURAL);
        MakeupController restored = new BeautyVideoProcessor(activity, null).engine().makeup();
        assertEquals(0f, restored.intensityOf(MakeupController.Item.LIPSTICK), 0f);
        assertEquals(null, restored.assetOf(MakeupController.Item.LIPSTICK));
    }

    /** The user drags the panel's slider to value. */
    private static void drag(View root, int value) {
        SeekBar bar = find(root, SeekBar.class, null);
        bar.setProgress(value);
        // setProgress reports a change with fromUser false, so the listener is called directly
        // with true, as a finger drag would.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, value, true);
        ShadowLooper.idleMainLooper();
    }

    private static void click(View root, String text) {
        View v = find(root, TextView.class, text);
        if (v == null) throw new AssertionError("no \"" + text + "\" in " + texts(root, new StringBuilder()));
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        ShadowLooper.idleMainLooper();
    }

    private static <T extends View> T find(View v, Class<T> type, String text) {
        // With a null text, the first view of the type in depth-first order is returned, which is
        // how drag picks its SeekBar. The TextView cast is reached only when a text is given.
        if (type.isInstance(v) && (text == null || text.contentEquals(((TextView) v).getText()))) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T f = find(((ViewGroup) v).getChildAt(i), type, text);
                if (f != null) return f;
            }
        }
        return null;
    }

    private static StringBuilder texts(View v, StringBuilder out) {
        if (v instanceof TextView) out.append(((TextView) v).getText()).append(", ");
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        return out;
    }
}
