package com.e3d.e3dplayer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Build;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.e3d.e3dplayer.AppDriver;
import com.e3d.e3dplayer.NewUser;
import com.e3d.e3dplayer.Servers;
import com.e3d.e3dplayer.greendao.utitls.DaoUtilsStore;
import com.e3d.e3dplayer.params.ParamConstant;
import com.pelvevik.base.utitls.SPUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** The main screen, the local 3D library, settings and sharing into the app, logged in, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private AppDriver driver;
    private NewUser user;
    private File dir;

    @Before
    public void setUp() throws Exception {
        Servers.start(false);
        driver = new AppDriver();
        user = new NewUser(driver);
        SPUtils.put(app, "isAgreedPrivicy", true);
        // the user has allowed the app to read pictures and videos
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        // a folder of the run's own files on the device's storage, where the add dialog looks
        dir = new File(ParamConstant.BASE_PATH, "Movies" + System.nanoTime());
        assertTrue(dir.mkdirs());
    }

    @After
    public void tearDown() {
        user.done();
        // the run's files go, so the next test's folder is the only one on the storage
        File[] files = dir.listFiles();
        if (files != null) for (File f : files) f.delete();
        dir.delete();
    }

    private File file(String name, int size) throws Exception {
        File f = new File(dir, name);
        Files.write(f.toPath(), new byte[size]);
        return f;
    }

    /** Taps again, as a user would, until the tap shows (the play tab drops taps closer than half a second). */
    private void tapUntil(String id, java.util.function.BooleanSupplier shows) throws InterruptedException {
        assertTrue(driver.texts().toString(), driver.await(() -> {
            if (shows.getAsBoolean()) return true;
            driver.click(id);
            return shows.getAsBoolean();
        }, 3000));
    }

    private void tapUntil(String id, String shows) throws InterruptedException {
        tapUntil(id, () -> driver.texts().contains(shows));
    }

    /** Opens the add dialog on the current type, opens the run's folder and adds all it lists. */
    private void addAll(String expected) throws InterruptedException {
        tapUntil("iv_add", "All files");
        driver.click(dir.getName());
        driver.find(expected);  // the folder's list shows it (scrolled to if need be)
        driver.click("ll_select");
        driver.click("tv_confirm");
        assertTrue(driver.texts().toString(), driver.await(() -> !driver.texts().contains("All files") && driver.texts().contains(expected), 5000));
    }

    private boolean stored(int type, File f) {
        return DaoUtilsStore.getInstance().getPlayFileDaoUtils().existFilePath(type, true, f.getPath());
    }

    @Test
    public void mainScreenHasThreeTabsAndSettingsShowsModelVersionAndEngine() throws Exception {
        assertTrue(user.loginByCode(NewUser.newPhone()) instanceof MainE3DActivity);
        List<String> texts = driver.texts();
        assertTrue(texts.toString(), texts.containsAll(List.of("3D Player", "Settings", "AI")));
        driver.click("ll_setting");
        assertTrue(driver.texts().toString(), driver.texts().contains(Build.MODEL));
        assertTrue(driver.texts().toString(), driver.texts().toString().contains("v1.0.0(1)"));  // the manifest's version
        // the engine's status as the refused licence leaves it
        assertTrue(((android.widget.TextView) driver.find("tv_trial_time")).getText().toString().startsWith("Engine:SDK->"));
    }

    @Test
    public void localFilesListByTypeKeepIn4ColumnsAndMultiSelectDeleteRemovesOne() throws Exception {
        File first = file("first.mp4", 2048);
        File second = file("second.mp4", 4096);
        File photo = file("photo.jpg", 2048);
        user.loginByCode(NewUser.newPhone());
        driver.click("ll_home");

        addAll("second");
        assertTrue(driver.texts().containsAll(List.of("first", "second")));
        assertFalse(driver.texts().contains("photo"));
        tapUntil("tv_picture", () -> !driver.texts().contains("first"));
        addAll("photo");
        assertFalse(driver.texts().contains("first"));
        assertTrue(stored(2, first) && stored(2, second) && stored(1, photo));

        tapUntil("tv_video", "first");
        tapUntil("iv_yiwen", this::popupShows);
        driver.click("ll_banmian_sort");
        assertEquals(4, SPUtils.get(app, "banmian_sort_count", 2));
        RecyclerView list = (RecyclerView) driver.find("recyclerView");
        assertEquals(4, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        assertTrue(driver.texts().toString(), driver.texts().containsAll(List.of("first", "second")));

        tapUntil("iv_yiwen", this::popupShows);
        driver.click("ll_pilxus");
        driver.click("first");
        driver.click("iv_delete");
        assertTrue(driver.texts().contains("Delete the selected files from the list?"));
        driver.await(() -> false, 600);  // the dialog drops a second tap within 500 ms
        driver.click("tv_dialog_common_confirm");
        assertFalse(driver.texts().toString(), driver.texts().contains("first"));
        assertTrue(driver.texts().toString(), driver.texts().contains("second"));
        assertFalse(stored(2, first));
        assertTrue(stored(2, second) && stored(1, photo));
    }

    private boolean popupShows() {
        android.widget.PopupWindow p = shadowOf(app).getLatestPopupWindow();
        return p != null && p.isShowing();
    }

    @Test
    public void logoutWithCleanListEmptiesTheLibrary() throws Exception {
        File clip = file("clip.mp4", 2048);
        user.loginByCode(NewUser.newPhone());
        driver.click("ll_home");
        addAll("clip");
        driver.click("ll_user");
        assertTrue(driver.follow() instanceof MeSettingActivity);
        driver.click("bt_exit");
        driver.click("ck_protol");
        driver.click("tv_dialog_common_confirm");
        driver.await(() -> !com.e3d.e3dplayer.user.UserUtils.isLogin(), 10000);
        assertTrue(driver.follow() instanceof LoginE3DActivity);
        assertFalse(stored(2, clip));
    }

    @Test
    public void aFileSharedIntoTheAppIsShownAndPlayingItAddsItToThePlayList() throws Exception {
        File clip = file("shared.mp4", 3072);
        // a new process of the app: its 3D engine starts at the first play
        com.e3d.e3dplayer.AppE3D.qascSDKInit = false;
        com.e3d.e3dplayer.AppE3D.sdkStatus = null;
        user.loginByCode(NewUser.newPhone());
        assertTrue(driver.share(clip) instanceof ShareActivity);
        assertTrue(driver.texts().toString(), driver.texts().containsAll(List.of("File name:shared.mp4", "File type:Video", "File size:3.00KB", "Add to the play list")));

        // play: the camera for eye tracking is allowed; the 3D engine starts and the user plays again once it has,
        // passing its licence refusal; a new account's play gate asks for a lens film, activated before playing again
        driver.click("tv_play");
        driver.click("OK");
        driver.follow();
        driver.answer(android.app.Activity.RESULT_OK, new android.content.Intent());
        assertEquals("The 3D engine is starting, please try again in a moment", NewUser.toast());
        assertTrue(driver.await(() -> com.e3d.e3dplayer.AppE3D.sdkStatus != null, 10000));
        driver.click("tv_play");
        driver.click("OK");
        user.activateFilm();
        while (!(driver.current() instanceof ShareActivity)) driver.back();
        assertFalse(stored(2, clip));
        driver.click("tv_play");
        driver.click("OK");
        assertTrue(driver.follow() instanceof com.e3d.e3dplayer.player.PlayVideo3DActivity);
        assertTrue(stored(2, clip));
    }

    @Test
    public void aFolderWithNoVideoOrPictureShowsTheDialogsMessage() throws Exception {
        file("notes.txt", 10);
        user.loginByCode(NewUser.newPhone());
        driver.click("ll_home");
        tapUntil("iv_add", "All files");
        driver.click(dir.getName());
        assertTrue(driver.texts().toString(), driver.texts().contains("该目录下暂无视频或图片文件"));
    }
}
