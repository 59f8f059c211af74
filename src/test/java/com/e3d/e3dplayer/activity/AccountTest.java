package com.e3d.e3dplayer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;
import android.widget.Toast;

import com.e3d.e3dplayer.AppDriver;
import com.e3d.e3dplayer.R;
import com.e3d.e3dplayer.Servers;
import com.e3d.e3dplayer.user.UserUtils;
import com.pelvevik.base.utitls.SPUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Issue 3: sign-in and account, tried from the app's start as a new user would. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private static final PrintStream REAL_OUT = System.out;
    private final ByteArrayOutputStream seen = new ByteArrayOutputStream();
    private AppDriver driver;

    @Before
    public void setUp() throws Exception {
        // what the backend stand-in prints (its "[sms]" lines) is read as the user reads a text message
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                REAL_OUT.write(b);
                synchronized (seen) {
                    seen.write(b);
                }
            }
        }, true));
        Servers.start();
        driver = new AppDriver();
        SPUtils.put(RuntimeEnvironment.getApplication(), "isAgreedPrivicy", true);
    }

    @After
    public void tearDown() {
        System.setOut(REAL_OUT);
    }

    private static String phone() {
        return "139" + String.format("%08d", (System.nanoTime() / 1000) % 100_000_000);
    }

    private String sms(String account) throws InterruptedException {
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
        synchronized (seen) {
            seen.reset();
        }
        return code[0];
    }

    /** The latest toast's text, the error toast's own view included. */
    private static String toast() {
        Toast t = ShadowToast.getLatestToast();
        if (t == null) return null;
        if (t.getView() != null && t.getView().findViewById(com.pelvevik.base.R.id.tv_text) != null) {
            return ((TextView) t.getView().findViewById(com.pelvevik.base.R.id.tv_text)).getText().toString();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    private String awaitToast(String text) throws InterruptedException {
        driver.await(() -> text.equals(toast()), 10000);
        return toast();
    }

    private String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** From the start's login screen: a code is sent to the phone and the user logs in by it. */
    private Activity loginByCode(String phone) throws Exception {
        driver.start();
        assertTrue(driver.follow() instanceof LoginE3DActivity);
        driver.type("et_login_user_name", phone);
        driver.click("bt_send_vcode");
        driver.type("et_vcode", sms(phone));
        driver.click("ck_protol");
        driver.click("bt_login");
        driver.await(() -> UserUtils.isLogin(), 10000);
        return driver.follow();
    }

    @Test
    public void newPhoneLogsInByCodeAndTheProfileShowsIt() throws Exception {
        String phone = phone();
        assertTrue(loginByCode(phone) instanceof MainE3DActivity);
        driver.click("ll_user");
        assertTrue(driver.follow() instanceof MeSettingActivity);
        System.out.println("[t] profile " + driver.texts());
        assertTrue(driver.texts().contains(phone));
    }
}
