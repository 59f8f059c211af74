package com.e3d.e3dplayer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import com.e3d.e3dplayer.activity.MainE3DActivity;
import com.e3d.e3dplayer.constant.E3DConstant;
import com.pelvevik.base.utitls.SPUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Calibration from the app's start: advanced settings behind the device password, manual calibration, test mode. */
@RunWith(RobolectricTestRunner.class)
public class CalibrationTest {
    private AppDriver driver;

    @Before
    public void setUp() throws Exception {
        Servers.start();
        driver = new AppDriver();
        SPUtils.put(RuntimeEnvironment.getApplication(), "isAgreedPrivicy", true);
        SPUtils.put(RuntimeEnvironment.getApplication(), "login_skip", true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        driver.start();
        assertTrue(driver.follow() instanceof MainE3DActivity);
    }

    private void openAdvancedSettings() {
        driver.click("ll_setting");
        System.out.println("SETTING " + driver.texts());
        driver.click("iv_gotall");
        System.out.println("GOTO " + driver.texts());
        driver.click("tv_dialog_common_confirm");
        System.out.println("PWD " + driver.texts());
        driver.type("et_password", E3DConstant.devicePassword);
        driver.click("tv_dialog_common_confirm");
        System.out.println("ADV " + driver.texts());
    }

    @Test
    public void explore() throws Exception {
        openAdvancedSettings();
        driver.click("ll_immediately_calibration");
        Activity a = driver.follow();
        System.out.println("CAL " + a + " " + driver.texts());
    }
}
