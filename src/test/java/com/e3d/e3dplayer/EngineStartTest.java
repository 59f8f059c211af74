/*
 * Drives the app under Robolectric to check what the engine start does when the licence server
 * started by Servers refuses it. Each test resets the static AppE3D engine fields, reaches consent
 * through the UI or by writing the isAgreedPrivicy preference, and then polls until
 * AppE3D.sdkStatus is set. After that it checks how the refusal shows in the settings tab and at
 * the library's play gate. The last test takes no engine path: it only round-trips ASSettings
 * calibration data through its export and import.
 */
package com.e3d.e3dplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.e3d.e3dplayer.activity.UnAuthDiaphragmActivity;
import com.e3d.e3dplayer.fragment.E3DPlayFragment;
import com.ixlavio.qas.ASSettings;
import com.ixlavio.qas.Qas3DEngineManage;
import com.ixlavio.qasload.Qas3DEngineSDK;
import com.pelvevik.base.pop2.EasyPopup;
import com.pelvevik.base.utitls.SPUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

/** After consent the app starts the 3D engine, which asks the licence server; the refusal keeps its gates shut. */
@RunWith(RobolectricTestRunner.class)
public class EngineStartTest {
    private AppDriver driver;

    @Before
    public void setUp() throws Exception {
        // Passing false skips the IM server; the backend and licence servers are started only if
        // their ports do not already answer.
        Servers.start(false);
        driver = new AppDriver();
        // Both static fields are cleared so that each wait for a non-null status is met only by
        // this test's own engine start.
        AppE3D.sdkStatus = null;
        AppE3D.qascSDKInit = false;
    }

    @Test
    public void refusedLicenceLeavesTheEngineUnlicensed() throws Exception {
        SPUtils.put(RuntimeEnvironment.getApplication(), "isAgreedPrivicy", true);
        // Consent is written straight to preferences, so the engine start is called without going
        // through the consent screen.
        AppE3D.permissionInit();
        driver.await(() -> AppE3D.sdkStatus != null, 10000);
        assertEquals("NOK", AppE3D.sdkStatus);
        // The engine manager's own status and its 2-to-3 licence state must agree with AppE3D's
        // refused result.
        assertEquals("NOK", Qas3DEngineManage.getQasSDKStatus());
        assertFalse(Qas3DEngineManage.get2to3_LicenseState());
    }

    /** A new user agrees, the engine start is refused, and the settings tab says so; the qasc and parameter lines stay hidden. */
    @Test
    public void settingsTabShowsTheRefusedEngine() throws Exception {
        agreeAndWaitForTheEngine();
        assertNotEquals(Qas3DEngineSDK.Qas3DEngine.SUCCESS, AppE3D.status);
        // The default passed is true, so this passes only if the start stored an explicit false
        // under LOADQASCSUCCESS_L.
        assertFalse((Boolean) SPUtils.get(RuntimeEnvironment.getApplication(), "LOADQASCSUCCESS_L", true));

        driver.click("Settings");

        String shown = driver.texts().toString();
        assertTrue(shown, shown.contains("Engine:SDK->NOK"));
        // The qasc line is expected to be absent from the settings text, not shown as failed.
        assertFalse(shown, shown.contains("qascL->"));
    }

    /** With the licence refused, tapping a library file shows QasSDkInitDialog: cancel starts the engine again, OK goes on to play. */
    @Test
    public void playGateShowsTheEngineDialog() throws Exception {
        agreeAndWaitForTheEngine();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO", "android.permission.CAMERA");
        // A 64-byte file in the base path is enough for the library to list it under the name
        // "clip".
        File clip = new File(com.e3d.e3dplayer.constant.E3DConstant.BASE_PATH, "clip.mp4");
        try (FileOutputStream out = new FileOutputStream(clip)) {
            out.write(new byte[64]);
        }
        driver.click("Real-time 2D to 3D");
        Activity feature = driver.follow();
        Library.addAll(driver, "Format:mp4");
        RecyclerView list = feature.findViewById(R.id.recyclerView);
        // The list fills asynchronously, so the test polls for up to 5000 ms for its first row.
        assertTrue(driver.texts().toString(), driver.await(() -> list.getChildCount() > 0, 5000));

        driver.click("clip");
        assertTrue(driver.texts().toString(), driver.texts().contains("The 3D engine is not ready"));

        // The status is cleared so that the retry's outcome can be seen as a fresh result.
        AppE3D.sdkStatus = null;
        driver.click("Initialise again");
        assertTrue(driver.await(() -> "3D engine failed to start".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertEquals("NOK", Qas3DEngineManage.getQasSDKStatus());

        driver.click("clip");
        // Confirming goes past the engine gate even though the status is still NOK.
        driver.click("tv_dialog_common_confirm");
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        // not logged in, so the play path's next gate is the lens film activation
        assertEquals(UnAuthDiaphragmActivity.class.getName(), next.getComponent().getClassName());
    }

    /** Calibration values exported with ASSettings' own export come back the same when imported through ASSettings. */
    @Test
    public void exportedCalibrationImportsBackWithTheSameValues() throws Exception {
        ASSettings settings = new ASSettings(RuntimeEnvironment.getApplication());
        settings.setDHVOList("1.5,2.25,0.125,3,4,6", false);
        settings.set_camera_size(1280, 960, false);
        String exported = settings.get_file_for_q(false, "zxcasdfagasgsagasg");

        // The values are overwritten first, so the asserts below can only pass if the import
        // restored them.
        settings.setDHVOList("0,0,0,0,0,5", false);
        settings.set_camera_size(640, 480, false);
        settings.set_file_for_q(exported, false);

        assertEquals("1.5,2.25,0.125,3,4,6", settings.getDHVOList());
        assertEquals(1280, settings.get_camera_size(false)[0]);
        assertEquals(exported, settings.get_file_for_q(false, "zxcasdfagasgsagasg"));
        // A different key gets the "error key" string back instead of the export.
        assertEquals("error key", settings.get_file_for_q(false, "other"));

        // on a device whose language writes a decimal comma, A, B and w come back too
        java.util.Locale language = java.util.Locale.getDefault();
        // The German locale writes decimals as 1,25, which could clash with the comma-separated
        // format; the A, B and w coefficients must still survive.
        java.util.Locale.setDefault(java.util.Locale.GERMANY);
        try {
            float[] abw = {1.25f, 2.5f, 0.125f, 0.25f, 0.75f};
            settings.setDHVOCoefs(abw, false);
            String german = settings.get_file_for_q(false, "zxcasdfagasgsagasg");
            settings.setDHVOCoefs(new float[5], false);
            settings.set_file_for_q(german, false);
            assertArrayEquals(abw, settings.getDHVOCoefs(), 1e-6f);
        } finally {
            // The default locale is restored so that later tests do not format numbers with a
            // decimal comma.
            java.util.Locale.setDefault(language);
        }

        // portrait and landscape keep their own shift scale
        settings.setShiftCoefs(new float[]{0, 0, 0, 0, 2f}, true);
        // A true flag writes the portrait scale (2), and this landscape write of 3 must leave it
        // unchanged.
        settings.setShiftCoefs(new float[]{0, 0, 0, 0, 3f}, false);
        assertEquals(2f, settings.getShiftCoefs_port()[4], 0f);
    }

    /**
     * Walks the UI from the launcher through Agree, then requires that the engine start finished
     * with NOK within 10 s.
     */
    private void agreeAndWaitForTheEngine() throws Exception {
        driver.start();
        driver.follow();
        driver.click("Agree");
        driver.follow();
        assertTrue(driver.await(() -> AppE3D.sdkStatus != null, 10000));
        assertEquals("NOK", AppE3D.sdkStatus);
    }
}
