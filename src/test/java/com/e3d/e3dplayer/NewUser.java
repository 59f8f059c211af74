package com.e3d.e3dplayer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;
import android.widget.Toast;

import com.e3d.e3dplayer.activity.LoginE3DActivity;
import com.e3d.e3dplayer.activity.UnAuthDiaphragmActivity;
import com.e3d.e3dplayer.user.UserUtils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A new user of the app: agrees at the start and logs in by a code that the backend stand-in "texts" (its [sms] lines). */
public class NewUser {
    private static final PrintStream REAL_OUT = System.out;
    private final ByteArrayOutputStream seen = new ByteArrayOutputStream();
    private final AppDriver driver;
    public final String phone = newPhone();

    public NewUser(AppDriver driver) {
        this.driver = driver;
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                REAL_OUT.write(b);
                synchronized (seen) {
                    seen.write(b);
                }
            }
        }, true));
    }

    /** Puts System.out back; call from @After. */
    public void done() {
        System.setOut(REAL_OUT);
    }

    /** A phone number no account has yet. */
    public static String newPhone() {
        return "136" + String.format("%08d", (System.nanoTime() / 1000) % 100_000_000);
    }

    public static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** From the app's start: agree, allow the permissions the screens ask for, log in by code; returns the screen shown then. */
    public Activity agreeAndLogIn() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_PHONE_STATE",
                "android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO", "android.permission.CAMERA");
        driver.start();
        driver.follow();
        driver.click("Agree");
        driver.follow();
        return logInFromMain();
    }

    /** From the main screen's header: log in by code; returns the screen shown then. */
    public Activity logInFromMain() throws Exception {
        driver.click("ll_user");
        driver.follow();
        return logIn(phone);
    }

    /** From the app's start, after consent (the login screen comes first): log in by code, leaving the film for later. */
    public Activity loginByCode(String phone) throws Exception {
        driver.start();
        assertTrue(driver.follow() instanceof LoginE3DActivity);
        logIn(phone);
        return skipFilm();
    }

    private Activity logIn(String phone) throws Exception {
        driver.type("et_login_user_name", phone);
        driver.click("bt_send_vcode");
        driver.type("et_vcode", sms(phone));
        driver.click("ck_protol");
        driver.click("bt_login");
        if (!driver.await(UserUtils::isLogin, 10000)) throw new AssertionError("not logged in: " + toast());
        Activity a = driver.follow();
        // a user pauses between taps (the app drops a second tap within 500 ms)
        driver.await(() -> false, 600);
        return a;
    }

    /** As agreeAndLogIn(); a new account has no film activated, so the app asks for one: the user leaves that for later. */
    public Activity agreeLogInAndSkipFilm() throws Exception {
        agreeAndLogIn();
        return skipFilm();
    }

    /** A new account has no film activated, so the app asks for one: the user leaves that for later. */
    public Activity skipFilm() throws Exception {
        // the main screen asks once the account's films have come back from the backend
        driver.await(() -> {
            try {
                return driver.follow() instanceof UnAuthDiaphragmActivity;
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }, 3000);
        if (driver.current() instanceof UnAuthDiaphragmActivity) driver.back();
        return driver.follow();
    }

    /** The app asks a new account for a lens film (UnAuthDiaphragmActivity): the user activates one given to the stand-in. */
    public void activateFilm() throws Exception {
        driver.awaitScreen(UnAuthDiaphragmActivity.class, 10000);
        driver.type("et_serialSn", Servers.film());
        driver.click("bt_apply");
        assertTrue(driver.texts().toString(), driver.await(() -> com.e3d.e3dplayer.authdevice.AuthDeviceUtils.getAuthDiaphragmStatus() == 1, 10000));
        driver.click("OK");
        driver.follow();
    }

    /** The code last texted to the account; once the screen's loading dialog has gone. */
    public String sms(String account) throws InterruptedException {
        Pattern p = Pattern.compile("\\[sms\\] " + Pattern.quote(account) + " code (\\d{6})");
        String[] code = new String[1];
        driver.await(() -> {
            Matcher m;
            synchronized (seen) {
                m = p.matcher(seen.toString());
            }
            while (m.find()) code[0] = m.group(1);
            return code[0] != null;
        }, 10000);
        if (code[0] == null) throw new AssertionError("no code was sent to " + account);
        driver.await(() -> !driver.texts().contains(string(R.string.loading)), 10000);
        synchronized (seen) {
            seen.reset();
        }
        return code[0];
    }

    /** The latest toast's text, the error toast's own view included. */
    public static String toast() {
        Toast t = ShadowToast.getLatestToast();
        if (t == null) return null;
        if (t.getView() != null && t.getView().findViewById(com.pelvevik.base.R.id.tv_text) != null) {
            return ((TextView) t.getView().findViewById(com.pelvevik.base.R.id.tv_text)).getText().toString();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    /** Waits for a toast with the text; returns the latest toast's text. */
    public String awaitToast(String text) throws InterruptedException {
        driver.await(() -> text.equals(toast()), 10000);
        return toast();
    }
}
