package com.e3d.e3dplayer.im;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.bellemex.im.wukong.WKPacketCodec;
import com.bellemex.im.wukong.message.type.WKMsgType;
import com.e3d.e3dplayer.AppDriver;
import com.e3d.e3dplayer.Servers;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelvevik.base.utitls.SPUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Two users of IM: A is this app run, entered from the AI centre; B is another app run, spoken for through the IM server's own protocol. */
@RunWith(RobolectricTestRunner.class)
public class ImTwoUsersTest {
    private static final ByteArrayOutputStream LOG = new ByteArrayOutputStream();
    private static int next = (int) (System.currentTimeMillis() % 100000);
    private AppDriver driver;

    @Before
    public void setUp() throws Exception {
        if (!(System.out instanceof Tee)) System.setOut(new Tee(System.out));
        Servers.start();
        driver = new AppDriver();
    }

    static String phone() {
        return "139" + String.format("%08d", next++);
    }

    /** The code the backend stand-in "sends" for account (it prints it to its log). */
    static String smsCode(String account) {
        Matcher m = Pattern.compile("\\[sms\\] " + account + " code (\\d{6})").matcher(LOG.toString());
        String code = null;
        while (m.find()) code = m.group(1);
        return code;
    }

    /** A, from the app's start: code login, the AI centre's "3D call" card, the IM hub. */
    Activity enterImAs(String phone) throws Exception {
        SPUtils.put(RuntimeEnvironment.getApplication(), "isAgreedPrivicy", true);
        driver.start();
        driver.follow();
        driver.type("et_login_user_name", phone);
        driver.click("bt_send_vcode");
        driver.await(() -> smsCode(phone) != null, 5000);
        driver.type("et_vcode", smsCode(phone));
        ((android.widget.CheckBox) driver.find("ck_protol")).setChecked(true);
        driver.click("bt_login");
        driver.await(() -> { try { return !(driver.follow() instanceof com.e3d.e3dplayer.activity.LoginE3DActivity); } catch (Exception e) { throw new RuntimeException(e); } }, 5000);
        System.out.println("[test] " + driver.current() + " " + driver.texts());
        driver.click("3D call");
        driver.await(() -> { try { return driver.follow() instanceof ImHubActivity; } catch (Exception e) { throw new RuntimeException(e); } }, 5000);
        System.out.println("[test] " + driver.current() + " " + driver.texts());
        return driver.current();
    }

    @Test
    public void explore() throws Exception {
        Peer b = Peer.login(phone());
        String pa = phone();
        enterImAs(pa);
        driver.await(() -> false, 2000);
        System.out.println("[test] " + driver.texts());
    }

    /** B: another app run, logged in at the backend, holding the IM token the backend mints, on the IM long connection. */
    static final class Peer {
        final String phone;
        String backendToken;
        String uid;
        String imToken;
        final List<JsonObject> received = new CopyOnWriteArrayList<>();
        Socket socket;
        OutputStream out;

        Peer(String phone) {
            this.phone = phone;
        }

        static Peer login(String phone) throws Exception {
            Peer p = new Peer(phone);
            backend("user/sendVcode", null, "{\"sendAccount\":\"" + phone + "\"}");
            JsonObject u = backend("user/login", null, "{\"loginAccount\":\"" + phone + "\",\"loginVoucher\":\""
                    + smsCode(phone) + "\",\"loginType\":1}").getAsJsonObject();
            p.backendToken = u.get("token").getAsString();
            JsonObject im = backend("im/token", p.backendToken, "{}").getAsJsonObject();
            p.uid = im.get("uid").getAsString();
            p.imToken = im.get("imToken").getAsString();
            return p;
        }

        void connect() throws IOException {
            socket = new Socket("127.0.0.1", Servers.IM_TCP);
            out = socket.getOutputStream();
            JsonObject hello = new JsonObject();
            hello.addProperty("uid", uid);
            hello.addProperty("token", imToken);
            WKPacketCodec.write(out, WKMsgType.CONNECT, hello);
            InputStream in = socket.getInputStream();
            WKPacketCodec.read(in);
            Thread t = new Thread(() -> {
                try {
                    WKPacketCodec.Packet p;
                    while ((p = WKPacketCodec.read(in)) != null) {
                        if (p.type == WKMsgType.RECEIVED) received.add(p.body);
                    }
                } catch (IOException ignored) {
                }
            });
            t.setDaemon(true);
            t.start();
        }

        void send(String channelId, int channelType, String payload) throws IOException {
            JsonObject m = new JsonObject();
            m.addProperty("clientSeq", 1);
            m.addProperty("channelId", channelId);
            m.addProperty("channelType", channelType);
            m.addProperty("payload", payload);
            synchronized (this) {
                WKPacketCodec.write(out, WKMsgType.SEND, m);
            }
        }

        JsonElement im(String method, String path, String json) throws IOException {
            return http(System.getProperty("im.api", "http://127.0.0.1:18090/api/v1/") + path, method, "Authorization", "Bearer " + imToken, json);
        }

        static JsonElement backend(String path, String token, String json) throws IOException {
            return http(System.getProperty("e3d.server", "http://127.0.0.1:18080/") + path, "POST", "token", token, json);
        }

        static JsonElement http(String url, String method, String header, String value, String json) throws IOException {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestMethod(method);
            if (value != null) c.setRequestProperty(header, value);
            if (json != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                c.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
            }
            JsonObject answer = JsonParser.parseString(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            if (answer.get("code").getAsInt() != 0) throw new IOException(url + ": " + answer);
            return answer.get("data");
        }
    }

    /** Keeps what is printed (the backend stand-in's log) while still printing it. */
    static final class Tee extends PrintStream {
        Tee(PrintStream to) {
            super(new OutputStream() {
                @Override
                public void write(int b) {
                    to.write(b);
                    synchronized (LOG) {
                        LOG.write(b);
                    }
                }

                @Override
                public void write(byte[] b, int off, int len) {
                    to.write(b, off, len);
                    synchronized (LOG) {
                        LOG.write(b, off, len);
                    }
                }
            }, true);
        }
    }
}
