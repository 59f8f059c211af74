package com.e3d.e3dplayer;

import android.app.Activity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.e3d.e3dplayer.fragment.E3DPlayFragment;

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

    /** The add button, then the menu's "album": the add dialog. */
    public static void openAddDialog(AppDriver driver) {
        driver.click("iv_add");
        driver.click("ll_xiangce");
    }

    /** The add dialog, once it lists a text: select all and confirm. */
    public static void addAll(AppDriver driver, String listed) throws Exception {
        openAddDialog(driver);
        driver.await(() -> driver.texts().toString().contains(listed), 5000);
        driver.click("ll_select");
        driver.click("tv_confirm");
    }
}
