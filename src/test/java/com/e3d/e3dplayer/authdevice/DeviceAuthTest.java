package com.e3d.e3dplayer.authdevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;


import com.e3d.e3dplayer.AppDriver;
import com.e3d.e3dplayer.Library;
import com.e3d.e3dplayer.NewUser;
import com.e3d.e3dplayer.R;
import com.e3d.e3dplayer.Servers;
import com.e3d.e3dplayer.activity.ApplyE3DActivity;
import com.e3d.e3dplayer.activity.DiaphragmManageActivity;
import com.e3d.e3dplayer.activity.UnAuthDeviceActivity;
import com.e3d.e3dplayer.activity.UnAuthDiaphragmActivity;
import com.e3d.e3dplayer.activity.UpdateDiaphragmActivity;
import com.e3d.e3dplayer.bean.E3DAuthDeviceInfoBean;
import com.pelvevik.base.utitls.JsonUtil;
import com.pelvevik.base.utitls.SPUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Device authorisation and film activation, on a model that needs device authorisation (JKW_N12). */
@RunWith(RobolectricTestRunner.class)
public class DeviceAuthTest {
    private AppDriver driver;
    private NewUser user;
    private String serial;
    private boolean clipAdded;

    @Before
    public void setUp() throws Exception {
        Servers.start(false);
        driver = new AppDriver();
        user = new NewUser(driver);
        ShadowBuild.setModel("JKW_N12");
        // the device's serial number, as its system property holds it
        serial = "SN" + System.nanoTime();
        ShadowSystemProperties.override("ro.serialno", serial);
    }

    @After
    public void tearDown() {
        user.done();
    }

    private String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** The app's local 3-day trial on this device, as the app keeps it, ended a day ago. */
    private static void trialEndedADayAgo() {
        E3DAuthDeviceInfoBean trial = new E3DAuthDeviceInfoBean();
        trial.setLocal(true);
        trial.setExpireType(1);
        trial.setExpireTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                .format(new Date(System.currentTimeMillis() - 24L * 3600 * 1000)));
        SPUtils.put(RuntimeEnvironment.getApplication(), AuthDeviceUtils.SP_AUTHDEVICEINFO_KEY, JsonUtil.obj2json(trial));
    }

    /** On the main screen: puts a clip in the real-time 2D-to-3D library and taps it; returns the screen the play gate opens. */
    private Activity playAClip() throws Exception {
        if (!clipAdded) {
            File folder = new File(com.e3d.e3dplayer.constant.E3DConstant.BASE_PATH, "Clips" + System.nanoTime());
            assertTrue(folder.mkdirs());
            File clip = new File(folder, "clip.mp4");
            try (FileOutputStream out = new FileOutputStream(clip)) {
                out.write(new byte[64]);
            }
            driver.click(string(R.string.ai_center_realtime_title));
            driver.follow();
            Library.openAddDialog(driver);
            driver.click(folder.getName());
            driver.find("clip");
            driver.click("ll_select");
            driver.click("tv_confirm");
            assertTrue(driver.texts().toString(), driver.await(() -> driver.texts().contains("clip"), 5000));
            clipAdded = true;
        }
        driver.click("clip");
        // the licence stand-in refuses, so the engine's own dialog comes first: the user goes on
        driver.click("tv_dialog_common_confirm");
        return driver.awaitScreen(UnAuthDeviceActivity.class, 5000);
    }

    /** The play gate sends a device whose trial has ended to the unauthorised-device screen with its id; an application shows as pending at the next play. */
    @Test
    public void playGateShowsTheDeviceIdAndAnApplicationShowsPending() throws Exception {
        trialEndedADayAgo();
        user.agreeLogInAndSkipFilm();
        assertTrue(playAClip() instanceof UnAuthDeviceActivity);
        assertTrue(driver.texts().toString(), driver.texts().toString().contains(string(R.string.device_id) + ":" + serial));
        assertTrue(driver.texts().toString(), !driver.texts().contains(string(R.string.apply_ing)));

        driver.click("bt_apply");
        assertTrue(driver.follow() instanceof ApplyE3DActivity);
        driver.type("et_content", "for the showroom");
        driver.click("bt_apply");
        assertTrue(driver.await(() -> "Submitted".equals(NewUser.toast()), 5000));
        driver.await(() -> false, 600);  // a user pauses between taps

        assertTrue(playAClip() instanceof UnAuthDeviceActivity);
        assertTrue(driver.texts().toString(), driver.await(() -> driver.texts().contains(string(R.string.apply_ing)), 5000));
    }

    /** An empty field and an unknown serial each show the screen's message; a given serial activates, is listed in film management with its QR, and is renamed there. */
    @Test
    public void filmSerialActivatesIsListedWithItsQrAndIsRenamed() throws Exception {
        ShadowBuild.setModel("robolectric");  // a model without device authorisation: the film is what lets it play
        user.agreeAndLogIn();
        driver.awaitScreen(UnAuthDiaphragmActivity.class, 5000);
        driver.click("bt_apply");
        assertEquals(string(R.string.please_input_serialsn), NewUser.toast());
        driver.type("et_serialSn", "NOSUCH");
        driver.click("bt_apply");
        assertTrue(driver.texts().toString(), driver.await(() -> driver.texts().contains("unknown serial number NOSUCH"), 5000));
        driver.click("tv_ok");

        String film = Servers.film();
        driver.type("et_serialSn", film);
        driver.click("bt_apply");
        assertTrue(driver.texts().toString(), driver.await(() -> driver.texts().contains(string(R.string.diaphragm_action_ok_hint)), 5000));
        driver.click("tv_ok");
        driver.follow();
        while (!(driver.current() instanceof com.e3d.e3dplayer.activity.MainE3DActivity)) driver.back();

        driver.click("ll_setting");
        driver.click("ll_unpermit");
        Activity manage = driver.follow();
        assertTrue(manage instanceof DiaphragmManageActivity);
        assertEquals(film, ((android.widget.TextView) manage.findViewById(R.id.tv_mopian_code)).getText().toString());
        assertNotNull(((BitmapDrawable) ((ImageView) manage.findViewById(R.id.iv_qrcode)).getDrawable()).getBitmap());

        driver.click("iv_edit");
        assertTrue(driver.follow() instanceof UpdateDiaphragmActivity);
        driver.type("et_device_name", "Living room");
        driver.click("bt_apply");
        assertTrue(driver.texts().toString(), driver.await(() -> {
            try {
                return driver.follow() instanceof DiaphragmManageActivity && driver.texts().contains("Living room");
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }, 5000));
    }
}
