/*
 * Places direct video calls from MainActivity and follows them through VideoChatRequestDialog.
 * onMainScreen signs in a man, makes an online woman Peer, builds the main screen and starts the
 * chat service toward her. call() starts the request and reads her type-21 message, which must
 * name the ChatRoom's current room. The peer then answers with 22 or 23, or the caller cancels.
 * assertCancelled checks that a 23 reached the peer, that the dialog is gone, and that the backend
 * then refuses to accept. ChatRoom, MyInfo and XmppManager are singletons the tests read and set
 * directly, so every value changed is put back before the next case.
 */
package com.velrelix.ui.dialog;

import static com.velrelix.AppTestSupport.backendFails;
import static com.velrelix.AppTestSupport.waitFor;
import static com.velrelix.CallTestSupport.reply;
import static com.velrelix.CallTestSupport.signedIn;
import static com.velrelix.CallTestSupport.startChatService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import com.mntwon.viewting.R;
import com.velrelix.AppTestRunner;
import com.velrelix.CallTestSupport.Peer;
import com.velrelix.MyApplication;
import com.velrelix.data.model.ChatRoom;
import com.velrelix.data.model.MyInfo;
import com.velrelix.data.model.UserInfo;
import com.velrelix.ui.activity.MainActivity;
import com.velrelix.ui.activity.ShopActivity;
import com.velrelix.ui.activity.VideoChatChildActivity;
import com.velrelix.xmpp.XmppManager;
import java.time.Duration;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** C1: placing a direct call from the main screen through VideoChatRequestDialog. */
@RunWith(AppTestRunner.class)
public class VideoChatRequestDialogTest {

    /**
     * Closed after each test; still null if onMainScreen never ran.
     */
    private Peer callee;
    private MainActivity main;

    @After
    public void tearDown() {
        if (callee != null) callee.close();
    }

    /** A signed-in man (1000 points) on the main screen, and a woman to call who is online. */
    private void onMainScreen() throws Exception {
        signedIn(UserInfo.Gender.MALE);
        callee = new Peer(UserInfo.Gender.FEMALE);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        startChatService(callee);
    }

    /**
     * Looks the request dialog up among the activity's fragments and gives null once it is
     * removed, so tests can wait for it to go.
     */
    private VideoChatRequestDialog request() {
        return (VideoChatRequestDialog) main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof VideoChatRequestDialog).findFirst().orElse(null);
    }

    /** Starts the call as the follow list and the user popup do, and returns the room the invite (21) names. */
    private int call() throws Exception {
        main.startVideoChat(callee.user);
        String invite = callee.next(21).content;
        int room = ChatRoom.Companion.getOrCreate().getRoomIndex();
        // The invite must read as the room number, "#0__" and digits; for room 7 that is "7#0__"
        // and then digits. The invite is the assertion message, so a failure shows the actual
        // text.
        assertTrue(invite, invite.matches(room + "#0__\\d+"));
        return room;
    }

    /** The backend's answer when the callee tries to take the call now: 0 while it rings, -1 once it was called off. */
    private int acceptNow(int room) {
        // Asked repeatedly in a wait, because a cancel reaches the backend asynchronously.
        return reply(MyApplication.HttpService.acceptDirectVideoChat2(callee.id(), room)).getResult_code();
    }

    private void assertCancelled(int room) throws Exception {
        // The peer gets a 23 whose content is the room number, "__" and digits.
        assertTrue(callee.next(23).content.matches(room + "__\\d+"));
        waitFor(() -> request() == null);
        waitFor(() -> acceptNow(room) == -1);
    }

    @Test
    public void aCallAcceptedByTheCalleeOpensTheCallScreenOnTheSameRoom() throws Exception {
        onMainScreen();
        int room = call();
        // The dialog is attached while the call rings.
        assertTrue(request().isAdded());

        // the callee takes the call (VideoChatResponse: acceptDirectVideoChat2, then 22)
        String roomCode = MyApplication.HttpService.acceptDirectVideoChat2(callee.id(), room).execute().body()
                .getResult_data().getRoom_id();
        // The peer accepts on the backend first and only then sends 22 with the room number; the
        // room code from that acceptance must reach ChatRoom.
        callee.sendToApp(22, String.valueOf(room));
        Intent[] next = new Intent[1];
        // Loops over started activities until the call screen appears, skipping any other starts
        // queued before it.
        waitFor(() -> (next[0] = shadowOf(main).getNextStartedActivity()) != null
                && next[0].getComponent().getClassName().equals(VideoChatChildActivity.class.getName()));
        waitFor(() -> request() == null);
        ChatRoom chat = ChatRoom.Companion.getOrCreate();
        assertEquals(roomCode, chat.getRoomCode());
        assertEquals(ChatRoom.Companion.getDirectType(), chat.getType());
        assertEquals(callee.id(), chat.getUserInfo().getUserId());
    }

    @Test
    public void aRejectionOrABlockFromTheCalleeEndsTheRequestWithItsMessage() throws Exception {
        onMainScreen();
        int room = call();
        // A 23 with the bare room number is a rejection and shows video_07.
        callee.sendToApp(23, String.valueOf(room));
        assertCancelled(room);
        assertEquals(main.getString(R.string.video_07), ShadowToast.getTextOfLatestToast());

        room = call();
        // The "###block" suffix turns the same 23 into a block, shown with video_08.
        callee.sendToApp(23, room + "###block");
        assertCancelled(room);
        assertEquals(main.getString(R.string.video_08), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theCallerCancelsByButtonByBackOrByWaitingTooLong() throws Exception {
        onMainScreen();
        int room = call();
        // Three cancel routes, each checked by assertCancelled: the disconnect button, the back
        // key, and the ring timeout.
        request().getView().findViewById(R.id.btDisconnect).performClick();
        assertCancelled(room);

        room = call();
        request().getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertCancelled(room);

        room = call();
        // Runs the main looper's clock two seconds past getRejectTime; for example, a reject time
        // of 30 advances it 32 seconds, so the timeout fires and shows the rejection text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(MyInfo.INSTANCE.getRejectTime() + 2));
        assertCancelled(room);
        assertEquals(main.getString(R.string.video_07), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void callsAreRefusedToTheSameSexDuringACallAndWithoutPointsOrWhenTheCalleeIsBusy() throws Exception {
        onMainScreen();
        // Same user id as the callee but marked male, so the male caller is refused with video_07
        // before any dialog opens.
        UserInfo man = new UserInfo();
        man.setUserId(callee.id());
        man.setSex(UserInfo.Gender.MALE);
        main.startVideoChat(man);
        assertEquals(main.getString(R.string.video_07), ShadowToast.getTextOfLatestToast());
        assertNull(request());

        // With XmppManager's mode at 2 the call is refused with video_09; mode goes back to 0 so
        // the later cases are not refused the same way.
        XmppManager.getInstance().mode = 2;
        main.startVideoChat(callee.user);
        assertEquals(main.getString(R.string.video_09), ShadowToast.getTextOfLatestToast());
        assertNull(request());
        XmppManager.getInstance().mode = 0;

        // One point below getPointChat: refused with video_15 and sent to ShopActivity.
        MyInfo.INSTANCE.setPoint(MyInfo.INSTANCE.getPointChat() - 1);
        main.startVideoChat(callee.user);
        assertEquals(main.getString(R.string.video_15), ShadowToast.getTextOfLatestToast());
        assertEquals(ShopActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertNull(request());
        // Restores the 1000 points onMainScreen starts with.
        MyInfo.INSTANCE.setPoint(1000);

        // the backend refuses a callee whose line is busy (ringing or in a call)
        MyApplication.HttpService.setLineBusy(callee.id(), 1).execute();
        main.startVideoChat(callee.user);
        // The busy refusal comes from the backend's answer, so the test waits for its toast text.
        waitFor(() -> "the user is busy".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(request());
        // No invite reached the busy callee.
        assertFalse(callee.received(21));
    }

    /** Starts a call and ends it with the disconnect button before the backend has answered the request. */
    private void callAndEndAtOnce() {
        main.startVideoChat(callee.user);
        // Runs pending fragment transactions so the dialog and its button exist at once, and again
        // after the click so it is removed, all before the backend's answer can arrive.
        main.getSupportFragmentManager().executePendingTransactions();
        request().getView().findViewById(R.id.btDisconnect).performClick();
        main.getSupportFragmentManager().executePendingTransactions();
    }

    @Test
    public void aRequestEndedBeforeTheBackendAnswersInvitesNobodyAndCancelsItsRoom() throws Exception {
        onMainScreen();
        int before = ChatRoom.Companion.getOrCreate().getRoomIndex();
        callAndEndAtOnce();
        // The room index still changes once the backend's answer comes in, after the request was
        // already ended.
        waitFor(() -> ChatRoom.Companion.getOrCreate().getRoomIndex() != before);
        int room = ChatRoom.Companion.getOrCreate().getRoomIndex();
        // Even so, the backend must treat that room as called off and refuse acceptance.
        waitFor(() -> acceptNow(room) == -1);
        callee.next(23);
        assertTrue(callee.next(23).content.matches(room + "__\\d+"));
        // No invite was sent for the ended request.
        assertFalse(callee.received(21));
    }

    @Test
    public void aRequestEndedBeforeTheBackendFailsToAnswerShowsNothingMore() throws Exception {
        onMainScreen();
        int toasts = ShadowToast.shownToastCount();
        backendFails(0);
        callAndEndAtOnce();
        // Nothing to poll for, so the test waits a full second of wall time before checking that
        // no toast appeared.
        long later = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > later);
        assertEquals(toasts, ShadowToast.shownToastCount());
    }
}
