package com.e3d.e3dplayer;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The app's start (README): brings up the servers the screens call (Servers), starts the app under Robolectric
 * from its manifest, follows the screens it opens,
 * prints each screen's class and visible texts and saves a picture of it under target/screens.
 * Steps a user takes are given as -Dsteps="click Agree;type etLoginAccount 13800000000;click btLogin" (';' between steps).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-mdpi")
public class AppStart {
    private int shot;

    @Test
    public void start() throws Exception {
        Servers.start();
        AppDriver driver = new AppDriver();
        File dir = new File(System.getProperty("screens", "target/screens"));
        driver.onScreen = a -> show(driver, dir, a);
        driver.start();
        String steps = System.getProperty("steps", "");
        driver.follow();
        for (String step : steps.split(";")) {
            step = step.trim();
            if (step.isEmpty()) continue;
            System.out.println("[start] > " + step);
            String[] p = step.split(" ", 3);
            switch (p[0]) {
                case "click": driver.click(step.substring(6)); break;
                case "type": driver.type(p[1], p.length > 2 ? p[2] : ""); break;
                case "back": driver.back(); break;
                case "wait": Thread.sleep(Long.parseLong(p[1])); driver.idle(); break;
                default: throw new IllegalArgumentException("unknown step " + step);
            }
            int opened = driver.opened();
            driver.follow();
            if (driver.opened() == opened) show(driver, dir, driver.current());
        }
    }

    private void show(AppDriver driver, File dir, Activity a) {
        System.out.println("[start] screen: " + (a == null ? "(none)" : a.getClass().getName()));
        System.out.println("[start] texts: " + driver.texts());
        try {
            File f = driver.snapshot(dir, String.format("%02d-%s", ++shot, a == null ? "none" : a.getClass().getSimpleName()));
            if (f != null) System.out.println("[start] picture: " + f);
        } catch (Exception e) {
            System.out.println("[start] no picture: " + e);
        }
    }
}
