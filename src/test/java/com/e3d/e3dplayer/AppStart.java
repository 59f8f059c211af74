package com.e3d.e3dplayer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

/**
 * The app's start (README): brings up the servers the screens call (Servers), starts the app under Robolectric
 * from its manifest, follows the screens it opens,
 * prints each screen's class and visible texts and saves a picture of it under target/screens.
 * Steps a user takes are given as -Dsteps="click Agree;type etLoginAccount 13800000000;click btLogin" (';' between steps).
 * Steps for the system's screens: allow, deny, pick <file>, and share <file> (another app shares a file into this one).
 * After each step the toasts the app showed are printed. -Dfiles names a folder of the user's own files, put on the device's shared storage (under the folder's name) before the app starts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-mdpi")
public class AppStart {
    private int shot;

    @Test
    public void start() throws Exception {
        Servers.start();
        // the native graphics library starts on the main thread, as on a device; the first image loader thread to
        // start it could not find java.nio's classes and ended the JVM
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
        AppDriver driver = new AppDriver();
        String files = System.getProperty("files");
        if (files != null) copy(Paths.get(files), Environment.getExternalStorageDirectory().toPath().resolve(Paths.get(files).getFileName()));
        File dir = new File(System.getProperty("screens", "target/screens"));
        driver.onScreen = a -> show(driver, dir, a);
        driver.start();
        String steps = System.getProperty("steps", "");
        driver.follow();
        showToasts(driver);
        for (String step : steps.split(";")) {
            step = step.trim();
            if (step.isEmpty()) continue;
            System.out.println("[start] > " + step);
            String[] p = step.split(" ", 3);
            int opened = driver.opened();
            switch (p[0]) {
                case "click": driver.click(step.substring(6)); break;
                case "type": driver.type(p[1], p.length > 2 ? p[2] : ""); break;
                case "back": driver.back(); break;
                case "allow": driver.answer(Activity.RESULT_OK, new Intent()); break;
                case "deny": driver.answer(Activity.RESULT_CANCELED, null); break;
                case "pick": driver.answer(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(onDevice(step.substring(5))))); break;
                case "share": driver.share(onDevice(step.substring(6))); break;
                case "wait": Thread.sleep(Long.parseLong(p[1])); driver.idle(); break;
                default: throw new IllegalArgumentException("unknown step " + step);
            }
            driver.follow();
            if (driver.opened() == opened) show(driver, dir, driver.current());
            showToasts(driver);
        }
    }

    /** A file the user names: a path on the device's shared storage (as the file selector lists it), or an absolute one. */
    private static File onDevice(String name) {
        File f = new File(name);
        return f.isAbsolute() ? f : new File(Environment.getExternalStorageDirectory(), name);
    }

    private static void showToasts(AppDriver driver) {
        for (String toast : driver.newToasts()) System.out.println("[start] toast: " + toast);
    }

    private static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> all = Files.walk(from)) {
            for (Path f : (Iterable<Path>) all::iterator) {
                Path target = to.resolve(from.relativize(f).toString());
                if (Files.isDirectory(f)) Files.createDirectories(target);
                else Files.copy(f, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        System.out.println("[start] the device holds " + to);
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
