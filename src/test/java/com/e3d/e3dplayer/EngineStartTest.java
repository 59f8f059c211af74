package com.e3d.e3dplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.ixlavio.qas.Qas3DEngineManage;
import com.pelvevik.base.utitls.SPUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** After consent the app starts the 3D engine, which asks the licence server; the refusal keeps its gates shut. */
@RunWith(RobolectricTestRunner.class)
public class EngineStartTest {

    @Test
    public void refusedLicenceLeavesTheEngineUnlicensed() throws Exception {
        Servers.start();
        AppDriver driver = new AppDriver();
        SPUtils.put(RuntimeEnvironment.getApplication(), "isAgreedPrivicy", true);
        AppE3D.permissionInit();
        driver.await(() -> AppE3D.sdkStatus != null, 10000);
        assertEquals("NOK", AppE3D.sdkStatus);
        assertEquals("NOK", Qas3DEngineManage.getQasSDKStatus());
        assertFalse(Qas3DEngineManage.get2to3_LicenseState());
    }
}
