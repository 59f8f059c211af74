package com.e3d.e3dplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.e3d.e3dplayer.activity.AiFeatureActivity;
import com.e3d.e3dplayer.activity.MainE3DActivity;
import com.e3d.e3dplayer.activity.TakePhotoE3DActivity;
import com.e3d.e3dplayer.activity.UnAuthDiaphragmActivity;
import com.e3d.e3dplayer.appto3d.AppTo3DActivity;
import com.e3d.e3dplayer.appto3d.capture.ScreenCaptureService;
import com.e3d.e3dplayer.appto3d.overlay.E3dAccessibilityService;
import com.e3d.e3dplayer.appto3d.session.OverlayCoordinator;
import com.e3d.e3dplayer.appto3d.session.OverlaySession;
import com.e3d.e3dplayer.constant.E3DConstant;
import com.e3d.e3dplayer.user.UserUtils;
import com.pelvevik.base.utitls.SPUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** Realtime 2D-to-3D backend choice, App-to-3D and capture for the 2D-to-3D library, from the app's start (consent). */
@RunWith(RobolectricTestRunner.class)
public class TwoToThreeTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private AppDriver driver;

    @Before
    public void setUp() throws Exception {
        Servers.start(false);
        driver = new AppDriver();
        driver.start();
        driver.follow();
        driver.click("Agree");
        assertTrue(driver.follow() instanceof MainE3DActivity);
    }

    private static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    @Test
    public void pickingNpuRunsTheStartBehindTheLicenceAndSettingsShowItsStatus() throws Exception {
        driver.await(() -> AppE3D.sdkStatus != null, 10000);
        driver.click("ll_setting");
        assertTrue(driver.texts().toString(), driver.texts().toString().contains("Computing:GPU"));

        driver.click("iv_cut_2to3");
        PopupWindow pop = shadowOf(app).getLatestPopupWindow();
        View npu = find(pop.getContentView(), "NPU");
        while (!npu.isClickable()) npu = (View) npu.getParent();
        npu.performClick();
        driver.idle();

        assertFalse(pop.isShowing());
        assertEquals("NPU", SPUtils.get(app, "init2to3Type", ""));
        // the licence stand-in refuses, so the 2-to-3 licence gate keeps the start from succeeding
        assertTrue(driver.texts().toString(), driver.texts().contains("Computing:NPU\nStatus:NOK"));
    }

    @Test
    public void appTo3DAsksForItsPermissionsAndOnceGrantedStartsTheSession() throws Exception {
        OverlayCoordinator coordinator = OverlayCoordinator.get();
        driver.click("ll_ai_center");
        driver.click("App to 3D");
        assertTrue(driver.follow() instanceof AppTo3DActivity);
        assertTrue(driver.texts().toString(), driver.texts().contains("Accessibility service"));
        assertTrue(driver.texts().toString(), driver.texts().contains("Notifications"));

        driver.click("bt_start");
        assertEquals("Needed: Accessibility service", ShadowToast.getTextOfLatestToast());
        assertEquals(OverlaySession.State.IDLE, coordinator.session().state());

        // the user opens the system's accessibility settings from the row and turns the service on there, then
        // allows notifications and the camera
        driver.click("Open");
        driver.follow();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, driver.answer(Activity.RESULT_OK, null).getAction());
        assertTrue(E3dAccessibilityService.isEnabled(app));
        for (int i = 0; i < 2; i++) {
            driver.click("Open");
            driver.follow();
            driver.answer(Activity.RESULT_OK, new Intent());
        }
        assertFalse(driver.texts().toString(), driver.texts().contains("Accessibility service"));
        assertFalse(driver.texts().toString(), driver.texts().contains("Notifications"));
        assertTrue(coordinator.isHostReady());

        // Start asks the system for the screen capture; the user refuses: back to idle
        driver.click("bt_start");
        assertEquals(OverlaySession.State.REQUESTING_PERMISSION, coordinator.session().state());
        driver.follow();
        assertTrue(driver.answer(Activity.RESULT_CANCELED, null).getComponent().getClassName().contains("MediaProjectionPermissionActivity"));
        assertEquals(OverlaySession.State.IDLE, coordinator.session().state());

        // the user allows it: the capture service starts with the grant
        driver.click("bt_start");
        driver.follow();
        driver.answer(Activity.RESULT_OK, new Intent());
        Intent capture = shadowOf(app).peekNextStartedService();
        assertEquals(ScreenCaptureService.class.getName(), capture.getComponent().getClassName());
        assertEquals(Activity.RESULT_OK, capture.getIntExtra(ScreenCaptureService.EXTRA_RESULT_CODE, 0));
        // no screen can be captured on this machine (no MediaProjection), so the service gives the session back
        driver.follow();
        assertEquals(OverlaySession.State.IDLE, coordinator.session().state());
    }

    /** Logs in by a code sent to a new phone, from the header of the main screen; a new account leaves the film for later. */
    private void logIn() throws Exception {
        NewUser user = new NewUser(driver);
        try {
            user.logInFromMain();
            user.skipFilm();
        } finally {
            user.done();
        }
        assertTrue(driver.current() instanceof MainE3DActivity);
    }

    /** From the AI centre's realtime 2D-to-3D library, the add menu's camera entry. */
    private void openCapture() throws Exception {
        driver.click("iv_add");
        driver.click("ll_xiangji");
        assertTrue(driver.follow() instanceof TakePhotoE3DActivity);
    }

    private Activity openLibrary() throws Exception {
        logIn();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        driver.click("ll_ai_center");
        driver.click("Real-time 2D to 3D");
        Activity library = driver.follow();
        assertTrue(library instanceof AiFeatureActivity);
        return library;
    }

    @Test
    public void aCaptureResultComesBackToTheLibraryWhichPlaysItThroughItsGates() throws Exception {
        openLibrary();
        openCapture();
        assertTrue(driver.texts().toString(), driver.texts().contains("Tap for a photo, hold for a video"));

        // CameraX has no camera here: the photo is the file the capture screen would hand back as it closes
        File photo = new File(E3DConstant.BASE_PATH, "e3d/photo/IMG_test.jpg");
        photo.getParentFile().mkdirs();
        Files.write(photo.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8});
        Activity camera = driver.current();
        camera.setResult(Activity.RESULT_OK, new Intent().putExtra("fileType", 1).putExtra("path", photo.getAbsolutePath()));
        camera.finish();
        driver.closeFinished();

        // a new account has no lens film activated: the library's play gate sends the user to activate one
        Intent next = shadowOf(app).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(UnAuthDiaphragmActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void cancellingTheCaptureLeavesTheLibraryUnchanged() throws Exception {
        openLibrary();
        java.util.List<String> before = driver.texts();
        openCapture();
        Activity camera = driver.current();
        driver.click("\u2190");
        assertTrue(camera.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(camera).getResultCode());
        driver.closeFinished();

        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(before, driver.texts());
    }
}
