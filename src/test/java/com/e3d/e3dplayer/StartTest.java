/*
 * Checks how the launcher routes on consent and login state, with all local servers running,
 * including IM. A first run shows the agreement and then the main screen; a run with consent
 * already stored and no login goes to the login screen.
 */
package com.e3d.e3dplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.e3d.e3dplayer.activity.LoginE3DActivity;
import com.e3d.e3dplayer.activity.MainE3DActivity;
import com.e3d.e3dplayer.activity.PrivacyPolicyWebActivity;
import com.pelvevik.base.utitls.SPUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's start: the launcher asks for consent on a first run, then routes on login state. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private AppDriver driver;

    @Before
    public void setUp() throws Exception {
        Servers.start();
        driver = new AppDriver();
    }

    @Test
    public void firstRunAsksConsentAndAgreeGoesToTheMainScreen() throws Exception {
        driver.start();
        assertTrue(driver.follow() instanceof PrivacyPolicyWebActivity);
        assertTrue(driver.texts().toString(), driver.texts().toString().contains("e3dplayer_agreement_"));

        driver.click("Agree");

        // The default is false, so only a value stored by Agree passes.
        assertEquals(true, SPUtils.get(RuntimeEnvironment.getApplication(), "isAgreedPrivicy", false));
        assertTrue(driver.follow() instanceof MainE3DActivity);
    }

    @Test
    public void laterRunWithoutLoginGoesToTheLoginScreen() throws Exception {
        // Consent is preset, so the consent screen is skipped.
        SPUtils.put(RuntimeEnvironment.getApplication(), "isAgreedPrivicy", true);
        driver.start();
        assertTrue(driver.follow() instanceof LoginE3DActivity);
    }
}
