package com.e3d.e3dplayer.activity;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;
import android.widget.Toast;

import com.e3d.e3dplayer.AppDriver;
import com.e3d.e3dplayer.R;
import com.e3d.e3dplayer.user.UserUtils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Signs in as a user does: reads the code the backend stand-in texts ("[sms] ..." on System.out), reads toasts. */
class SignIn {
    private static final PrintStream REAL_OUT = System.out;
    private final ByteArrayOutputStream seen = new ByteArrayOutputStream();
    private final AppDriver driver;

    SignIn(AppDriver driver) {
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

    void close() {
        System.setOut(REAL_OUT);
    }

    static String phone() {
        return "139" + String.format("%08d", (System.nanoTime() / 1000) % 100_000_000);
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** The code last texted to the account. */
    String sms(String account) throws InterruptedException {
        Pattern p = Pattern.compile("\\[sms\\] " + Pattern.quote(account) + " code (\\d{6})");
        String[] code = new String[1];
        driver.await(() -> {
            String out;
            synchronized (seen) {
                out = seen.toString();
            }
            Matcher m = p.matcher(out);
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
    static String toast() {
        Toast t = ShadowToast.getLatestToast();
        if (t == null) return null;
        if (t.getView() != null && t.getView().findViewById(com.pelvevik.base.R.id.tv_text) != null) {
            return ((TextView) t.getView().findViewById(com.pelvevik.base.R.id.tv_text)).getText().toString();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    String awaitToast(String text) throws InterruptedException {
        driver.await(() -> text.equals(toast()), 10000);
        return toast();
    }

    /** From the app's start: the login screen sends a code to the phone and the user logs in by it. */
    Activity loginByCode(String phone) throws Exception {
        driver.start();
        assertTrue(driver.follow() instanceof LoginE3DActivity);
        driver.type("et_login_user_name", phone);
        driver.click("bt_send_vcode");
        driver.type("et_vcode", sms(phone));
        driver.click("ck_protol");
        driver.click("bt_login");
        driver.await(UserUtils::isLogin, 10000);
        Activity a = driver.follow();
        if (a instanceof UnAuthDiaphragmActivity) {
            // a new account has no film activated: the app asks for one; the user leaves that for later
            driver.back();
            a = driver.follow();
        }
        return a;
    }
}
