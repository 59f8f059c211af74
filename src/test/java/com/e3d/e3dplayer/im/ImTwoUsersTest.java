/*
 * Drives two IM users against locally started servers: user A is this app, driven through its
 * screens by AppDriver, and user B is a Peer that logs in at the backend over HTTP, takes an IM
 * token, and talks to the IM server over its REST API and a raw TCP connection. Backend
 * verification codes are read back from everything printed to System.out, which Tee copies into
 * LOG. Each test makes fresh phone numbers, logs B in first, then walks A in through login, the AI
 * centre card and the hub. befriend links the two accounts and clears B's inbox, so later checks
 * count B's packets from zero.
 */
package com.e3d.e3dplayer.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;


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
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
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
    /**
     * Grows for the whole JVM run and is never cleared, so it holds every code sent to every
     * account by every test class that installs Tee.
     */
    private static final ByteArrayOutputStream LOG = new ByteArrayOutputStream();
    /**
     * Seeds the phone counter from the clock, modulo 100000, so numbers in one run follow each
     * other and numbers from separate runs are unlikely to collide with accounts left on the
     * servers.
     */
    private static int next = (int) (System.currentTimeMillis() % 100000);
    AppDriver driver;

    @Before
    public void setUp() throws Exception {
        // Wraps System.out only once per JVM: a Tee around a Tee would write each byte into LOG
        // twice.
        if (!(System.out instanceof Tee)) System.setOut(new Tee(System.out));
        Servers.start();
        driver = new AppDriver();
    }

    /**
     * Pads the counter to eight digits after a fixed prefix, e.g. next = 4217 gives "13900004217";
     * the post-increment makes every call return a new number.
     */
    static String phone() {
        return "139" + String.format("%08d", next++);
    }

    /** The code the backend stand-in "sends" for account (it prints it to its log). */
    static String smsCode(String account) {
        // Scans the whole log and keeps the last match, so if an account was sent more than one
        // code, the newest wins; it returns null until a code has been printed.
        Matcher m = Pattern.compile("\\[sms\\] " + account + " code (\\d{6})").matcher(LOG.toString());
        String code = null;
        while (m.find()) code = m.group(1);
        return code;
    }

    /** A, from the app's start: code login, the AI centre's "3D call" card, the IM hub. */
    Activity enterImAs(String phone) throws Exception {
        // Marks the privacy terms as accepted so the app starts without its consent screen.
        SPUtils.put(RuntimeEnvironment.getApplication(), "isAgreedPrivicy", true);
        driver.start();
        driver.follow();
        driver.type("et_login_user_name", phone);
        driver.click("bt_send_vcode");
        // The result is not checked here; a code that never arrives shows up as a failed login
        // later.
        driver.await(() -> smsCode(phone) != null, 5000);
        driver.type("et_vcode", smsCode(phone));
        ((android.widget.CheckBox) driver.find("ck_protol")).setChecked(true);
        driver.click("bt_login");
        // Polls follow() until the foreground screen is no longer the login screen; the checked
        // exception is rethrown unchecked because the await condition cannot throw it.
        driver.await(() -> { try { return !(driver.follow() instanceof com.e3d.e3dplayer.activity.LoginE3DActivity); } catch (Exception e) { throw new RuntimeException(e); } }, 5000);
        // the main screen asks to activate a lens film once the account's films are back; the user leaves that for later
        driver.await(() -> { try { return driver.follow() instanceof com.e3d.e3dplayer.activity.UnAuthDiaphragmActivity; } catch (Exception e) { throw new RuntimeException(e); } }, 3000);
        // Closes that offer only when it showed, so the main screen is in front for the card
        // click.
        if (driver.current() instanceof com.e3d.e3dplayer.activity.UnAuthDiaphragmActivity) driver.back();
        driver.click("3D call");
        driver.await(() -> { try { return driver.follow() instanceof ImHubActivity; } catch (Exception e) { throw new RuntimeException(e); } }, 5000);
        return driver.current();
    }

    /** A adds B (a backend user who never opened IM) and B accepts: each sees the other among contacts. */
    @Test
    public void friendRequestAcceptedShowsBothInContacts() throws Exception {
        Peer b = Peer.login(phone());
        enterImAs(phone());
        // The uid befriend returns is the sender of the request B accepted, which is A.
        String a = befriend(b);
        assertEquals(a, b.im("GET", "friends", null).getAsJsonArray().get(0).getAsJsonObject().get("uid").getAsString());
        assertTrue(driver.texts().toString(), driver.texts().contains(b.name()));
    }

    /** Two texts and an image reach B in order, B's receipt shows them read, a revoke removes one for B; blank input is not sent. */
    @Test
    public void chatReachesThePeerInOrderIsReadAndRevoked() throws Exception {
        Peer b = Peer.login(phone());
        enterImAs(phone());
        String a = befriend(b);
        driver.click(b.name());
        driver.follow();

        // A whitespace-only draft must hide the send button, so nothing blank can be sent.
        driver.type("im_et_input", "   ");
        assertEquals(View.GONE, driver.current().findViewById(com.bellemex.im.R.id.im_btn_send).getVisibility());
        driver.type("im_et_input", "hello one");
        driver.click("im_btn_send");
        driver.type("im_et_input", "hello two");
        driver.click("im_btn_send");
        driver.click("im_btn_attach");
        driver.click("im_act_image");
        driver.follow();
        File png = File.createTempFile("pic", ".png");
        try (FileOutputStream o = new FileOutputStream(png)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        driver.answer(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        // Waits for at least three packets, then requires exactly three, so a duplicate or extra
        // send also fails the test.
        assertTrue(driver.await(() -> b.received.size() >= 3, 5000));
        assertEquals(3, b.received.size());
        assertTrue(b.payload(0).contains("\"txt\":\"hello one\""));
        assertTrue(b.payload(1).contains("\"txt\":\"hello two\""));
        assertTrue(b.payload(2).contains("\"imt\":\"image\""));

        // A read receipt from B on the direct channel (type 1) to A; A's chat should then show the
        // read mark once for each of its three messages.
        b.send(a, 1, "{\"type\":\"msg_read\",\"data\":{\"ts\":" + System.currentTimeMillis() + "}}");
        assertTrue(driver.texts().toString(), driver.await(() -> driver.texts().stream().filter("已读"::equals).count() == 3, 5000));

        View one = driver.find("hello one");
        while (!one.isLongClickable() && one.getParent() instanceof View) one = (View) one.getParent();
        one.performLongClick();
        driver.idle();
        driver.click("撤回");
        assertTrue(driver.await(() -> b.received.size() >= 4, 5000));
        assertTrue(b.payload(3).contains("msg_revoke"));
        // The server's history for the direct channel must no longer hold the revoked text, while
        // the other message stays.
        String history = b.im("GET", "messages?channel_id=" + a + "&channel_type=1", null).toString();
        assertFalse(history, history.contains("hello one"));
        assertTrue(history, history.contains("hello two"));
        assertTrue(driver.texts().contains("你撤回了一条消息"));

        // B's message while A is out of the app is receipted only once A is back in the chat
        driver.leave();
        b.send(a, 1, "{\"imt\":\"text\",\"txt\":\"are you there\",\"mid\":\"m1\"}");
        assertTrue(driver.await(() -> driver.texts().contains("are you there"), 5000));
        // The condition is never true, so this is a fixed 500 ms wait that gives a wrong early
        // receipt time to reach B before the next check.
        driver.await(() -> false, 500);
        assertFalse(b.received.stream().anyMatch(m -> m.has("payload") && m.get("payload").getAsString().contains("msg_read")));
        driver.comeBack();
        assertTrue(driver.await(() -> b.received.stream().anyMatch(m -> m.has("payload") && m.get("payload").getAsString().contains("msg_read")), 5000));
    }

    /** A group A creates with B carries A's message to B as a group message, not a direct one. */
    @Test
    public void groupMessageReachesTheMemberInTheGroup() throws Exception {
        Peer b = Peer.login(phone());
        // B connects before the group exists so the reader thread is there to catch the group
        // message.
        b.connect();
        enterImAs(phone());
        driver.click("聊天");
        driver.click("群组");
        driver.type("im_et_group_name", "team");
        driver.type("im_et_members", b.uid);
        driver.click("im_btn_create");
        assertTrue(driver.await(() -> driver.texts().toString().contains("成员 2"), 5000));
        driver.click("team");
        driver.follow();
        driver.type("im_et_input", "hi team");
        driver.click("im_btn_send");
        assertTrue(driver.await(() -> b.received.stream().anyMatch(m -> m.has("payload")), 5000));
        JsonObject got = b.received.stream().filter(m -> m.has("payload")).findFirst().get();
        // Group messages arrive on channel type 2, unlike the type 1 direct channel used above.
        assertEquals(2, got.get("channelType").getAsInt());
        String groupId = b.im("GET", "groups", null).getAsJsonArray().get(0).getAsJsonObject().get("groupId").getAsString();
        // The channel id of a group is its group id prefixed with "g".
        assertEquals("g" + groupId, got.get("channelId").getAsString());
        assertTrue(got.get("payload").getAsString().contains("hi team"));
    }

    /** Through the hub's add-friend sheet: search B by phone, send the request; B accepts; A's contacts list. Returns A's uid. */
    String befriend(Peer b) throws Exception {
        driver.click("加好友");
        driver.type("etKeyword", b.phone);
        ((EditText) driver.find("etKeyword")).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(driver.await(() -> driver.texts().contains("手机 " + b.phone), 5000));
        driver.click("btnAdd");
        assertTrue(driver.await(() -> driver.texts().contains("已申请"), 5000));
        // B opens IM later and finds the request among its new friends
        b.connect();
        JsonObject req = b.im("GET", "friend/requests", null).getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("pending", req.get("status").getAsString());
        // requestId is inserted as its JSON element, so a numeric id stays a bare number in the
        // body.
        b.im("POST", "friend/handle", "{\"requestId\":" + req.get("requestId") + ",\"action\":\"accept\"}");
        // Closes the most recent dialog, the add-friend sheet opened above, so the hub's tabs can
        // be clicked.
        ShadowDialog.getLatestDialog().dismiss();
        driver.click("聊天");
        driver.click("通讯录");
        String name = b.name();
        assertTrue(driver.await(() -> driver.texts().contains(name), 5000));
        // Empties B's inbox so callers count only the packets that follow befriending.
        b.received.clear();
        return req.get("fromUid").getAsString();
    }

    /** B: another app run, logged in at the backend, holding the IM token the backend mints, on the IM long connection. */
    static final class Peer {
        /**
         * A Peer must pass through login before connect, and through connect before send: connect
         * needs uid and imToken, and send writes to out.
         */
        final String phone;
        String backendToken;
        String uid;
        String imToken;
        /**
         * Filled by the reader thread while the test thread reads it, hence a copy-on-write list.
         */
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
            // Opens the session with a CONNECT packet carrying the IM uid and token.
            WKPacketCodec.write(out, WKMsgType.CONNECT, hello);
            InputStream in = socket.getInputStream();
            // Reads the server's answer to CONNECT on this thread, before the reader starts, so
            // only later packets reach received.
            WKPacketCodec.read(in);
            Thread t = new Thread(() -> {
                try {
                    WKPacketCodec.Packet p;
                    // Runs until the stream ends with a null packet or throws; only RECEIVED
                    // packets are kept, and their bodies are stored whole.
                    while ((p = WKPacketCodec.read(in)) != null) {
                        if (p.type == WKMsgType.RECEIVED) received.add(p.body);
                    }
                } catch (IOException ignored) {
                }
            });
            // A daemon thread, so an open socket does not keep the JVM alive after the tests.
            t.setDaemon(true);
            t.start();
        }

        void send(String channelId, int channelType, String payload) throws IOException {
            JsonObject m = new JsonObject();
            // Every message from a Peer carries client sequence 1.
            m.addProperty("clientSeq", 1);
            m.addProperty("channelId", channelId);
            m.addProperty("channelType", channelType);
            m.addProperty("payload", payload);
            // Locks on the Peer so two sends from different threads cannot interleave their bytes
            // on the socket.
            synchronized (this) {
                WKPacketCodec.write(out, WKMsgType.SEND, m);
            }
        }

        String name() throws IOException {
            return im("GET", "user/me", null).getAsJsonObject().get("nickname").getAsString();
        }

        String payload(int i) {
            return received.get(i).get("payload").getAsString();
        }

        JsonElement im(String method, String path, String json) throws IOException {
            // The IM API base can be set with the im.api system property; requests carry the IM
            // token as a Bearer header.
            return http(System.getProperty("im.api", "http://127.0.0.1:18090/api/v1/") + path, method, "Authorization", "Bearer " + imToken, json);
        }

        static JsonElement backend(String path, String token, String json) throws IOException {
            // Backend calls are always POST, with the session token in a "token" header that is
            // left off when token is null, as on login.
            return http(System.getProperty("e3d.server", "http://127.0.0.1:18080/") + path, "POST", "token", token, json);
        }

        static JsonElement http(String url, String method, String header, String value, String json) throws IOException {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestMethod(method);
            // A null value sends no auth header; a null json sends no body, as for GET.
            if (value != null) c.setRequestProperty(header, value);
            if (json != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                c.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
            }
            // HttpURLConnection throws IOException here for an error status, so only answers that
            // arrive with a success status are parsed.
            JsonObject answer = JsonParser.parseString(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            // A body whose code is not 0 fails with the URL and the whole answer; otherwise only
            // the data element is returned.
            if (answer.get("code").getAsInt() != 0) throw new IOException(url + ": " + answer);
            return answer.get("data");
        }
    }

    /** Keeps what is printed (the backend stand-in's log) while still printing it. */
    static final class Tee extends PrintStream {
        /**
         * Autoflush is on, so each println reaches LOG as soon as it is written.
         */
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
