package com.e3d.e3dplayer;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.e3d.e3dplayer.fragment.E3DPlayFragment;
import com.pelvevik.base.pop2.EasyPopup;

import java.lang.reflect.Field;

/** The 2D-to-3D library's add dialog, used as a user uses it. */
public final class Library {
    private Library() {
    }

    /** The library list of a screen. */
    public static E3DPlayFragment playFragment(Activity a) {
        for (Fragment f : ((FragmentActivity) a).getSupportFragmentManager().getFragments()) {
            if (f instanceof E3DPlayFragment) return (E3DPlayFragment) f;
        }
        throw new AssertionError("no play list on " + a);
    }

    /** The add button (tapped again while the screen drops quick repeat taps), then the menu's "album": the add dialog. */
    public static void openAddDialog(AppDriver driver, E3DPlayFragment play) throws Exception {
        Field menu = E3DPlayFragment.class.getDeclaredField("popupWindowSelectFileMenu");
        menu.setAccessible(true);
        assertTrue(driver.await(() -> {
            play.requireView().findViewById(R.id.iv_add).performClick();
            try {
                return menu.get(play) != null;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }, 3000));
        ((EasyPopup) menu.get(play)).findViewById(R.id.ll_xiangce).performClick();
        driver.idle();
    }

    /** The add dialog, once it lists a text: select all and confirm. */
    public static void addAll(AppDriver driver, E3DPlayFragment play, String listed) throws Exception {
        openAddDialog(driver, play);
        driver.await(() -> driver.texts().toString().contains(listed), 5000);
        driver.click("ll_select");
        driver.click("tv_confirm");
    }
}
