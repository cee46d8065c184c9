/*
 * Tests the incoming direct-call path. A Peer caller gets a room from the backend and sends XMPP
 * 21, and the app's chat service starts VideoChatResponse with the caller and room id. The test
 * then drives the ring screen and checks three things: what the caller hears back (22 on accept,
 * 23 on reject, ring-out or decline), the app's busy flag in the caller's live list, and the
 * ChatRoom the call screen receives. ring() needs signedIn and startChatService to have run first.
 * It stores the room in a field that answer and hungUp read.
 */
package com.velrelix.ui.activity;

import static com.velrelix.AppTestSupport.backendFails;
import static com.velrelix.AppTestSupport.crashesOf;
import static com.velrelix.AppTestSupport.waitFor;
import static com.velrelix.CallTestSupport.reachable;
import static com.velrelix.CallTestSupport.reply;
import static com.velrelix.CallTestSupport.signedIn;
import static com.velrelix.CallTestSupport.startChatService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
import com.mntwon.viewting.R;
import com.velrelix.AppTestRunner;
import com.velrelix.CallTestSupport.Peer;
import com.velrelix.MyApplication;
import com.velrelix.data.cache.AppDatabaseHelper;
import com.velrelix.data.http.model.FmRoomInfoResponse;
import com.velrelix.data.http.model.FmUserInfo;
import com.velrelix.data.model.ChatRoom;
import com.velrelix.data.model.MyInfo;
import com.velrelix.data.model.UserInfo;
import com.velrelix.ui.dialog.MessageDialog;
import com.velrelix.xmpp.XmppManager;
import java.time.Duration;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** C2: a direct call reaches the app's chat service, rings on VideoChatResponse and is accepted or ends. */
@RunWith(AppTestRunner.class)
public class VideoChatResponseTest {

    /**
     * Set in each test that rings and closed in tearDown. It stays null when a test never creates
     * a caller.
     */
    private Peer caller;

    @After
    public void tearDown() {
        if (caller != null) caller.close();
    }

    /** The caller asks as VideoChatRequestDialog does: a room from the backend, then XMPP 21 "<room>#0__<millis>". */
    private FmRoomInfoResponse.FmRoomInfo call(long sentAt) throws Exception {
        // The caller names itself as both sender fields and the app's user as the target.
        FmRoomInfoResponse r = MyApplication.HttpService
                .sendDirectVideoChat2(caller.id(), caller.id(), MyInfo.INSTANCE.getUserId()).execute().body();
        assertEquals(0, r.getResult_code());
        // sentAt is the millis part of the 21 content. Passing an older time lets a test make the
        // request look stale.
        caller.sendToApp(21, r.getResult_data().getId() + "#0__" + sentAt);
        return r.getResult_data();
    }

    private static Intent started(Application app) throws Exception {
        // A one-element array, because the lambda can only capture effectively final locals but
        // must hand back the intent it polled.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The app's line state at the backend, as the caller's live list shows it. */
    private int busyAtBackend() {
        // Scans the caller's live list for the app's user and returns that entry's busy value. Not
        // finding the user fails the test.
        for (FmUserInfo u : reply(MyApplication.HttpService.getLiveList(caller.id(), 1, 0, 1000)).getList()) {
            if (u.getId() == MyInfo.INSTANCE.getUserId()) return u.getBusy();
        }
        throw new AssertionError("not in the live list");
    }

    /**
     * Set by ring() or by call() directly. answer() and hungUp() send and compare this room's id.
     */
    private FmRoomInfoResponse.FmRoomInfo room;
    private ActivityController<VideoChatResponse> controller;

    private VideoChatResponse ring() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Stamped with the current time, so the request is fresh and must ring.
        room = call(System.currentTimeMillis());
        Intent ring = started(app);
        assertEquals(VideoChatResponse.class.getName(), ring.getComponent().getClassName());
        assertEquals(caller.id(), ((UserInfo) ring.getSerializableExtra("user")).getUserId());
        assertEquals(room.getId(), ring.getIntExtra("roomid", -1));
        // The ring screen is built from the intent the service started, so it sees the same
        // extras.
        controller = Robolectric.buildActivity(VideoChatResponse.class, ring).setup();
        return controller.get();
    }

    /** The caller hears the answer (XMPP 23) and calls the room off, as VideoChatRequestDialog does. */
    private String answer() throws Exception {
        String content = caller.next(23).content;
        // The caller cancels after every answer, as the real dialog would, so the backend room
        // does not stay open.
        reply(MyApplication.HttpService.cancelVideoChat(caller.id(), room.getId()));
        return content;
    }

    private void hungUp(VideoChatResponse screen) throws Exception {
        // A reject or a ring-out answers 23 with just the room id.
        assertEquals(String.valueOf(room.getId()), answer());
        waitFor(screen::isFinishing);
        controller.pause().stop().destroy();
        // After the ring screen is destroyed, the line must be free again at the backend and the
        // app out of XMPP rooms.
        waitFor(() -> busyAtBackend() == 0);
        assertEquals(0, XmppManager.getInstance().mode);
    }

    @Test
    public void anIncomingCallRingsAndAcceptingOpensTheCallScreenOnTheCallersRoom() throws Exception {
        signedIn(UserInfo.Gender.FEMALE);
        caller = new Peer(UserInfo.Gender.MALE);
        startChatService(caller);

        VideoChatResponse screen = ring();
        // While ringing, the backend shows the app as busy and the app is in mode 1.
        waitFor(() -> busyAtBackend() == 1);
        assertEquals(1, XmppManager.getInstance().mode);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        String countdown = ((TextView) screen.findViewById(R.id.txtMsg)).getText().toString();
        // After 3 seconds of looper time, the countdown text shows the reject time minus 2.
        assertTrue(countdown, countdown.equals(screen.getString(R.string.video_24, MyInfo.INSTANCE.getRejectTime() - 2)));

        screen.findViewById(R.id.btAccept).performClick();
        // Accepting sends 22 whose content is the room id, then starts the call screen.
        String accepted = caller.next(22).content;
        Intent call = started(RuntimeEnvironment.getApplication());
        assertEquals(VideoChatChildActivity.class.getName(), call.getComponent().getClassName());
        ChatRoom chat = ChatRoom.Companion.getOrCreate();
        assertEquals(String.valueOf(room.getId()), accepted);
        // The call screen's room carries the backend's room code, the direct type and the caller
        // as partner.
        assertEquals(room.getRoom_id(), chat.getRoomCode());
        assertEquals(ChatRoom.Companion.getDirectType(), chat.getType());
        assertEquals(caller.id(), chat.getUserInfo().getUserId());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void rejectingOrLettingItRingOutAnswersTheCallerAndTheCallersCancelStopsTheRinging() throws Exception {
        signedIn(UserInfo.Gender.FEMALE);
        caller = new Peer(UserInfo.Gender.MALE);
        startChatService(caller);

        VideoChatResponse screen = ring();
        screen.findViewById(R.id.btReject).performClick();
        hungUp(screen);

        screen = ring();
        // Letting the full reject time pass gives the same 23 answer and cleanup as pressing
        // reject.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(MyInfo.INSTANCE.getRejectTime()));
        hungUp(screen);

        screen = ring();
        // The caller's own cancel arrives as 23 with "<id>__<millis>". It closes the ring screen
        // with the video_16 toast, and no accept is ever sent.
        caller.sendToApp(23, room.getId() + "__" + System.currentTimeMillis());
        waitFor(screen::isFinishing);
        assertEquals(screen.getString(R.string.video_16), ShadowToast.getTextOfLatestToast());
        assertFalse(caller.received(22));
    }

    @Test
    public void aManWithoutPointsIsOfferedTheShopInsteadOfTakingTheCall() throws Exception {
        signedIn(UserInfo.Gender.MALE);
        caller = new Peer(UserInfo.Gender.FEMALE);
        startChatService(caller);
        VideoChatResponse screen = ring();
        // One point short of a minute's charge, so accepting opens the charge dialog as the first
        // fragment instead of joining.
        MyInfo.INSTANCE.setPoint(MyInfo.INSTANCE.getPointChat() - 1);
        screen.findViewById(R.id.btAccept).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MessageDialog charge = (MessageDialog) screen.getSupportFragmentManager().getFragments().get(0);
        charge.getView().findViewById(R.id.btn_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ShopActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        // Going to the shop does not accept the call.
        assertFalse(caller.received(22));
    }

    @Test
    public void aRingWithoutItsCallerClosesAtOnce() throws Exception {
        signedIn(UserInfo.Gender.FEMALE);
        // The intent has a room id but no "user" extra, so the screen finishes during setup.
        Intent ring = new Intent(RuntimeEnvironment.getApplication(), VideoChatResponse.class).putExtra("roomid", 1);
        assertTrue(Robolectric.buildActivity(VideoChatResponse.class, ring).setup().get().isFinishing());
    }

    @Test
    public void aRingOpenedAndClosedWithoutANetworkDoesNotCrashTheApp() throws Exception {
        signedIn(UserInfo.Gender.FEMALE);
        backendFails(0);
        Intent ring = new Intent(RuntimeEnvironment.getApplication(), VideoChatResponse.class)
                .putExtra("user", new UserInfo()).putExtra("roomid", 1);
        // crashesOf collects any crashes raised while the screen runs its full lifecycle, and the
        // expected result is an empty list.
        assertEquals(List.of(), crashesOf(() -> Robolectric.buildActivity(VideoChatResponse.class, ring).setup()
                .pause().stop().destroy()));
    }

    @Test
    public void requestsThatMustNotRingAreDeclinedOrDropped() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        signedIn(UserInfo.Gender.FEMALE);
        caller = new Peer(UserInfo.Gender.MALE);
        startChatService(caller);

        // a blocked caller is told so
        AppDatabaseHelper.Companion.getInstance(app).blockUser(caller.user);
        room = call(System.currentTimeMillis());
        assertEquals(room.getId() + "###block", answer());
        AppDatabaseHelper.Companion.getInstance(app).unblockUser(caller.user);

        // every call is declined while the user has set so, and while another call rings
        MyInfo.INSTANCE.setAutoResponse(1);
        room = call(System.currentTimeMillis());
        assertEquals(String.valueOf(room.getId()), answer());
        MyInfo.INSTANCE.setAutoResponse(0);
        XmppManager.getInstance().busy = true;
        room = call(System.currentTimeMillis());
        assertEquals(String.valueOf(room.getId()), answer());
        XmppManager.getInstance().busy = false;
        // None of the declined requests started any activity.
        assertNull(shadowOf(app).getNextStartedActivity());

        // a request older than a minute is dropped unanswered
        room = call(System.currentTimeMillis() - 61000);
        reachable(caller);
        assertNull(shadowOf(app).getNextStartedActivity());
        // A dropped request gets no 23 answer at all, unlike a declined one.
        assertFalse(caller.received(23));
    }
}
