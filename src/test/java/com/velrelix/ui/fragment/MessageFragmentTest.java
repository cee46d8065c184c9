/*
 * Robolectric tests of the message tab on the main screen. Each test signs a user in through
 * ChatTestSupport and seeds the local store with users, notes, recent users or blocks. It then
 * opens the tab with messageTab() and drives the views by clicks. Rows are read from the
 * RecyclerView after idling the main looper, and conversation rows are offset past the
 * announcements the fragment holds. Results are checked against the store, started intents,
 * packets a Peer receives and the backend's HTTP service. After each test the shared XmppManager
 * is disconnected so no connection carries into the next one.
 */
package com.velrelix.ui.fragment;

import static com.velrelix.AppTestSupport.waitFor;
import static com.velrelix.ChatTestSupport.announce;
import static com.velrelix.ChatTestSupport.clickOk;
import static com.velrelix.ChatTestSupport.otherUser;
import static com.velrelix.ChatTestSupport.signedIn;
import static com.velrelix.ChatTestSupport.startedChatService;
import static com.velrelix.ChatTestSupport.startedServices;
import static com.velrelix.ui.MainSteps.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.mntwon.viewting.R;
import com.velrelix.AppTestRunner;
import com.velrelix.ChatTestSupport.Peer;
import com.velrelix.MyApplication;
import com.velrelix.data.cache.AppDatabaseHelper;
import com.velrelix.data.cache.CacheKtKt;
import com.velrelix.data.http.model.FmMyInfo;
import com.velrelix.data.http.model.FmUserInfo;
import com.velrelix.data.model.MyInfo;
import com.velrelix.data.model.NoteInfo;
import com.velrelix.data.model.UserInfo;
import com.velrelix.ui.activity.MainActivity;
import com.velrelix.ui.activity.MessageDetailActivity;
import com.velrelix.ui.activity.UserDetailViewActivity;
import com.velrelix.ui.dialog.VideoChatRequestDialog;
import com.velrelix.xmpp.XmppEndPointService;
import com.velrelix.xmpp.XmppManager;
import com.velrelix.xmpp.XmppPacket;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class MessageFragmentTest {

    /**
     * Robolectric's application for this test, used for both the store lookups and the preferences
     * below.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @After
    public void disconnect() {
        // XmppManager.getInstance() hands out one shared manager, so without this a connection
        // made by one test would still be open when the next test starts.
        XmppManager.getInstance().disconnect();
    }

    private AppDatabaseHelper store() {
        // Looked up on each call through CacheKtKt.getCache rather than kept in a field.
        return CacheKtKt.getCache(app);
    }

    private void received(UserInfo from, String text) {
        // The sender is saved before the note so the note's user id has a user row to join to; the
        // tests rely on notes stored this way counting as unread, two of them showing as "2".
        store().saveUser(from);
        store().insertNote(from.getUserId(), 0, text, false, false);
    }

    /** The main screen of the signed-in user (tutorial and rating prompt already seen) with its message tab open. */
    private MainActivity messageTab() throws Exception {
        // The largest long is stored under pref_tutorial, and commit() writes it at once, so the
        // value is in place before the activity is built.
        app.getSharedPreferences("pref_setting", 0).edit().putLong("pref_tutorial", Long.MAX_VALUE).commit();
        MyInfo.INSTANCE.markRated(app);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // setup() takes the activity up to resumed, and by then it must have asked for
        // XmppEndPointService.
        assertTrue(startedServices().contains(XmppEndPointService.class.getName()));
        startedChatService();
        main.findViewById(R.id.btMessage).performClick();
        // Idling runs the fragment transaction and any work the click posted, so fragment() can
        // find the tab afterwards.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private static MessageFragment fragment(MainActivity main) {
        // The cast throws ClassCastException if the flRealContent container holds some other
        // fragment.
        return (MessageFragment) main.getSupportFragmentManager().findFragmentById(R.id.flRealContent);
    }

    /** The row of the message list at an adapter position, laid out. */
    private static View row(MainActivity main, int position) {
        RecyclerView list = main.findViewById(R.id.lvRecentMessages);
        // The row is scrolled into view and the looper idled first, because
        // findViewHolderForAdapterPosition returns null for a position that has not been laid out.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The row of a conversation, which comes after the announcements. */
    private static View conversationRow(MainActivity main, int index) {
        // Announcements fill the first adapter positions: with 3 announcements, conversation 0 is
        // position 3.
        return row(main, fragment(main).getAnnounces().size() + index);
    }

    private static String text(View row, int id) {
        View view = row.findViewById(id);
        // A hidden view reads as "", so a test can assert that a badge is gone by comparing with
        // "".
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
    }

    @Test
    public void listsConversationsWithUnreadCountsAndAnnouncementsAndOpensAChat() throws Exception {
        signedIn("reader", 1);
        // The nanoTime suffix lets the loop below pick this announcement out from any others the
        // list holds.
        String title = "notice-" + System.nanoTime();
        announce(title, "hello all");
        UserInfo peer = otherUser("writer", 2);
        received(peer, "first");
        received(peer, "second");

        MainActivity main = messageTab();
        MessageFragment tab = fragment(main);
        // Announcements arrive after the tab opens, so the list is polled until it is non-empty.
        waitFor(() -> !tab.getAnnounces().isEmpty());
        int notice = 0;
        while (!tab.getAnnounces().get(notice).getTitle().equals(title)) notice++;
        View noticeRow = row(main, notice);
        assertEquals(title, text(noticeRow, R.id.tvTitle));
        // The toggle marks the notice read in the store, where its read flag is expected to be 1.
        noticeRow.findViewById(R.id.btToggle).performClick();
        assertEquals(1, store().getNoticeRead(tab.getAnnounces().get(notice).getNoticeId()));

        View conversation = conversationRow(main, 0);
        assertEquals(peer.getNickname(), text(conversation, R.id.tvNickname));
        assertEquals("2", text(conversation, R.id.tvUnread));
        // Opening the conversation starts MessageDetailActivity with its NoteInfo and marks its
        // notes read, taking the store's unread count from 2 to 0.
        conversation.performClick();
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(MessageDetailActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(peer.getUserId(), ((NoteInfo) chat.getSerializableExtra("noteInfo")).getUser().getUserId());
        assertEquals(0, store().getCountUnreadItems());
    }

    @Test
    public void theListFollowsAnIncomingPacketAndMsgBoxUpdate() throws Exception {
        FmMyInfo me = signedIn("inbox", 2);
        MainActivity main = messageTab();
        // try-with-resources closes the Peer even when an assertion fails.
        try (Peer peer = new Peer("texter", 1)) {
            peer.send(0, user(me), "knock knock");
            // The packet arrives on its own path, so the test waits until the tab's note list
            // fills.
            waitFor(() -> !fragment(main).getNotes().isEmpty());
            assertEquals("knock knock", text(conversationRow(main, 0), R.id.tvMessage));
            assertEquals("1", text(conversationRow(main, 0), R.id.tvUnread));

            UserInfo other = otherUser("mailer", 1);
            received(other, "stored elsewhere");
            // A note written straight to the store only shows after the msg_box_update local
            // broadcast makes the tab reload; the newer conversation is then first, at index 0.
            LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("msg_box_update"));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(other.getUserId(), fragment(main).getNotes().get(0).getUser().getUserId());
        }
    }

    @Test
    public void aClosedTabNoLongerTakesPackets() throws Exception {
        FmMyInfo me = signedIn("closer", 2);
        MainActivity main = messageTab();
        // The first fragment instance is kept so its list can be checked after the tab is closed
        // and reopened.
        MessageFragment closed = fragment(main);
        main.findViewById(R.id.btMessageClose).performClick();
        main.findViewById(R.id.btMessage).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        try (Peer peer = new Peer("late", 1)) {
            peer.send(0, user(me), "after");
            waitFor(() -> !fragment(main).getNotes().isEmpty());
            // The packet must reach only the reopened tab, leaving the closed instance's list
            // empty.
            assertTrue(closed.getNotes().isEmpty());
        }
    }

    @Test
    public void switchingTabsAndBackListsEachConversationOnce() throws Exception {
        signedIn("switcher", 1);
        received(otherUser("once", 2), "hi");
        MainActivity main = messageTab();
        // Switching away and back reloads the tab, and the single conversation must not be listed
        // twice.
        main.findViewById(R.id.rbBlockList).performClick();
        main.findViewById(R.id.rbMessage).performClick();
        assertEquals(1, fragment(main).getNotes().size());
    }

    @Test
    public void theTabShowsItsListsAgainWhenItsViewIsMadeAgain() throws Exception {
        signedIn("again", 1);
        UserInfo peer = otherUser("back", 2);
        received(peer, "still here");
        // A recent user is stored as well, so both lists have content to show again.
        recent(peer);
        MainActivity main = messageTab();
        MessageFragment tab = fragment(main);
        // Detaching and attaching destroys and recreates the fragment's view while keeping the
        // instance; commitNow runs each step at once.
        main.getSupportFragmentManager().beginTransaction().detach(tab).commitNow();
        main.getSupportFragmentManager().beginTransaction().attach(tab).commitNow();
        waitFor(() -> peer.getNickname().equals(text(conversationRow(main, 0), R.id.tvNickname)));
        assertEquals(peer.getNickname(), text(recentUser(main), R.id.txt_nickname));
    }

    @Test
    public void readAllMarksEveryConversationRead() throws Exception {
        signedIn("tidy", 1);
        received(otherUser("one", 2), "a");
        received(otherUser("two", 2), "b");
        MainActivity main = messageTab();
        main.findViewById(R.id.btMsgReadAll).performClick();
        // The read-all action asks for confirmation first, and clickOk() accepts it.
        clickOk();

        assertEquals(0, store().getCountUnreadItems());
        // Both unread badges are hidden afterwards, so text() returns "" for each row.
        assertEquals("", text(conversationRow(main, 0), R.id.tvUnread));
        assertEquals("", text(conversationRow(main, 1), R.id.tvUnread));
    }

    @Test
    public void deleteAllEmptiesTheBoxAndTellsEachPeer() throws Exception {
        signedIn("sweeper", 1);
        try (Peer peer = new Peer("leftover", 2)) {
            // The Peer's own user is stored as the conversation partner, so delete-all has this
            // peer to notify.
            received(peer.user, "old");
            MainActivity main = messageTab();
            main.findViewById(R.id.btMsgDeleteAll).performClick();
            clickOk();

            assertTrue(store().getConversations().isEmpty());
            assertTrue(fragment(main).getNotes().isEmpty());
            XmppPacket packet = peer.receive();
            // The test expects exactly this type value on the first packet the peer receives after
            // delete-all.
            assertEquals(24, packet.type);
        }
    }

    @Test
    public void theBlockListUnblocksAUserHereAndOnTheBackend() throws Exception {
        FmMyInfo me = signedIn("forgiver", 1);
        UserInfo pest = otherUser("pest", 2);
        store().saveUser(pest);
        store().blockUser(pest);
        // The block is also made on the backend, so unblocking has a server-side block to clear.
        MyApplication.HttpService.setBlackUser(me.getId(), pest.getUserId(), 1).execute();
        MainActivity main = messageTab();
        main.findViewById(R.id.rbBlockList).performClick();
        ListView list = main.findViewById(R.id.lvBlockUser);
        // The first entry is built straight from the adapter, with no layout pass.
        View entry = list.getAdapter().getView(0, null, list);
        assertEquals(pest.getNickname(), ((TextView) entry.findViewById(R.id.nickname)).getText().toString());
        entry.findViewById(R.id.rlBlockOff).performClick();

        assertFalse(store().isBlocked(pest));
        assertEquals(0, list.getAdapter().getCount());
        // The backend unblock is seen once pest appears in me's live list, which is polled.
        waitFor(() -> liveListHas(me, pest));
    }

    /**
     * Only the entries returned by this one request, made with the arguments shown, are checked;
     * any exception is rethrown as an unchecked AssertionError so a failed request fails the test.
     */
    private static boolean liveListHas(FmMyInfo me, UserInfo user) {
        try {
            for (FmUserInfo live : MyApplication.HttpService.getLiveList(me.getId(), 1, 0, 1000).execute().body().getList())
                if (live.getId() == user.getUserId()) return true;
            return false;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private View recentUser(MainActivity main) {
        // Switches to the recent-users list and returns its first row, idling first so that row is
        // laid out.
        main.findViewById(R.id.rbRecentUser).performClick();
        RecyclerView list = main.findViewById(R.id.lvRecentUsers);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(0).itemView;
    }

    private void recent(UserInfo user) {
        store().saveUser(user);
        store().saveRecentUser(user);
    }

    @Test
    public void aRecentUsersPaidFirstMessageOpensTheChat() throws Exception {
        FmMyInfo me = signedIn("payer", 1);
        UserInfo peer = otherUser("payee", 2);
        recent(peer);
        MainActivity main = messageTab();
        recentUser(main).findViewById(R.id.btMessage).performClick();
        waitFor(() -> MyInfo.INSTANCE.getPoint() < me.getPoint());

        // The balance falls by exactly the note price: 100 points with a price of 10 leaves 90.
        assertEquals(me.getPoint() - me.getPoint_note(), MyInfo.INSTANCE.getPoint());
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(MessageDetailActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(peer.getUserId(), ((NoteInfo) chat.getSerializableExtra("noteInfo")).getUser().getUserId());
    }

    @Test
    public void aFirstMessageOnAShortBalanceIsRefused() throws Exception {
        FmMyInfo me = signedIn("broke", 1);
        // All points are exchanged on the backend, while me still holds the balance from sign-in.
        MyApplication.HttpService.exchangePoint2Cash(me.getId(), me.getPoint()).execute();
        recent(otherUser("pricey", 2));
        MainActivity main = messageTab();
        recentUser(main).findViewById(R.id.btMessage).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals("not enough points", ShadowToast.getTextOfLatestToast());
        // The local balance still equals the sign-in value, so no charge was applied.
        assertEquals(me.getPoint(), MyInfo.INSTANCE.getPoint());
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void recentUsersOpenTheProfileAreDeletedAndCalled() throws Exception {
        signedIn("browser", 1);
        UserInfo gone = otherUser("gone", 2), callee = otherUser("callee", 2);
        // gone's small image points at a file on the test server named by the velrelix.server.url
        // property.
        gone.setImgSmall(System.getProperty("velrelix.server.url") + "files/gone.jpg");
        recent(gone);
        recent(callee);
        MainActivity main = messageTab();
        // gone is the first recent user, so clicking row 0 opens its profile.
        recentUser(main).performClick();
        Intent profile = shadowOf(main).getNextStartedActivity();
        assertEquals(UserDetailViewActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(gone.getUserId(), ((UserInfo) profile.getSerializableExtra("UserInfo")).getUserId());

        // Deleting gone leaves callee as row 0 for the video button below.
        recentUser(main).findViewById(R.id.btDelete).performClick();
        assertEquals(1, store().getRecentUsers().size());
        assertEquals(1, ((RecyclerView) main.findViewById(R.id.lvRecentUsers)).getAdapter().getItemCount());

        recentUser(main).findViewById(R.id.btVideo).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("") instanceof VideoChatRequestDialog);
        // The call request leaves a note for callee in the store.
        waitFor(() -> !store().getNotesByUser(callee.getUserId()).isEmpty());
    }
}
