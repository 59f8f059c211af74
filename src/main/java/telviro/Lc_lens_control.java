package telviro;

import com.e3d.e3dplayer.device.YeJingGuangShanUtils;
import com.pelvevik.base.BaseApplication;

/**
 * Liquid-crystal lens (grating) switch of the main screen: the same hardware control as
 * YeJingGuangShanUtils, which acts only on the models that have the grating.
 */
public class Lc_lens_control {

    public static boolean open() {
        return YeJingGuangShanUtils.control(BaseApplication.AppContext, true);
    }

    public static boolean close() {
        return YeJingGuangShanUtils.control(BaseApplication.AppContext, false);
    }
}
