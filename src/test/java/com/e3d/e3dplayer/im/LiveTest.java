package com.e3d.e3dplayer.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.bellemex.im.core.ImCallback;
import com.bellemex.im.ImSdk;
import com.bellemex.im.media.MediaDelegate;
import com.bellemex.im.media.MediaMode;
import com.bellemex.im.rest.ApiDtos;
import com.bellemex.im.session.LiveSession;
import com.bellemex.im.smartlive.SmartLiveProfileDraft;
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
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Live streams, as host A in the app and viewer B over the IM server. */
@RunWith(RobolectricTestRunner.class)
public class LiveTest {
    private AppDriver driver;

    @Before
    public void setUp() throws Exception {
        if (!(System.out instanceof ImTwoUsersTest.Tee)) System.setOut(new ImTwoUsersTest.Tee(System.out));  // B reads its code there
        Servers.start();
        driver = new AppDriver();
    }

    Activity openLiveAs(String googleId) throws Exception {
        SPUtils.put(RuntimeEnvironment.getApplication(), "isAgreedPrivicy", true);
        com.e3d.e3dplayer.AppE3D.permissionInit(); // what the app's onCreate does on a run after consent
        // logs in through the backend stand-in as the app's login screen does, keeping its answer
        JsonObject data = ImTwoUsersTest.Peer.backend("user/loginThird", null, "{\"loginType\":3,\"loginVoucher\":\"" + googleId + "\",\"userName\":\"" + googleId + "\"}").getAsJsonObject();
        UserBean user = new Gson().fromJson(data, UserBean.class);
        UserUtils.setToken(user.getToken());
        UserUtils.setUserInfo(user);
        driver.start();
        driver.follow();
        if (!(driver.current() instanceof com.e3d.e3dplayer.activity.MainE3DActivity)) driver.back(); // the lens-film offer: not now
        driver.click("AI");
        driver.click("3D live");
        driver.await(() -> follow() instanceof ImHubActivity, 10000);
        return driver.current();
    }

    Activity follow() {
        try {
            return driver.follow();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void hostedRoomIsSeenJoinedCommentedSoldFromAndEndedByASecondUser() throws Exception {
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
        JsonObject listed = null;
        for (JsonElement r : b.im("GET", "live/list", null).getAsJsonArray()) {
            if (r.getAsJsonObject().get("roomId").getAsString().equals(room[0])) listed = r.getAsJsonObject();
        }
        assertEquals("Evening show", listed.get("title").getAsString());
        JsonObject joined = b.im("POST", "live/join", "{\"roomId\":\"" + room[0] + "\"}").getAsJsonObject();
        assertEquals(1, joined.get("viewerCount").getAsInt());
        assertTrue(driver.await(() -> viewers.contains(1), 5000));

        b.im("POST", "live/" + room[0] + "/comment", "{\"text\":\"hello host\"}");
        assertTrue(driver.await(() -> comments.contains("hello host"), 5000));

        ApiDtos.MountProductReq product = new ApiDtos.MountProductReq("p1");
        product.title = "3D glasses";
        product.price = "19.90";
        a.mountProduct(product, new ImCallback.Adapter<>());
        driver.await(() -> false, 500);
        a.pushProduct("p1", null);
        driver.await(() -> false, 500);
        assertEquals("3D glasses", b.im("GET", "live/" + room[0] + "/products", null).getAsJsonArray().get(0).getAsJsonObject().get("title").getAsString());

        b.im("POST", "live/leave", "{\"roomId\":\"" + room[0] + "\"}");
        assertTrue(driver.await(() -> viewers.get(viewers.size() - 1) == 0, 5000));

        a.stopLive(new ImCallback.Adapter<>());
        assertTrue(driver.await(() -> {
            try {
                return "ended".equals(b.im("GET", "live/" + room[0] + "/status", null).getAsJsonObject().get("status").getAsString());
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        }, 5000));
    }

    @Test
    public void smartLiveProfileIsCheckedListedPreviewedAndDeleted() throws Exception {
        openLiveAs("smartA" + System.nanoTime());
        driver.click("im_plaza_go_live");
        driver.follow();
        driver.click("liveModeAvatar");
        driver.follow();
        assertTrue(driver.await(() -> driver.texts().contains("还没有智能直播"), 5000));

        driver.click("smartProfilesEmptyAdd");
        driver.follow();
        driver.click("im_smart_save");
        assertTrue(driver.texts().contains("请填写方案名称"));
        Activity setup = driver.current();
        ((android.widget.EditText) setup.findViewById(com.bellemex.im.R.id.im_smart_name)).setText("Morning plan");
        setup.findViewById(com.bellemex.im.R.id.im_smart_save).performClick();
        driver.idle();
        assertEquals("请选择数字人或上传人物照片", ShadowToast.getTextOfLatestToast());
        driver.current().finish();
        driver.idle();

        // the stand-in publishes no voices, so the form can't be completed; the profile is saved as the form's save() does
        SmartLiveProfileDraft draft = new SmartLiveProfileDraft("Morning plan");
        draft.presetAvatar(1);
        draft.script("3D glasses", "Good morning, today we look at 3D glasses.");
        draft.presetVoice("female_1");
        ImSdk.client().smartLive().create(draft, new ImCallback.Adapter<>());
        driver.await(() -> false, 500);
        Activity list = driver.current();
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(list); // back on the list
        assertTrue(driver.await(() -> driver.texts().contains("Morning plan"), 5000));

        driver.click("Morning plan");
        driver.follow();
        driver.await(() -> false, 1500);
        assertTrue(driver.current() instanceof ImSmartLivePreviewActivity);
        assertTrue(driver.texts().toString(), driver.texts().contains("Good morning, today we look at 3D glasses."));
        driver.current().finish();
        driver.idle();

        driver.click("smartProfileDelete");
        driver.click("删除");
        assertTrue(driver.await(() -> "智能直播配置已删除".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertTrue(driver.texts().contains("还没有智能直播"));
    }

    /** The host's media with WebRTC left out: nothing is pushed. */
    static final class NoMedia implements MediaDelegate {
        @Override public void onPushUrlReady(String sessionId, String pushUrl) { }
        @Override public void onPeerStreamReady(String sessionId, String peerUid, String pullUrl) { }
        @Override public void onPeerStreamEnded(String sessionId, String peerUid) { }
        @Override public void onMediaEnded(String sessionId, String reason) { }
    }
}
