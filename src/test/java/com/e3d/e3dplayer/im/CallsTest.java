package com.e3d.e3dplayer.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.TextUtils;

import com.bellemex.im.ImSdk;
import com.bellemex.im.core.ImCallback;
import com.bellemex.im.core.ImException;
import com.bellemex.im.media.MediaMode;
import com.bellemex.im.model.ImNames;
import com.bellemex.im.session.CallSession;
import com.bellemex.im.session.MeetingSession;
import com.e3d.e3dplayer.AppDriver;
import com.e3d.e3dplayer.AppE3D;
import com.google.gson.JsonObject;
import com.pelvevik.base.utitls.SPUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Calls and meetings between the app and a second user (a {@link ImTwoUsersTest.Peer} on the IM server).
 * The call and meeting screens make a WebRtcMediaDelegate in onViewCreated, whose PeerConnectionFactory needs the
 * native jingle_peerconnection_so that no JVM has: the screens the app asks for are read from their intents, and
 * the sessions run as those screens run them, with the media left out ({@link LiveTest.NoMedia}).
 */
@RunWith(RobolectricTestRunner.class)
public class CallsTest {
    private final ImTwoUsersTest im = new ImTwoUsersTest();
    private AppDriver driver;

    @Before
    public void setUp() throws Exception {
        im.setUp();
        driver = im.driver;
        SPUtils.put(RuntimeEnvironment.getApplication(), "isAgreedPrivicy", true);
        AppE3D.permissionInit(); // what the app's onCreate does on a run after consent (the 3D stage needs the engine)
        // a new process of the app: its incoming-call watch is registered anew, with this run's application
        java.lang.reflect.Field watching = ImIntegration.class.getDeclaredField("watching");
        watching.setAccessible(true);
        watching.set(null, false);
    }

    /** A (the peer) calls B (the app): B's incoming call names A; B rejects and A hears so; A calls again, B accepts, A hangs up. */
    @Test
    public void callRejectedThenAcceptedAndHungUp() throws Exception {
        ImTwoUsersTest.Peer a = ImTwoUsersTest.Peer.login(ImTwoUsersTest.phone());
        im.enterImAs(ImTwoUsersTest.phone());
        String b = im.befriend(a);

        String sid = invite(a, b);
        Intent ring = screenAsked();
        assertEquals(sid, ring.getStringExtra("incomingSid"));
        // the name ImCallFragment shows for this config: its peerName, else ImNames.of(peerUid)
        String peerName = ring.getStringExtra("peerName");
        assertEquals(a.name(), TextUtils.isEmpty(peerName) ? ImNames.of(ring.getStringExtra("peerUid")) : peerName);
        CallSession rejecting = incoming(ring, new ArrayList<>());
        rejecting.reject(sid, null); // ImCallFragment.reject
        assertTrue(driver.await(() -> got(a, "call_reject") != null, 5000));
        rejecting.release();

        sid = invite(a, b);
        List<String> ends = new CopyOnWriteArrayList<>();
        CallSession call = incoming(screenAsked(), ends);
        call.accept(sid, new ImCallback.Adapter<>()); // ImCallFragment.accept
        assertTrue(driver.await(() -> got(a, "call_accept") != null, 5000));
        assertTrue(String.valueOf(call.state()), driver.await(() -> call.state() == CallSession.State.ACCEPTED, 5000));
        a.im("POST", "call/hangup", "{\"sessionId\":\"" + sid + "\"}");
        assertTrue(driver.await(() -> ends.contains("对方已挂断"), 5000));
        assertTrue(String.valueOf(call.state()), driver.await(() -> call.state() == CallSession.State.ENDED, 5000));
        call.release();
    }

    /** A (the app) creates a meeting, B joins with its code: two participants each; A mutes, B sees it; A ends it for B. */
    @Test
    public void meetingJoinedByCodeMutedAndEnded() throws Exception {
        ImTwoUsersTest.Peer b = ImTwoUsersTest.Peer.login(ImTwoUsersTest.phone());
        b.connect();
        enterMeetingTab();
        driver.click("btnCreateMeeting");
        assertEquals("create", screenAsked().getStringExtra("meetingAction"));

        MeetingSession host = ImSdk.client().newMeetingSession(new LiveTest.NoMedia());
        String[] id = new String[1];
        host.create(MediaMode.NORMAL, "", new ArrayList<>(), new ImCallback.Adapter<String>() { // ImMeetingFragment.startMeeting
            @Override public void onSuccess(String meetingId) { id[0] = meetingId; }
        });
        assertTrue(driver.await(() -> id[0] != null, 5000));
        JsonObject joined = b.im("POST", "meeting/join", "{\"code\":\"" + host.meetingCode() + "\",\"mode\":\"NORMAL\"}").getAsJsonObject();
        assertEquals(2, joined.getAsJsonArray("participants").size());
        assertTrue(driver.await(() -> host.participants().size() + 1 == 2, 5000)); // the roster counts self and peers

        host.muteSelf(true); // ImMeetingFragment.toggleMute
        assertTrue(driver.await(() -> got(b, "meeting_control") != null, 5000));
        assertEquals("mute", got(b, "meeting_control").get("action").getAsString());
        host.end(null);
        assertTrue(driver.await(() -> got(b, "meeting_end") != null, 5000));
        host.release();
    }

    /** Join with no code: the entry screen's own message; with a wrong code: the message the meeting screen shows. */
    @Test
    public void wrongMeetingCodeShowsTheScreensMessage() throws Exception {
        enterMeetingTab();
        driver.click("btnJoinMeeting");
        assertEquals("请输入会议号", ShadowToast.getTextOfLatestToast());
        driver.type("etMeetingCode", "nope");
        driver.click("btnJoinMeeting");
        assertEquals("nope", screenAsked().getStringExtra("meetingCode"));

        String[] error = new String[1];
        ImSdk.client().newMeetingSession(new LiveTest.NoMedia()).joinByCode("nope", MediaMode.NORMAL,
                new ImCallback.Adapter<List<com.bellemex.im.model.MeetingParticipant>>() { // ImMeetingFragment.failJoin shows it
                    @Override public void onError(ImException e) { error[0] = e.getMessage(); }
                });
        assertTrue(driver.await(() -> error[0] != null, 5000));
        assertEquals("会议码错误或会议已结束", error[0]);
    }

    private void enterMeetingTab() throws Exception {
        im.enterImAs(ImTwoUsersTest.phone());
        driver.click("会议");
    }

    private static String invite(ImTwoUsersTest.Peer from, String to) throws Exception {
        return from.im("POST", "call/invite", "{\"calleeUid\":\"" + to + "\",\"mode\":\"NORMAL\"}").getAsJsonObject().get("sessionId").getAsString();
    }

    /** The next screen the app asks for (not opened: its media would need native WebRTC). */
    private Intent screenAsked() throws InterruptedException {
        Intent[] next = new Intent[1];
        assertTrue(driver.await(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 5000));
        return next[0];
    }

    /** The session ImCallFragment builds for an incoming config. */
    private static CallSession incoming(Intent ring, List<String> ends) {
        CallSession s = ImSdk.client().newCallSession(new LiveTest.NoMedia());
        s.setListener(new CallSession.Listener() {
            @Override public void onEnded(String why) { ends.add(why); }
        });
        s.prepareIncoming(ring.getStringExtra("incomingSid"), ring.getStringExtra("peerUid"));
        return s;
    }

    /** The latest command of this name the peer got, its param. */
    private static JsonObject got(ImTwoUsersTest.Peer p, String cmd) {
        JsonObject last = null;
        for (JsonObject m : p.received) {
            if (m.has("cmd") && cmd.equals(m.get("cmd").getAsString())) last = m.getAsJsonObject("param");
        }
        return last;
    }
}
