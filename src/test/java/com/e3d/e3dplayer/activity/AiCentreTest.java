/*
 * Exercises the AI centre from a logged-in new user: opening each feature card, uploading a
 * picture for cloud conversion and following its record through download and deletion, a forced
 * logout pushed over MQTT, and the version check with its APK download. setUp starts the servers,
 * the AppDriver and a NewUser, and tearDown calls user.done(). The conversion test checks both the
 * screens and the server's own record list, which serverRecords fetches with the logged-in user's
 * token; recordId reads the id from that list. publish plays the backend's role on the broker, and
 * the version test sets a system property for the backend's latest version around the check.
 */
package com.e3d.e3dplayer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.e3d.e3dplayer.AppDriver;
import com.e3d.e3dplayer.NewUser;
import com.e3d.e3dplayer.R;
import com.e3d.e3dplayer.Servers;
import com.e3d.e3dplayer.constant.E3DConstant;
import com.e3d.e3dplayer.fragment.E3DConvertServiceFragment;
import com.e3d.e3dplayer.fragment.E3DOnlineVideoFragment;
import com.e3d.e3dplayer.fragment.E3DPlayFragment;
import com.e3d.e3dplayer.greendao.utitls.DaoUtilsStore;
import com.e3d.e3dplayer.user.UserUtils;

import com.e3d.e3dplayer.appupdate.DownAPKService;
import com.e3d.e3dplayer.mqtt.MqttService;
import com.e3d.e3dplayer.device.E3DDeviceUtils;

import org.eclipse.paho.mqttv5.client.MqttClient;
import org.eclipse.paho.mqttv5.client.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** The AI centre's features and the cloud conversion, tried from the app's start by a new user who logs in. */
@RunWith(RobolectricTestRunner.class)
public class AiCentreTest {
    private AppDriver driver;
    private NewUser user;

    @Before
    public void setUp() throws Exception {
        Servers.start(false);
        driver = new AppDriver();
        user = new NewUser(driver);
    }

    @After
    public void tearDown() {
        user.done();
    }

    private String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * Returns the fragment placed in the R.id.content container of a FragmentActivity; the cast
     * fails on any other activity, and an AssertionError is thrown when no fragment sits in that
     * container.
     */
    private static Fragment hosted(Activity a) {
        for (Fragment f : ((FragmentActivity) a).getSupportFragmentManager().getFragments()) {
            if (f.getId() == R.id.content) return f;
        }
        throw new AssertionError("no feature on " + a);
    }

    /**
     * Clicks the card by its shown title and checks that the feature screen opened with that same
     * title, so a card that opens the wrong feature fails here.
     */
    private Activity openCard(String title) throws Exception {
        driver.click(title);
        Activity a = driver.follow();
        assertTrue(a.toString(), a instanceof AiFeatureActivity);
        assertEquals(title, ((TextView) a.findViewById(R.id.tv_title)).getText().toString());
        return a;
    }

    @Test
    public void aiCentreOpensEachFeature() throws Exception {
        user.agreeLogInAndSkipFilm();
        assertTrue(hosted(openCard(string(R.string.ai_center_realtime_title))) instanceof E3DPlayFragment);
        driver.click("iv_back");
        // The condition never holds, so this waits the full 600 ms, a pause between taps before
        // the next card is opened.
        driver.await(() -> false, 600);
        assertTrue(hosted(openCard(string(R.string.ai_center_web_title))) instanceof E3DOnlineVideoFragment);
        driver.click("iv_back");
        driver.await(() -> false, 600);
        assertTrue(hosted(openCard(string(R.string.ai_center_make_title))) instanceof E3DConvertServiceFragment);
    }

    /** The server's conversion records of the logged-in user, as the records screen asks for them. */
    private static String serverRecords() throws Exception {
        // The server address comes from the e3d.server system property, with a local default.
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("e3d.server", "http://127.0.0.1:18080/") + "convert/list").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        // Sends the stored token of the logged-in user, so the list returned is that user's
        // records only.
        c.setRequestProperty("token", UserUtils.getUserInfo().getToken());
        c.getOutputStream().write("{\"page\":1,\"limit\":13}".getBytes(StandardCharsets.UTF_8));
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** A tap at x on a view (down and up). */
    private void tap(View v, float x) {
        long t = SystemClock.uptimeMillis();
        // Down and up share the down time t and land at mid-height; the up event comes 50 ms later
        // so the view sees a short tap.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, v.getHeight() / 2f, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, v.getHeight() / 2f, 0));
        // Lets the main looper run so the tap's effects are applied before the caller checks them.
        driver.idle();
    }

    @Test
    public void uploadedPictureIsListedWithItsStrengthDownloadsAndDeletes() throws Exception {
        // a picture the user took earlier
        File picture = new File(android.os.Environment.getExternalStorageDirectory(), "DCIM/beach.jpg");
        picture.getParentFile().mkdirs();
        Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        user.agreeLogInAndSkipFilm();
        Activity feature = openCard(string(R.string.ai_center_make_title));
        assertTrue(hosted(feature) instanceof E3DConvertServiceFragment);

        driver.click("tv_update");
        assertEquals(string(R.string.please_select_file), NewUser.toast());

        driver.click("ll_add");
        driver.click("ll_xiangce");
        assertTrue(driver.follow() instanceof com.zlylib.fileselectorlib.FileSelectorActivity);
        driver.click("DCIM/beach.jpg");
        assertEquals(feature, driver.follow());
        assertEquals(View.VISIBLE, feature.findViewById(R.id.iv_img).getVisibility());

        // the middle of the three strengths (12), then the disclaimer, then upload
        View strength = feature.findViewById(R.id.seekBarThree);
        // Draws the bar once into a bitmap of its own size; createBitmap rejects a zero width or
        // height, so the bar must already be laid out here.
        strength.draw(new Canvas(Bitmap.createBitmap(strength.getWidth(), strength.getHeight(), Bitmap.Config.ARGB_8888)));
        tap(strength, strength.getWidth() / 2f);
        driver.click("ck_fl");
        driver.click("tv_update");
        assertTrue(String.valueOf(NewUser.toast()), driver.await(() -> driver.texts().contains("View records"), 10000));
        // serverRecords() is called once for the failure message and once for the check, so each
        // assertion sees a fresh fetch.
        assertTrue(serverRecords(), serverRecords().contains("\"fileName\":\"beach.jpg\""));
        assertTrue(serverRecords(), serverRecords().contains("\"strength3DParam\":\"12.0\""));

        driver.click("View records");
        Activity records = driver.follow();
        assertTrue(records instanceof ConvertRecordActivity);
        RecyclerView rows = records.findViewById(R.id.recyclerView);
        assertTrue(driver.await(() -> rows.getChildCount() == 1, 5000));
        assertTrue(driver.texts().toString(), driver.texts().contains(string(R.string.picture)));

        // the finished job downloads into the library, also while the user is out of the app
        File done = new File(E3DConstant.CONVERT_FILE_PATH, "convert-" + recordId() + "-beach.jpg");
        rows.getChildAt(0).findViewById(R.id.iv_download).performClick();
        // The app is left during the download, so the file must still complete while the app is in
        // the background.
        driver.leave();
        // Completion is judged by the downloaded size equalling the uploaded picture's size.
        driver.await(() -> done.length() == picture.length(), 10000);
        driver.idle();
        driver.comeBack();
        assertTrue(driver.await(() -> driver.texts().contains(string(R.string.yet_download)), 10000));
        assertEquals(picture.length(), done.length());
        // Counts library entries whose path is the downloaded file; a second download must not add
        // a duplicate, so the count stays 1.
        java.util.function.LongSupplier inLibrary = () -> DaoUtilsStore.getInstance().getPlayFileDaoUtils().queryAll().stream()
                .filter(v -> done.getPath().equals(v.getPath())).count();
        assertEquals(1, inLibrary.getAsLong());
        // downloaded again, it is still listed once
        done.delete();
        rows.getChildAt(0).findViewById(R.id.iv_download).performClick();
        driver.await(() -> done.length() == picture.length(), 10000);
        // Waits the full 500 ms after the file completes so that any second library insert would
        // already have happened before counting.
        driver.await(() -> false, 500);
        assertEquals(1, inLibrary.getAsLong());

        rows.getChildAt(0).findViewById(R.id.iv_delete).performClick();
        driver.idle();
        driver.click("tv_dialog_common_confirm");
        assertTrue(driver.await(() -> rows.getChildCount() == 0, 5000));
        assertTrue(serverRecords(), serverRecords().contains("\"list\":[]"));
    }

    /** Publishes a message to the broker the app's setting names, as the backend does. */
    private static void publish(String topic, String json) throws Exception {
        // The client id is made unique with nanoTime so it never equals another client on the
        // broker, such as the app's own.
        MqttClient backend = new MqttClient(System.getProperty("e3d.mqtt", "tcp://127.0.0.1:1883"), "backend-" + System.nanoTime(), new MemoryPersistence());
        backend.connect();
        // QoS 0 and not retained: the message reaches only clients already subscribed, which is
        // why the test waits for the app's subscription first.
        backend.publish(topic, json.getBytes(StandardCharsets.UTF_8), 0, false);
        backend.disconnect();
        backend.close();
    }

    /** cmd 10004 on the user's topic ends the session and brings the login screen back; the same for another user id leaves it. */
    @Test
    public void forcedLogoutOverMqttReturnsToTheLoginScreen() throws Exception {
        user.agreeLogInAndSkipFilm();
        String id = UserUtils.getUserInfo().getUserId();
        String topic = "/e3d/e3dplayer/" + id + "/userDiaphragm";
        // Waits until MqttService marks the user's topic as subscribed; a message published
        // earlier would be lost.
        assertTrue(MqttService.subTopsMap.toString(), driver.await(() -> Boolean.TRUE.equals(MqttService.subTopsMap.get(topic)), 15000));

        // The user id with an extra 0 appended is a different user, so the app must stay logged in
        // after a full second.
        publish(topic, "{\"cmd\":10004,\"userId\":\"" + id + "0\"}");
        driver.await(() -> false, 1000);
        assertTrue(UserUtils.isLogin());

        publish(topic, "{\"cmd\":10004,\"userId\":\"" + id + "\"}");
        // The matching user id must end the session within 10 s.
        assertTrue(driver.await(() -> !UserUtils.isLogin(), 10000));
        driver.idle();
        assertTrue(driver.follow() instanceof LoginE3DActivity);
    }

    /** From the settings tab: a newer version on the backend shows the update dialog and its APK downloads for install; an older one shows none. */
    @Test
    public void versionCheckShowsTheUpdateDialogOnlyForANewerVersion() throws Exception {
        // the user has allowed all-files access and installs from this app in the system settings
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Grants all-files access through AppOps and allows package installs, so neither
        // permission screen interrupts the update flow.
        app.getSystemService(android.app.AppOpsManager.class).setMode(android.app.AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                android.os.Process.myUid(), app.getPackageName(), android.app.AppOpsManager.MODE_ALLOWED);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        user.agreeLogInAndSkipFilm();
        driver.click("Settings");
        int mine = E3DDeviceUtils.getVersionCode(RuntimeEnvironment.getApplication());
        // The override is cleared in finally, so a failed check cannot leave it set for later
        // tests.
        try {
            // One below the installed version code is older, so the check must report no new
            // version and show no update button.
            System.setProperty("e3d.backend.latestVersion", String.valueOf(mine - 1));
            driver.click("iv_update_icon");
            assertTrue(driver.await(() -> string(R.string.not_new_version).equals(NewUser.toast()), 10000));
            assertFalse(driver.texts().toString(), driver.texts().contains(string(R.string.cloud_update_now)));

            System.setProperty("e3d.backend.latestVersion", String.valueOf(mine + 1));
            // Waits the full 600 ms before checking again.
            driver.await(() -> false, 600);
            driver.click("iv_update_icon");
            assertTrue(driver.texts().toString(), driver.await(() -> driver.texts().contains(string(R.string.cloud_update_now)), 10000));
            // With the version one above the installed code, the dialog must name that exact
            // number.
            assertTrue(driver.texts().toString(), driver.texts().contains("Version " + (mine + 1) + " is available."));
        } finally {
            System.clearProperty("e3d.backend.latestVersion");
        }
        driver.click(string(R.string.cloud_update_now));
        // Tapping update must start DownAPKService, checked as the next service the application
        // started.
        assertEquals(DownAPKService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService().getComponent().getClassName());
        driver.follow();
        Intent[] install = new Intent[1];
        // A one-element array lets the lambda keep the intent it takes from the queue, since each
        // getNextStartedActivity call removes the intent it returns.
        assertTrue(driver.await(() -> (install[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 10000));
        // The install intent must carry the APK MIME type and a content URI.
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        assertEquals("content", install[0].getData().getScheme());
        // length() is 0 for a missing file, so this checks that the APK exists and is not empty.
        assertTrue(new File(E3DConstant.APK_PATH, "ssv_3d.apk").length() > 0);
    }

    private static String recordId() throws Exception {
        // Takes the first "id" number in the record list JSON; with one record that is the only id
        // present.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"id\":(\\d+)").matcher(serverRecords());
        return m.find() ? m.group(1) : "";
    }
}
