/*
 * Tests live streaming: user A logs into the app through the backend's third-party login, opens
 * the live plaza from the AI centre, and then runs live sessions directly through the IM SDK with
 * the media left out, while user B, an ImTwoUsersTest.Peer, lists, joins, comments on and watches
 * rooms over the IM REST API. The smart-live test drives the app's setup form, then runs a
 * SmartLiveHostSession with Speaker as its engine, which only synthesizes each line and records
 * each clip's length, computed by wavMillis from the WAV header. NoMedia is the media delegate for
 * every session made here and in CallsTest.
 */
package com.e3d.e3dplayer.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import com.bellemex.im.core.ImCallback;
import com.bellemex.im.ImSdk;
import com.bellemex.im.media.MediaDelegate;
import com.bellemex.im.media.MediaMode;
import com.bellemex.im.rest.ApiDtos;
import com.bellemex.im.session.LiveSession;
import com.bellemex.im.smartlive.SmartLiveEngine;
import com.bellemex.im.smartlive.SmartLiveHostSession;
import com.bellemex.im.smartlive.SmartLiveProfile;
import com.bellemex.im.smartlive.SmartLiveSpeech;
import com.bellemex.im.smartlive.SmartLiveUtterance;
import com.e3d.e3dplayer.AppDriver;
import com.e3d.e3dplayer.Servers;
import com.e3d.e3dplayer.user.UserBean;
import com.e3d.e3dplayer.user.UserUtils;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pelvevik.base.utitls.SPUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

/** Live streams, as host A in the app and viewer B over the IM server. */
@RunWith(RobolectricTestRunner.class)
public class LiveTest {
    private AppDriver driver;

    @Before
    public void setUp() throws Exception {
        // Installs the same Tee as ImTwoUsersTest, because Peer.login reads B's code from its
        // shared LOG.
        if (!(System.out instanceof ImTwoUsersTest.Tee)) System.setOut(new ImTwoUsersTest.Tee(System.out));  // B reads its code there
        Servers.start();
        driver = new AppDriver();
    }

    /**
     * googleId serves as both the login voucher and the user name, so each distinct id makes a
     * fresh account.
     */
    Activity openLiveAs(String googleId) throws Exception {
        SPUtils.put(RuntimeEnvironment.getApplication(), "isAgreedPrivicy", true);
        com.e3d.e3dplayer.AppE3D.permissionInit(); // what the app's onCreate does on a run after consent
        // logs in through the backend stand-in as the app's login screen does, keeping its answer
        JsonObject data = ImTwoUsersTest.Peer.backend("user/loginThird", null, "{\"loginType\":3,\"loginVoucher\":\"" + googleId + "\",\"userName\":\"" + googleId + "\"}").getAsJsonObject();
        UserBean user = new Gson().fromJson(data, UserBean.class);
        // Stores token and user info the way a completed login does, so the app starts already
        // signed in.
        UserUtils.setToken(user.getToken());
        UserUtils.setUserInfo(user);
        driver.start();
        // the lens-film offer comes once the account's films are back from the backend: not now
        driver.await(() -> follow() instanceof com.e3d.e3dplayer.activity.UnAuthDiaphragmActivity, 3000);
        // Anything in front of the main screen after that wait is closed with back.
        if (!(driver.current() instanceof com.e3d.e3dplayer.activity.MainE3DActivity)) driver.back();
        driver.click("AI");
        driver.click("3D live");
        // The hub can take up to ten seconds to come up here.
        driver.await(() -> follow() instanceof ImHubActivity, 10000);
        return driver.current();
    }

    /**
     * Wraps driver.follow so it can be called inside await conditions, turning its checked
     * exception into a failing AssertionError.
     */
    Activity follow() {
        try {
            return driver.follow();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void hostedRoomIsSeenJoinedCommentedSoldFromAndEndedByASecondUser() throws Exception {
        // The nano time suffix gives each run a new host account.
        openLiveAs("hostA" + System.nanoTime());
        driver.click("im_plaza_go_live");
        driver.follow();
        assertTrue(driver.texts().toString(), driver.texts().contains("摄像头直播"));
        // "摄像头直播" opens ImHostActivity, whose ImLiveFragment makes a WebRtcMediaDelegate in onViewCreated: its
        // PeerConnectionFactory needs the native jingle_peerconnection_so, which no JVM has. The host's live session
        // runs here as the fragment runs it, with the media (WHIP push) left out.
        assertTrue(driver.await(() -> ImSdk.client().selfUid() != null, 5000));
        LiveSession a = ImSdk.client().newLiveSession(new NoMedia());
        List<Integer> viewers = new CopyOnWriteArrayList<>();
        List<String> comments = new CopyOnWriteArrayList<>();
        a.setListener(new LiveSession.Listener() {
            @Override public void onViewerCountChanged(int n) { viewers.add(n); }
            @Override public void onComment(String fromUid, String fromName, String text) { comments.add(text); }
        });
        String[] room = new String[1];
        // as ImLiveFragment.startLive → ImLiveViewModel.start call it: visibility, title, source format
        a.startLive(MediaMode.NORMAL, "public", "Evening show", null, new ImCallback.Adapter<String>() {
            @Override public void onSuccess(String id) { room[0] = id; }
        });
        assertTrue(driver.await(() -> room[0] != null, 5000));

        ImTwoUsersTest.Peer b = ImTwoUsersTest.Peer.login(ImTwoUsersTest.phone());
        // If the new room is missing from the list, listed stays null and the next line throws,
        // failing the test.
        JsonObject listed = null;
        for (JsonElement r : b.im("GET", "live/list", null).getAsJsonArray()) {
            if (r.getAsJsonObject().get("roomId").getAsString().equals(room[0])) listed = r.getAsJsonObject();
        }
        assertEquals("Evening show", listed.get("title").getAsString());
        JsonObject joined = b.im("POST", "live/join", "{\"roomId\":\"" + room[0] + "\"}").getAsJsonObject();
        // B is the only viewer, so the server reports 1 on join, and the host's listener must see
        // the same count.
        assertEquals(1, joined.get("viewerCount").getAsInt());
        assertTrue(driver.await(() -> viewers.contains(1), 5000));

        b.im("POST", "live/" + room[0] + "/comment", "{\"text\":\"hello host\"}");
        assertTrue(driver.await(() -> comments.contains("hello host"), 5000));

        ApiDtos.MountProductReq product = new ApiDtos.MountProductReq("p1");
        product.title = "3D glasses";
        product.price = "19.90";
        a.mountProduct(product, new ImCallback.Adapter<>());
        // The mount callback is ignored, so a fixed half second passes before pushing the product;
        // the condition is never true.
        driver.await(() -> false, 500);
        a.pushProduct("p1", null);
        driver.await(() -> false, 500);
        assertEquals("3D glasses", b.im("GET", "live/" + room[0] + "/products", null).getAsJsonArray().get(0).getAsJsonObject().get("title").getAsString());

        b.im("POST", "live/leave", "{\"roomId\":\"" + room[0] + "\"}");
        // Checks only the latest count the host received: 0 once B leaves.
        assertTrue(driver.await(() -> viewers.get(viewers.size() - 1) == 0, 5000));

        a.stopLive(new ImCallback.Adapter<>());
        assertTrue(driver.await(() -> ended(b, room[0]), 5000));

        // a host whose live screen is closed without ending the show: releasing its session ends the room
        LiveSession again = ImSdk.client().newLiveSession(new NoMedia());
        again.startLive(MediaMode.NORMAL, "public", "Late show", null, new ImCallback.Adapter<String>() {
            @Override public void onSuccess(String id) { room[0] = id; }
        });
        assertTrue(driver.await(() -> !ended(b, room[0]), 5000));
        again.release();
        assertTrue(driver.await(() -> ended(b, room[0]), 5000));
    }

    /**
     * Any IO failure turns into an AssertionError, so the helper can serve as an await condition.
     */
    private static boolean ended(ImTwoUsersTest.Peer viewer, String room) {
        try {
            return "ended".equals(viewer.im("GET", "live/" + room + "/status", null).getAsJsonObject().get("status").getAsString());
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void smartLiveIsSetUpWithAVoiceAndAPortraitPreviewedAndStarted() throws Exception {
        openLiveAs("smartA" + System.nanoTime());
        driver.click("im_plaza_go_live");
        driver.follow();
        driver.click("liveModeAvatar");
        driver.follow();
        // A new account has no smart-live profiles, so the empty state is shown.
        assertTrue(driver.await(() -> driver.texts().contains("还没有智能直播"), 5000));
        driver.click("smartProfilesEmptyAdd");
        Activity setup = driver.follow();
        assertTrue(driver.await(() -> driver.texts().contains("这是第一套方案，保存后下次可直接选择使用"), 5000));
        // the form checks its fields: a name, then an avatar
        driver.click("im_smart_save");
        // Saving checks the name first, as an error on the field, and only then the avatar, as a
        // toast.
        assertEquals("请填写方案名称", String.valueOf(((EditText) driver.find("im_smart_name")).getError()));
        driver.type("im_smart_name", "Morning plan");
        driver.click("im_smart_save");
        assertEquals("请选择数字人或上传人物照片", ShadowToast.getTextOfLatestToast());

        // a portrait from the gallery: the user picks it in the system's picker
        File photo = new File(setup.getCacheDir(), "me.jpg");
        // A 600 by 800 JPEG in the setup screen's cache folder, handed back as if picked in the
        // gallery.
        ImageIO.write(new BufferedImage(600, 800, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        driver.click("im_smart_upload_portrait");
        driver.click("选择照片");
        driver.follow();
        // answer returns the intent the app started, which must be a GET_CONTENT pick.
        assertEquals(Intent.ACTION_GET_CONTENT, driver.answer(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo))).getAction());
        assertTrue(driver.await(() -> driver.texts().contains("照片检测通过，可继续配置"), 5000));

        // the stand-in speech engine's voices; one is heard (the device's player knows a WAV's length), then chosen
        List<Long> heard = new CopyOnWriteArrayList<>();
        // For a data source that matches a .wav file in the cache folder, records its length and
        // reports that duration with no preparation delay; any other source gets null.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            for (File f : setup.getCacheDir().listFiles()) {
                if (f.getName().endsWith(".wav") && source.equals(DataSource.toDataSource(f.getAbsolutePath()))) {
                    heard.add(wavMillis(f));
                    return new ShadowMediaPlayer.MediaInfo((int) wavMillis(f), 0);
                }
            }
            return null;
        });
        driver.click("im_smart_choose_voice");
        assertTrue(driver.texts().containsAll(List.of("Warm female", "Calm male", "Bright female")));
        driver.click("试听");
        assertTrue(driver.await(() -> !heard.isEmpty(), 5000));
        // Each voice preview says the voice's name, and the assertion expects 200 ms per
        // character: "Warm female" has 11, giving 2200 ms. Exactly one preview must have played.
        assertEquals(List.of("Warm female".length() * 200L), heard); // the voice says its name
        driver.click("Warm female");
        assertTrue(driver.texts().contains("平台播报音色 · Warm female"));

        String subject = "Today we look at the E3D naked-eye 3D display. It shows depth without glasses from a normal "
                + "viewing distance, for films, games and photos. We compare it with an ordinary screen, show how "
                + "the lens film is calibrated for each eye, and answer your questions as we go.";
        driver.type("im_smart_subject", subject);
        driver.click("im_smart_generate_script");
        // Script generation is expected to return the subject unchanged.
        assertTrue(driver.await(() -> subject.equals(((EditText) driver.find("im_smart_script")).getText().toString()), 5000));
        driver.type("im_smart_knowledge", "The lens film fits 6 to 14 inch screens; calibrating it takes a minute.");
        driver.click("im_smart_save");
        assertTrue(driver.await(() -> follow() instanceof ImSmartLivePreviewActivity, 5000));
        assertTrue(driver.await(() -> driver.texts().contains("Morning plan"), 5000));
        // The preview shows the script cut to its first 100 characters followed by an ellipsis.
        assertTrue(driver.texts().toString(), driver.texts().containsAll(List.of("本地照片数字人", "平台播报音色", subject.substring(0, 100) + "…")));

        driver.click("smartPreviewStart");
        Activity host = driver.follow();
        assertTrue(host instanceof ImSmartLiveHostActivity);
        // the host screen stops here: its engine streams the avatar's preview clip, which the stand-in does not make (its
        // avatar is the still portrait), and this machine has no media encoder either (pedro's streamer is a stand-in).
        // The host's session runs here as the screen runs it, with an engine that only has each line spoken.
        assertTrue(driver.await(() -> driver.texts().contains("该数字人还没有动态效果样片，请先在管理后台上传"), 5000));
        SmartLiveProfile[] profile = new SmartLiveProfile[1];
        // The profile id comes from the host screen's intent, falling back to 0 when absent.
        ImSdk.client().smartLive().profile(host.getIntent().getLongExtra("smartLiveProfileId", 0), new ImCallback.Adapter<SmartLiveProfile>() {
            @Override public void onSuccess(SmartLiveProfile p) { profile[0] = p; }
        });
        assertTrue(driver.await(() -> profile[0] != null, 5000));
        Speaker speaker = new Speaker();
        SmartLiveHostSession session = ImSdk.client().newSmartLiveHostSession(profile[0], speaker);
        String[] room = new String[1];
        // Speaker.prepare calls onReady at once on this thread, so start runs during prepare.
        session.prepare(new SmartLiveEngine.Listener() {
            @Override public void onReady() {
                session.start(profile[0].name, profile[0].avatarCoverUrl, new ImCallback.Adapter<String>() {
                    @Override public void onSuccess(String id) { room[0] = id; }
                });
            }
        });
        // Waits both for the room id and for at least one synthesized clip.
        assertTrue(driver.await(() -> room[0] != null && !speaker.clips.isEmpty(), 5000));
        // The first line spoken is the whole script, at 200 ms per character.
        assertEquals(subject.length() * 200L, speaker.clips.get(0).longValue()); // the script, spoken
        session.stop(new ImCallback.Adapter<>());

        // Back out of the host screen, confirm ending, then back again to reach the profile list.
        driver.back();
        driver.click("结束");
        driver.back();
        assertTrue(driver.await(() -> driver.texts().contains("Morning plan"), 5000)); // listed
        driver.click("smartProfileDelete");
        driver.click("删除");
        assertTrue(driver.await(() -> "智能直播配置已删除".equals(ShadowToast.getTextOfLatestToast()), 5000));
    }

    /** A WAV clip's length: its data size over its byte rate. */
    static long wavMillis(byte[] wav) {
        // WAV header fields are little-endian: the data chunk size sits at byte 40 and the byte
        // rate at byte 28, as in the common 44-byte header.
        ByteBuffer b = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        // Multiplies by 1000L before dividing, so the result is in milliseconds and long
        // arithmetic avoids int overflow: 32000 data bytes at 16000 bytes a second gives 2000 ms.
        return b.getInt(40) * 1000L / b.getInt(28);
    }

    static long wavMillis(File wav) {
        try {
            return wavMillis(Files.readAllBytes(wav.toPath()));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The smart-live host's engine with the media left out: it has each line spoken and keeps the clips' lengths. */
    static final class Speaker implements SmartLiveEngine {
        /**
         * Written from synthesize callbacks and read by the test thread, hence a copy-on-write
         * list.
         */
        final List<Long> clips = new CopyOnWriteArrayList<>();
        private long profileId;

        @Override public View createPreviewView(Context context) { return new View(context); }
        /**
         * Records the profile id that enqueue will synthesize with, so prepare must come before
         * any enqueue, and signals ready at once.
         */
        @Override public void prepare(SmartLiveProfile profile, Listener listener) { profileId = profile.id; listener.onReady(); }
        @Override public void enqueue(SmartLiveUtterance line) {
            // Each line is synthesized by the server for the prepared profile; the answer's base64
            // audio is decoded and only its length in milliseconds is kept.
            ImSdk.client().smartLive().synthesize(profileId, line.text, new ImCallback.Adapter<SmartLiveSpeech>() {
                @Override public void onSuccess(SmartLiveSpeech speech) { clips.add(wavMillis(Base64.getDecoder().decode(speech.audioBase64))); }
            });
        }
        /**
         * Publishing, pausing, resuming and releasing do nothing, since no media is made.
         */
        @Override public void startPublishing(String roomId, String rtmpUrl) { }
        @Override public void pause() { }
        @Override public void resume() { }
        @Override public void release() { }
    }

    /** The host's media with WebRTC left out: nothing is pushed. */
    static final class NoMedia implements MediaDelegate {
        /**
         * Every media callback is ignored: sessions run their signalling while no stream is pushed
         * or pulled.
         */
        @Override public void onPushUrlReady(String sessionId, String pushUrl) { }
        @Override public void onPeerStreamReady(String sessionId, String peerUid, String pullUrl) { }
        @Override public void onPeerStreamEnded(String sessionId, String peerUid) { }
        @Override public void onMediaEnded(String sessionId, String reason) { }
    }
}
