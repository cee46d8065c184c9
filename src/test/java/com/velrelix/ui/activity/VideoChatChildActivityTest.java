/*
 * Tests the call screen against the backend, with the test playing the other party as a Peer over
 * XMPP. Helpers replay what other screens leave behind in the ChatRoom singleton: callTaken and
 * callPlaced for direct calls, and search for random rooms. open() then builds
 * VideoChatChildActivity on that room. connect() makes the peer join the room code, so
 * XmppManager's mode goes from 1 (waiting) to 2 (connected) and the backend sets the call's
 * timeout. talkedFor backdates the room's start time and advances the main looper by the same
 * span, so the wall-clock timer and the scheduled UI ticks agree. tearDown destroys a screen that
 * is still alive and closes the peer.
 */
package com.velrelix.ui.activity;

import static com.velrelix.AppTestSupport.waitFor;
import static com.velrelix.CallTestSupport.roomCode;
import static com.velrelix.CallTestSupport.signedIn;
import static com.velrelix.CallTestSupport.startChatService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import com.mntwon.viewting.R;
import com.velrelix.AppConfig;
import com.velrelix.AppTestRunner;
import com.velrelix.CallTestSupport.Peer;
import com.velrelix.MyApplication;
import com.velrelix.data.cache.AppDatabaseHelper;
import com.velrelix.data.http.model.FmRoomInfoResponse;
import com.velrelix.data.model.ChatRoom;
import com.velrelix.data.model.MyInfo;
import com.velrelix.data.model.UserInfo;
import com.velrelix.ui.dialog.MessageDialog;
import com.velrelix.ui.dialog.ReportDialogFactory;
import com.velrelix.xmpp.XmppManager;
import java.nio.file.Files;
import java.time.Duration;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** V1-V6: the call screen, for direct and random rooms, with the other party played by the test. */
@RunWith(AppTestRunner.class)
public class VideoChatChildActivityTest {

    /**
     * Passed unchanged as the last argument of every joinRoom request that search makes.
     */
    private static final String SECRET = "sid7Txiuc";
    /**
     * Set by users(), which every test calls directly or through callTaken or callPlaced. It is
     * closed in tearDown.
     */
    private Peer peer;
    /**
     * open() sets both controller and screen together. tearDown checks isDestroyed, so a test that
     * already destroyed the screen does not destroy it again.
     */
    private ActivityController<VideoChatChildActivity> controller;
    private VideoChatChildActivity screen;

    @After
    public void tearDown() {
        if (controller != null && !screen.isDestroyed()) controller.pause().stop().destroy();
        if (peer != null) peer.close();
    }

    /**
     * The helpers fill in the room through this call before open(), and the screen takes its call
     * state from the same room.
     */
    private static ChatRoom room() {
        return ChatRoom.Companion.getOrCreate();
    }

    /** The app's user and a peer of the other sex, both online. */
    private void users(int mySex) throws Exception {
        signedIn(mySex);
        // The peer is always the opposite sex: a FEMALE user gets a MALE peer, and any other value
        // gets a FEMALE peer.
        peer = new Peer(mySex == UserInfo.Gender.MALE ? UserInfo.Gender.FEMALE : UserInfo.Gender.MALE);
        startChatService(peer);
    }

    /** A direct call the peer placed and the app's user took: the room as VideoChatResponse leaves it. */
    private void callTaken(int mySex) throws Exception {
        users(mySex);
        // The peer places the call to the app's user, and the returned id is the room index. The
        // app's user then accepts that index, and the room info from the accept is what gets
        // applied.
        int id = MyApplication.HttpService.sendDirectVideoChat2(peer.id(), peer.id(), MyInfo.INSTANCE.getUserId())
                .execute().body().getResult_data().getId();
        room().applyRoomInfo(MyApplication.HttpService.acceptDirectVideoChat2(MyInfo.INSTANCE.getUserId(), id)
                .execute().body().getResult_data());
        // The partner is set after applyRoomInfo, as the ring screen leaves it.
        room().setUserInfo(peer.user);
    }

    /** A direct call the app's user placed and the peer took: the room as the request and XMPP 22 leave it. */
    private void callPlaced(int mySex) throws Exception {
        users(mySex);
        room().applyRoomInfo(MyApplication.HttpService.sendDirectVideoChat2(MyInfo.INSTANCE.getUserId(),
                MyInfo.INSTANCE.getUserId(), peer.id()).execute().body().getResult_data());
        room().setUserInfo(peer.user);
        // The peer accepts the app user's request at the backend. Result code 0 is required, or
        // the room would never be joined.
        assertEquals(0, MyApplication.HttpService.acceptDirectVideoChat2(peer.id(), room().getRoomIndex()).execute()
                .body().getResult_code());
        room().setType(ChatRoom.Companion.getDirectType());
    }

    /** A random room as MainActivity.joinRoom leaves it. */
    private FmRoomInfoResponse.FmRoomInfo search(int uid) throws Exception {
        // Both parties search with the random type, "auto" and -1. The backend puts the second
        // searcher into the first one's room.
        FmRoomInfoResponse r = MyApplication.HttpService.joinRoom(uid, ChatRoom.Companion.getRandomType(), "auto", -1,
                SECRET).execute().body();
        assertEquals(0, r.getResult_code());
        // Only the app user's own search writes the singleton room. The peer's search just returns
        // the room, so the test can compare ids.
        if (uid == MyInfo.INSTANCE.getUserId()) {
            room().setType(ChatRoom.Companion.getRandomType());
            room().applyRoomInfo(r.getResult_data());
            room().setFavSex(MyInfo.INSTANCE.getFavSex());
            room().setFavNation(MyInfo.INSTANCE.getFavNation());
        }
        return r.getResult_data();
    }

    private void open() {
        controller = Robolectric.buildActivity(VideoChatChildActivity.class).setup();
        screen = controller.get();
    }

    /** The peer's end joins the room: the connection comes up and the backend sets the call's time limit. */
    private void connect() throws Exception {
        // Before the peer joins, the app is alone in the room: mode 1 with the waiting panel
        // shown.
        assertEquals(1, XmppManager.getInstance().mode);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rlWaiting).getVisibility());
        assertEquals(2, peer.joinRoom(roomCode()));
        // The timeout stays 0 until the backend has set the call's limit, so a positive value
        // marks the connection as complete.
        waitFor(() -> room().getTimeoutSeconds() > 0);
        assertEquals(2, XmppManager.getInstance().mode);
        assertEquals(View.GONE, screen.findViewById(R.id.rlWaiting).getVisibility());
    }

    /** The app measures a call by the wall clock, the test runs the looper's clock: the call began this long ago. */
    private static void talkedFor(int seconds) {
        // For example, talkedFor(65) moves lastTime back by 65000 ms and then runs 65 seconds of
        // looper time. The 1000L keeps the product in long arithmetic against the long timestamp.
        room().setLastTime(room().getLastTime() - seconds * 1000L);
        idle(seconds);
    }

    private static void idle(int seconds) {
        // idleFor runs every main-looper task due within the span. idle(0) runs only tasks already
        // due, such as a dialog being attached.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static int image(View view) {
        // getCreatedFromResId gives the drawable's resource id, so it can be compared with
        // R.drawable or mask ids.
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    private MessageDialog dialog() {
        // Returns the first attached MessageDialog, or null when none is attached.
        return (MessageDialog) screen.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof MessageDialog).findFirst().orElse(null);
    }

    @Test
    public void aDirectCallRunsItsTimerKeepsTheCallLogAndEndsWhenThePeerHangsUp() throws Exception {
        callTaken(UserInfo.Gender.FEMALE);
        open();
        connect();
        assertEquals(600, room().getTimeoutSeconds()); // the man's 1000 points buy 10 minutes

        // After 65 seconds the timer reads 01:0 followed by one digit. The regex leaves room for a
        // few seconds of drift.
        talkedFor(65);
        String time = text(R.id.tvTime);
        assertTrue(time, time.matches("01:0\\d"));
        // The call log note is the finish marker followed by exactly the time shown on screen.
        assertTrue(AppDatabaseHelper.Companion.getInstance(screen).getNotesByUser(peer.id()).stream()
                .anyMatch(n -> n.getText().equals("__!VIDEO_CHAT_FINISH!__###" + time)));

        peer.leaveRoom(roomCode());
        waitFor(screen::isFinishing);
        assertEquals(200, MyInfo.INSTANCE.getCash()); // two started minutes earned
        // The toast shows the same 200 that was credited as cash.
        assertEquals(screen.getString(R.string.video_12, 200), ShadowToast.getTextOfLatestToast());
        // Mode 0 means the app has left the room entirely.
        assertEquals(0, XmppManager.getInstance().mode);
    }

    @Test
    public void aRandomRoomsCreatorWaitsForThePartnerAnswersItsGreetingAndTheTimeLimitEndsTheCall() throws Exception {
        users(UserInfo.Gender.FEMALE);
        MyApplication.HttpService.exchangePoint2Cash(peer.id(), 900).execute(); // the man keeps 100 points: 1 minute
        // The app's user searches first, so the app creates the room and waits alone.
        int id = search(MyInfo.INSTANCE.getUserId()).getId();
        open();
        idle(2);
        assertEquals(1, XmppManager.getInstance().mode); // alone in the room: still waiting

        assertEquals(id, search(peer.id()).getId());
        // Greeting exchange: the peer sends 27 with the room id, and the app must answer 28 with
        // the same id. After that the app takes the peer as its partner.
        peer.sendToApp(27, String.valueOf(id));
        assertEquals(String.valueOf(id), peer.next(28).content);
        assertEquals(peer.id(), room().getUserInfo().getUserId());
        connect();
        // The 100 points left cover exactly 60 seconds.
        assertEquals(60, room().getTimeoutSeconds());

        // 61 seconds passes the 60-second limit, so the timeout, not a hang-up, ends the call.
        talkedFor(61);
        waitFor(screen::isFinishing);
        assertTrue(ShadowToast.showedToast(screen.getString(R.string.video_14)));
        assertEquals(100, MyInfo.INSTANCE.getCash());
    }

    @Test
    public void backEndsTheCallOnlyOnceConfirmedAndTheCallIsPaidFor() throws Exception {
        // The male user placed the call, so his 1000 points pay for it.
        callPlaced(UserInfo.Gender.MALE);
        open();
        connect();
        talkedFor(30);

        screen.onBackPressed();
        // The back press only queues the confirm dialog; idle(0) attaches it so its buttons exist.
        idle(0);
        dialog().getView().findViewById(R.id.btn_cancel).performClick();
        idle(1);
        assertFalse(screen.isFinishing());
        // Cancelling keeps the screen open and still connected.
        assertEquals(2, XmppManager.getInstance().mode);

        screen.onBackPressed();
        idle(0);
        dialog().getView().findViewById(R.id.btn_ok).performClick();
        waitFor(screen::isFinishing);
        // 30 seconds is one started minute at 100 points, so 1000 drops to 900.
        assertEquals(900, MyInfo.INSTANCE.getPoint());
    }

    /** The leaveRoom2 requests the backend has answered so far (from its request log). */
    private static long leaveRequests() throws Exception {
        // Every leaveRoom2 request is one line in the backend log. Comparing counts taken before
        // and after the hang-up isolates this test's requests.
        return Files.readAllLines(ProfileTest.runDir("backend.log").toPath()).stream()
                .filter(line -> line.contains("/leaveRoom2 ")).count();
    }

    @Test
    public void aSecondTapOnHangUpWhileTheCallEndsLeavesTheRoomOnce() throws Exception {
        callPlaced(UserInfo.Gender.MALE);
        open();
        connect();
        long before = leaveRequests();
        screen.findViewById(R.id.btDisconnect).performClick();
        // The second tap lands while the first hang-up is still under way.
        screen.findViewById(R.id.btDisconnect).performClick();
        waitFor(screen::isFinishing);
        // The count is taken only after ProfileTest.settle() returns, so a late duplicate would be
        // counted.
        ProfileTest.settle();
        assertEquals(before + 1, leaveRequests());
    }

    @Test
    public void aCallWithoutAPeerOrWhoseRoomWasCalledOffEndsWithoutStarting() throws Exception {
        users(UserInfo.Gender.MALE);
        // Direct type but no partner set: the screen has no peer and must finish by itself.
        room().setType(ChatRoom.Companion.getDirectType());
        open();
        waitFor(screen::isFinishing);
        // Destroyed before the second case, so the next open() builds a new screen.
        controller.pause().stop().destroy();

        callPlaced(UserInfo.Gender.MALE);
        // The peer calls the room off at the backend before the screen opens.
        MyApplication.HttpService.cancelVideoChat(peer.id(), room().getRoomIndex()).execute();
        open();
        waitFor(screen::isFinishing);
        // A timeout of 0 and the full 1000 points show the call never started and nothing was
        // charged.
        assertEquals(0, room().getTimeoutSeconds());
        assertEquals(1000, MyInfo.INSTANCE.getPoint());
    }

    @Test
    public void aGiftSentInACallReachesThePeerAndIsPaidFor() throws Exception {
        callPlaced(UserInfo.Gender.MALE);
        open();
        connect();
        talkedFor(11);
        screen.findViewById(R.id.btGift).performClick();
        // A gift goes to the peer as XMPP 31 with the content "<type>#<amount>".
        assertEquals(AppConfig.typeVideo + "#200", peer.next(31).content);
        // The 200 for the gift comes off the 1000 points. The wait covers the backend round trip.
        waitFor(() -> MyInfo.INSTANCE.getPoint() == 800);
        assertEquals(screen.getString(R.string.video_32), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void giftsWaitTenSecondsAndNeedPointsBeyondTheCall() throws Exception {
        callPlaced(UserInfo.Gender.MALE);
        open();
        connect();
        screen.findViewById(R.id.btGift).performClick();
        // Within the first ten seconds a gift is refused with a toast that names the 10.
        assertEquals(screen.getString(R.string.video_31, 10), ShadowToast.getTextOfLatestToast());

        talkedFor(11);
        // The points equal exactly two minutes of call, which the running call reserves, so none
        // are left over for a gift.
        MyInfo.INSTANCE.setPoint(2 * MyInfo.INSTANCE.getPointChat()); // only the running minutes are covered
        screen.findViewById(R.id.btGift).performClick();
        assertEquals(screen.getString(R.string.video_28), ShadowToast.getTextOfLatestToast());
        idle(1);
        // A refused gift sends nothing. idle(1) gives any stray send time to arrive first.
        assertFalse(peer.received(31));
    }

    @Test
    public void aGiftFromThePeerAddsToTheCountAndIsLogged() throws Exception {
        callTaken(UserInfo.Gender.FEMALE);
        open();
        connect();
        assertEquals("0", text(R.id.tvGiftCash));
        // The gift is recorded at the backend first, and its gift_cash is the amount the counter
        // must then show. The 31 message uses the same "<type>#<amount>" form the app sends.
        int gift = MyApplication.HttpService.sendGift(peer.id(), room().getRoomIndex(), MyInfo.INSTANCE.getUserId(),
                AppConfig.typeVideo).execute().body().getResult_data().getGift_cash();
        peer.sendToApp(31, AppConfig.typeVideo + "#" + gift);
        waitFor(() -> text(R.id.tvGiftCash).equals(String.valueOf(gift)));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.giftAnim).getVisibility());
        assertEquals(screen.getString(R.string.video_29), ShadowToast.getTextOfLatestToast());
        assertTrue(AppDatabaseHelper.Companion.getInstance(screen).getNotesByUser(peer.id()).stream()
                .anyMatch(n -> n.getText().equals("_VIDEO_GIFT_")));

        screen.findViewById(R.id.btGift).performClick(); // women don't send gifts
        assertEquals(screen.getString(R.string.video_30), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void thePeerIsReportedFromTheCall() throws Exception {
        callTaken(UserInfo.Gender.FEMALE);
        open();
        connect();
        // The report dialog must name the call partner, not the app's user.
        screen.findViewById(R.id.btReport).performClick();
        idle(0);
        ReportDialogFactory report = (ReportDialogFactory) screen.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof ReportDialogFactory).findFirst().get();
        assertEquals(peer.id(), report.getMUserInfo().getUserId());
        report.getView().findViewById(R.id.btConfirm).performClick();
        // A confirmed report shows the support toast and removes the dialog.
        waitFor(() -> screen.getString(R.string.support_10).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(report.isAdded());
    }

    @Test
    public void theReportStillNamesThePeerWhenTheSystemRecreatesTheScreen() throws Exception {
        callTaken(UserInfo.Gender.FEMALE);
        open();
        screen.findViewById(R.id.btReport).performClick();
        idle(0);
        // recreate() builds a new activity instance, so screen is read again. idle(0) lets the
        // restored dialog attach.
        controller.recreate();
        screen = controller.get();
        idle(0);
        ReportDialogFactory report = (ReportDialogFactory) screen.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof ReportDialogFactory).findFirst().get();
        assertTrue(((TextView) report.getView().findViewById(R.id.txt_profile)).getText().toString().startsWith(peer.user.getNickname()));
    }

    @Test
    public void micAndCameraSwitch() throws Exception {
        callTaken(UserInfo.Gender.FEMALE);
        open();
        connect();
        View mic = screen.findViewById(R.id.btSwitchMic);
        // The first click mutes the mic and shows chat_no_mute, and the second click goes back to
        // chat_mute.
        mic.performClick();
        assertEquals(R.drawable.chat_no_mute, image(mic));
        mic.performClick();
        assertEquals(R.drawable.chat_mute, image(mic));
        screen.findViewById(R.id.btSwitchCamera).performClick();
        // Switching the camera leaves the connection at mode 2.
        assertEquals(2, XmppManager.getInstance().mode);
    }

    @Test
    public void aRandomRoomsJoinerGreetsTheCreatorAndShowsBothMasks() throws Exception {
        users(UserInfo.Gender.MALE);
        // The masks are indexes into getAssetMaskResIds: 2 for the app's user and 3 for the peer.
        MyInfo.INSTANCE.setMask(2);
        peer.user.setMask(3);
        // This time the peer searches first, so the app joins the peer's room and must send the
        // greeting itself.
        int id = search(peer.id()).getId();
        assertEquals(id, search(MyInfo.INSTANCE.getUserId()).getId());
        open();
        // Opening the screen sends 27 with the room id. The peer's 28 reply makes the app take the
        // peer as partner and show the nickname.
        assertEquals(String.valueOf(id), peer.next(27).content);
        peer.sendToApp(28, String.valueOf(id));
        waitFor(() -> room().getUserInfo().getUserId() == peer.id());
        assertTrue(text(R.id.tvStatus).contains(peer.user.getNickname()));
        connect();

        assertEquals(AppConfig.Companion.getAssetMaskResIds()[2], image(screen.findViewById(R.id.ivMaskLocal)));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ivMaskRemote).getVisibility());
        assertEquals(AppConfig.Companion.getAssetMaskResIds()[3], image(screen.findViewById(R.id.ivMaskRemote)));
        peer.sendToApp(25, "2"); // the peer changes its mask
        // The content "2" is expected to show the mask at index 1 of getAssetMaskResIds.
        waitFor(() -> image(screen.findViewById(R.id.ivMaskRemote)) == AppConfig.Companion.getAssetMaskResIds()[1]);

        screen.findViewById(R.id.btDisconnect).performClick();
        waitFor(screen::isFinishing);
    }
}
