/*
 * Robolectric tests that start the app through AppDriver, accept consent and open the settings tab
 * before each test, then drive the calibration screens. Helpers build on one another.
 * openAdvancedSettings unlocks the advanced settings with six quick taps and the device password.
 * openManualCalibration turns the device to landscape and opens the manual calibration screen.
 * drag and value move a slider and read the resulting "V:...,H:...,S:..." line. savedFile reads
 * back the parameter file written when calibration is finished or reset.
 */
package com.e3d.e3dplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;

import androidx.media3.ui.PlayerView;

import com.e3d.e3dplayer.activity.AngleSSE3DActivity;
import com.e3d.e3dplayer.activity.AutoCalibrationStartActivity;
import com.e3d.e3dplayer.activity.CalibrationTutorialsActivity;
import com.e3d.e3dplayer.activity.MainE3DActivity;
import com.e3d.e3dplayer.activity.TestModeActivity;
import com.e3d.e3dplayer.constant.E3DConstant;
import com.e3d.e3dplayer.params.E3DParamsManage;
import com.pelvevik.base.utitls.SPUtils;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Calibration from the app's start (consent, then the settings tab): manual and Unity calibration, tutorial, test mode. */
@RunWith(RobolectricTestRunner.class)
public class CalibrationTest {
    /**
     * A fresh driver is made in each setUp, so no screen state carries over between tests.
     */
    private AppDriver driver;

    @Before
    public void setUp() throws Exception {
        Servers.start(false);
        driver = new AppDriver();
        // The camera permission is granted before the app starts, so the screens' permission
        // checks already find it granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        driver.start();
        driver.follow();
        driver.click("Agree");
        // follow returns the screen opened by the last step; after consent it must be the main
        // screen.
        assertTrue(driver.follow() instanceof MainE3DActivity);
        // Every test begins on the settings tab.
        driver.click("ll_setting");
    }

    /** Settings → calibration dialog → six quick taps on the 3D icon → device password → advanced settings. */
    private void openAdvancedSettings() {
        driver.click("iv_gotall");
        // The taps go to the icon's parent view, and performClick is called directly, so the
        // driver's 5 s pause between clicks does not break the quick-tap sequence.
        View icon = (View) driver.find("iv_3d").getParent();
        for (int i = 0; i < 6; i++) {
            // driver.click lets 5 s pass after each tap; these taps come 100 ms apart
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            icon.performClick();
        }
        // Runs the main-looper work the taps queued, so the password dialog is open before
        // anything is typed into it.
        driver.idle();
        driver.type("et_password", E3DConstant.devicePassword);
        driver.click("tv_dialog_common_confirm");
        // The screen's texts serve as the failure message, so a failed unlock shows what was on
        // screen instead.
        assertTrue(driver.texts().toString(), driver.texts().contains("Test mode"));
    }

    /** A finger put down in the middle of a slider and moved to a point given as fractions of its size. */
    private void drag(String id, float fx, float fy) {
        View v = driver.find(id);
        long t = android.os.SystemClock.uptimeMillis();
        // Positions are fractions of the view's size. For example, fy 0.3 on a 200 px tall slider
        // moves the finger from y 100 up to y 60. All three events share down time t and are
        // spaced 50 ms apart.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.getWidth() / 2f, v.getHeight() / 2f, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, v.getWidth() * fx, v.getHeight() * fy, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, v.getWidth() * fx, v.getHeight() * fy, 0));
        driver.idle();
    }

    private String value() {
        // Returns "" when no text starts with "V:". Before any change, the text reads
        // "V:0.0,H:0.0,S:0.0".
        return driver.texts().stream().filter(s -> s.startsWith("V:")).findFirst().orElse("");
    }

    private Activity openManualCalibration() throws Exception {
        // the tablet is held in landscape, as the calibration asks
        RuntimeEnvironment.setQualifiers("+land");
        driver.click("ll_immediately_calibration");
        Activity a = driver.follow();
        assertTrue(a instanceof AngleSSE3DActivity);
        return a;
    }

    private float[] savedFile() throws Exception {
        File f = new File(E3DParamsManage.PARA_FILE_SAVE_PATH, E3DParamsManage.fileName);
        byte[] bytes = Files.readAllBytes(f.toPath());
        // The file must be exactly 20 bytes. Only the first three big-endian floats are read, and
        // the last 8 bytes are not checked.
        assertEquals(20, bytes.length);
        ByteBuffer b = ByteBuffer.wrap(bytes);
        return new float[]{b.getFloat(), b.getFloat(), b.getFloat()};
    }

    @Test
    public void manualCalibrationStepsThroughThreeStagesSavesTheFileAndResetClearsIt() throws Exception {
        openAdvancedSettings();
        Activity a = openManualCalibration();
        // The three stages are labelled (V3), (H3) and (shift), and each btnext click moves to the
        // next one.
        assertTrue(driver.texts().toString(), driver.texts().toString().contains("(V3)"));
        assertEquals("V:0.0,H:0.0,S:0.0", value());

        drag("vSeekBar", 0.5f, 0.3f);
        String v = value();
        assertFalse(v, v.startsWith("V:0.0,"));
        driver.click("btnext");
        assertTrue(driver.texts().toString(), driver.texts().toString().contains("(H3)"));
        driver.click("btninc");
        String h = value();
        assertFalse(h, h.contains("H:0.0,"));
        driver.click("btnext");
        assertTrue(driver.texts().toString(), driver.texts().toString().contains("(shift)"));
        drag("hSeekBar", 0.8f, 0.5f);
        String s = value();
        assertFalse(s, s.endsWith("S:0.0"));
        driver.click("Done");

        assertTrue(a.isFinishing());
        float[] saved = savedFile();
        // The file stores H first, then V, then S, so indexes 1, 0 and 2 rebuild the on-screen
        // order.
        assertEquals(s, "V:" + saved[1] + ",H:" + saved[0] + ",S:" + saved[2]);
        assertEquals(true, SPUtils.get(RuntimeEnvironment.getApplication(), "JIAOZHUNSUCCESS_L", false));

        Activity again = openManualCalibration();
        driver.click("tv_reset_parameter");
        assertTrue(again.isFinishing());
        float[] reset = savedFile();
        assertEquals(0f, reset[0], 0f);
        assertEquals(0f, reset[1], 0f);
        assertEquals(0f, reset[2], 0f);
        // The default here is true, the opposite of the expected value, so a missing key fails
        // just as a true value would.
        assertEquals(false, SPUtils.get(RuntimeEnvironment.getApplication(), "JIAOZHUNSUCCESS_L", true));
    }

    @Test
    public void autoCalibrationOpensUnityAndComesBackAndTheTutorialPlaysFromThisMachine() throws Exception {
        driver.click("iv_gotall");
        driver.click("tv_zidong");
        assertTrue(driver.follow() instanceof AutoCalibrationStartActivity);

        driver.click("bt_start");
        Activity unity = driver.follow();
        assertTrue(unity instanceof UnityPlayerActivity);
        // Finishing the Unity screen and idling must bring back the auto-calibration start screen.
        unity.finish();
        driver.idle();
        assertTrue(driver.current() instanceof AutoCalibrationStartActivity);

        driver.click("bt_jiaocheng");
        Activity tutorial = driver.follow();
        assertTrue(tutorial instanceof CalibrationTutorialsActivity);
        PlayerView player = tutorial.findViewById(R.id.playerview);
        // The tutorial must play the URI given by the e3d.tutorialVideo system property.
        assertEquals(System.getProperty("e3d.tutorialVideo"),
                player.getPlayer().getCurrentMediaItem().localConfiguration.uri.toString());
        driver.click("bt_back");
        assertTrue(driver.current() instanceof AutoCalibrationStartActivity);
    }

    @Test
    public void testModeAfterItsPasswordShowsTheFigures() throws Exception {
        openAdvancedSettings();
        driver.click("ll_goto_test");
        driver.type("et_password", E3DConstant.testPassword);
        driver.click("tv_dialog_common_confirm");
        assertTrue(driver.follow() instanceof TestModeActivity);
        List<String> texts = driver.texts();
        // Expected texts are built from AppE3D's static status fields as they stand at the time of
        // the check.
        assertTrue(texts.toString(), texts.contains("qasc=" + AppE3D.qascStatusL + " param=" + AppE3D.paramStatusL + " load=" + AppE3D.isLoadQascL));
        assertTrue(texts.toString(), texts.contains(AppE3D.init2to3Type + " " + AppE3D.init2to3Status));
    }

    @Test
    public void wrongOrEmptyTestModePasswordKeepsTheDialogWithItsMessage() throws Exception {
        openAdvancedSettings();
        driver.click("ll_goto_test");
        // Confirming with an empty field shows the not-empty message. The wrong password "1234"
        // then shows the error message, and the dialog stays open.
        driver.click("tv_dialog_common_confirm");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.password_not_empty), ShadowToast.getTextOfLatestToast());
        driver.type("et_password", "1234");
        driver.click("tv_dialog_common_confirm");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.password_error), ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // follow then finds no new screen, so test mode was not opened.
        driver.follow();
        assertTrue(driver.current() instanceof MainE3DActivity);
    }
}
