package com.e3d.e3dplayer.im;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.e3d.e3dplayer.AppDriver;
import com.e3d.e3dplayer.Servers;
import com.e3d.e3dplayer.user.UserBean;
import com.e3d.e3dplayer.user.UserUtils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelvevik.base.utitls.SPUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Live streams, as host A in the app and viewer B over the IM server. */
@RunWith(RobolectricTestRunner.class)
public class LiveTest {
    private AppDriver driver;

    @Before
    public void setUp() throws Exception {
        Servers.start();
        driver = new AppDriver();
        driver.onScreen = a -> System.out.println("[screen] " + a.getClass().getSimpleName() + " " + driver.texts());
    }

    /** Logs in through the backend stand-in as the app's login screen does, keeping its answer. */
    static JsonObject backend(String path, String json, String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("e3d.server", "http://127.0.0.1:18080/") + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        if (token != null) c.setRequestProperty("token", token);
        try (OutputStream o = c.getOutputStream()) {
            o.write(json.getBytes(StandardCharsets.UTF_8));
        }
        return JsonParser.parseString(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    Activity openLiveAs(String googleId) throws Exception {
        SPUtils.put(RuntimeEnvironment.getApplication(), "isAgreedPrivicy", true);
        JsonObject data = backend("user/loginThird", "{\"loginType\":3,\"loginVoucher\":\"" + googleId + "\",\"userName\":\"" + googleId + "\"}", null).getAsJsonObject("data");
        UserBean user = new Gson().fromJson(data, UserBean.class);
        UserUtils.setToken(user.getToken());
        UserUtils.setUserInfo(user);
        driver.start();
        driver.follow();
        driver.click("AI");
        driver.click("3D live");
        driver.await(() -> false, 3000);
        return driver.follow();
    }

    @Test
    public void explore() throws Exception {
        Activity a = openLiveAs("hostA" + System.nanoTime());
        System.out.println("[top] " + a + " " + driver.texts());
    }
}
