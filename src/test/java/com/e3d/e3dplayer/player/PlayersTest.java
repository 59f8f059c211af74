package com.e3d.e3dplayer.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;


import com.e3d.e3dplayer.AppDriver;
import com.e3d.e3dplayer.AppE3D;
import com.e3d.e3dplayer.Library;
import com.e3d.e3dplayer.NewUser;
import com.e3d.e3dplayer.R;
import com.e3d.e3dplayer.greendao.bean.VideoFile;
import com.e3d.e3dplayer.greendao.utitls.DaoUtilsStore;
import com.e3d.e3dplayer.Servers;
import com.e3d.e3dplayer.activity.MainE3DActivity;
import com.e3d.e3dplayer.constant.E3DConstant;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** The players, reached as a new user does: consent, the refused engine start, login by code and a lens film activated. */
@RunWith(RobolectricTestRunner.class)
public class PlayersTest {
    private AppDriver driver;

    @Before
    public void setUp() throws Exception {
        Servers.start(false);
        AppE3D.isGoUnAuthDiaphragmActivity = false;  // a new app process
        driver = new AppDriver();
        driver.start();
        driver.follow();
        driver.click("Agree");
        assertTrue(driver.follow() instanceof MainE3DActivity);
        assertTrue(driver.await(() -> AppE3D.sdkStatus != null, 10000));
    }

    @Test
    public void typedAddressOpensTheWebPlayer() throws Exception {
        logInWithFilm();
        driver.click("Web 3D");
        driver.follow();
        driver.click("go_play");
        assertEquals(driver.texts().toString(), "Please enter an address", ShadowToast.getTextOfLatestToast());

        String page = System.getProperty("e3d.server", "http://127.0.0.1:18080/") + "protocol/agreement";
        driver.type("et_address", page);
        driver.click("go_play");
        Activity web = driver.follow();
        assertTrue(String.valueOf(web), web instanceof PlayWeb3DActivity);
        assertTrue(driver.texts().toString(), driver.texts().contains("[web " + page + "]"));
    }

    /** A library video passes the engine dialog (OK plays) and opens in the video player with its name; closing it writes a play record. */
    @Test
    public void libraryVideoOpensInTheVideoPlayer() throws Exception {
        logInWithFilm();
        libraryWith("clip.mp4");
        driver.click("clip");
        assertTrue(driver.texts().toString(), driver.texts().contains("The 3D engine is not ready"));
        driver.click("tv_dialog_common_confirm");
        assertTrue(driver.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 3000));
        Activity player = driver.follow();

        assertTrue(String.valueOf(player), player instanceof PlayVideo3DActivity);
        assertEquals("clip", ((java.util.List<VideoFile>) player.getIntent().getSerializableExtra("list")).get(0).getName());
        assertTrue(driver.texts().toString(), driver.texts().contains("Initialising the 3D engine..."));
        int records = PlayDataRecordUtils.getPlayDataRecords() == null ? 0 : PlayDataRecordUtils.getPlayDataRecords().size();
        driver.back();
        driver.closeFinished();
        assertEquals(records + 1, PlayDataRecordUtils.getPlayDataRecords().size());
    }

    /** A disparity dragged on the 2D-to-3D video player's settings bar is on the bar again when the file reopens. */
    @Test
    public void changedDisparityIsThereAgainWhenTheVideoReopens() throws Exception {
        logInWithFilm();
        libraryWith("clip.mp4");
        float[] seen = new float[2];
        for (int open = 0; open < 2; open++) {
            driver.click("clip");
            driver.click("tv_dialog_common_confirm");
            driver.awaitScreen(PlayVideo3DActivity.class, 5000);
            android.view.ViewGroup side = (android.view.ViewGroup) driver.find("llControlP");  // the portrait bar; its last icon opens the settings
            side.getChildAt(side.getChildCount() - 1).performClick();
            driver.idle();
            com.e3d.e3dplayer.seekbar.BubbleSeekBar bar = (com.e3d.e3dplayer.seekbar.BubbleSeekBar) driver.find("seekbar_3d_enhance_true");
            seen[open] = bar.getProgressFloat();
            if (open == 0) {
                long t = android.os.SystemClock.uptimeMillis();
                float y = bar.getHeight() / 2f;
                bar.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, bar.getWidth() * 0.1f, y, 0));
                bar.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_MOVE, bar.getWidth() * 0.6f, y, 0));
                bar.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 100, android.view.MotionEvent.ACTION_UP, bar.getWidth() * 0.7f, y, 0));
                driver.idle();
                assertFalse(String.valueOf(seen[0]), seen[0] == bar.getProgressFloat());
                seen[0] = bar.getProgressFloat();
            }
            driver.back();
        }
        assertEquals(seen[0], seen[1], 0.0001f);
    }

    /** Two pictures of the library open in the image player once its surface is up; a swipe to the left moves to the other. */
    @Test
    public void twoPicturesOpenInTheImagePlayerAndASwipeMovesToTheOther() throws Exception {
        logInWithFilm();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO", "android.permission.CAMERA");
        for (String name : new String[]{"left.png", "right.png"}) {
            android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(64, 32, android.graphics.Bitmap.Config.ARGB_8888);
            try (FileOutputStream out = new FileOutputStream(new File(E3DConstant.BASE_PATH, name))) {
                b.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        driver.click("Real-time 2D to 3D");
        driver.follow();
        driver.click("tv_picture");
        Library.addAll(driver, "Format:png");
        driver.click("left");
        driver.click("tv_dialog_common_confirm");
        PlayImage3DActivity player = driver.awaitScreen(PlayImage3DActivity.class, 5000);
        // the GL view reports its surface (GL doesn't run on this machine)
        player.onSurfaceReady(null);
        driver.idle();
        TextView name = player.findViewById(R.id.tv_name);
        TextView index = player.findViewById(R.id.tv_play_index);
        String first = name.getText().toString();
        String at = index.getText().toString();
        assertTrue(at, at.matches("\\d+/\\d+") && !at.endsWith("/1"));
        // the order is swapped on this picture, and swapped back when it is opened again below
        driver.click("iv_sort");

        View view = player.findViewById(R.id.playerSurface);
        long t = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 600, 300, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_MOVE, 300, 300, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 100, android.view.MotionEvent.ACTION_UP, 300, 300, 0));
        driver.idle();
        assertFalse(first, first.equals(name.getText().toString()));
        assertFalse(at, at.equals(index.getText().toString()));

        driver.back();
        driver.click(first);
        driver.click("tv_dialog_common_confirm");
        driver.awaitScreen(PlayImage3DActivity.class, 5000).onSurfaceReady(null);
        driver.idle();
        driver.click("iv_sort");
        assertTrue(DaoUtilsStore.getInstance().getPlayFileDaoUtils().queryAll().stream().noneMatch(VideoFile::isReverse));
    }

    /** A library file deleted from storage is caught before play with the list's own message. */
    @Test
    public void missingFileShowsTheListMessage() throws Exception {
        libraryWith("gone.mp4");
        assertTrue(new File(E3DConstant.BASE_PATH, "gone.mp4").delete());
        driver.click("gone");
        assertTrue(driver.texts().toString(), driver.texts().contains("Some files in the list no longer exist. Delete their entries?"));
        driver.click("tv_delete_all");
        assertFalse(driver.texts().toString(), driver.texts().contains("gone"));
    }

    /** Writes a file to shared storage and adds it to the 2D-to-3D library through the add dialog. */
    private void libraryWith(String name) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO", "android.permission.CAMERA");
        try (FileOutputStream out = new FileOutputStream(new File(E3DConstant.BASE_PATH, name))) {
            out.write(new byte[64]);
        }
        driver.click("Real-time 2D to 3D");
        driver.follow();
        Library.addAll(driver, "Format:mp4");
        String shown = name.substring(0, name.lastIndexOf('.'));
        assertTrue(driver.await(() -> driver.texts().contains(shown), 5000));
    }

    /** Logs in by a code sent to a new phone from the main screen's header, then activates a lens film given to the stand-in. */
    private void logInWithFilm() throws Exception {
        NewUser user = new NewUser(driver);
        try {
            user.logInFromMain();
            user.activateFilm();
        } finally {
            user.done();
        }
        while (!(driver.current() instanceof MainE3DActivity)) driver.back();
    }
}
