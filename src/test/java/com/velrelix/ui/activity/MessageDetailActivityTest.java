/*
 * Robolectric tests for the chat screen. Each test signs a user in, sets up a peer, opens the
 * screen with that peer, drives its buttons, and then checks four things: the local cache, the
 * XMPP packets a Peer endpoint receives, toasts and dialogs, and the intents the screen starts.
 * Every test calls signedIn before anything else. Tests that need the network call connectedApp or
 * startedChatService before chatWith, so the screen finds a live connection. The cache and the
 * XmppManager singleton are shared across tests, so each test's rows and connection stay visible
 * to the next unless cleaned up.
 */
package com.velrelix.ui.activity;

import static com.velrelix.AppTestSupport.waitFor;
import static com.velrelix.ChatTestSupport.clickOk;
import static com.velrelix.ChatTestSupport.connectedApp;
import static com.velrelix.ChatTestSupport.otherUser;
import static com.velrelix.ChatTestSupport.signedIn;
import static com.velrelix.ChatTestSupport.startedChatService;
import static com.velrelix.ui.MainSteps.user;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import com.mntwon.viewting.R;
import com.theartofdev.edmodo.cropper.CropImageActivity;
import com.velrelix.AppConfig;
import com.velrelix.AppTestRunner;
import com.velrelix.ChatTestSupport.Peer;
import com.velrelix.MyApplication;
import com.velrelix.data.cache.AppDatabaseHelper;
import com.velrelix.data.cache.CacheKtKt;
import com.velrelix.data.http.model.FmMyInfo;
import com.velrelix.data.model.MessageItem;
import com.velrelix.data.model.MyInfo;
import com.velrelix.data.model.NoteInfo;
import com.velrelix.data.model.NoteItem;
import com.velrelix.data.model.UserInfo;
import com.velrelix.ui.dialog.MessageDialog;
import com.velrelix.ui.dialog.VideoChatRequestDialog;
import com.velrelix.xmpp.XmppManager;
import com.velrelix.xmpp.XmppPacket;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class MessageDetailActivityTest {

    /**
     * The Robolectric application context. It backs the cache and the intents built below.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @After
    public void disconnect() {
        // Drops the singleton XMPP connection after every test, so an authenticated session cannot
        // carry over into the next one.
        XmppManager.getInstance().disconnect();
    }

    /**
     * Looks the cache up from the application context on every call instead of holding it in a
     * field.
     */
    private AppDatabaseHelper store() {
        return CacheKtKt.getCache(app);
    }

    /** Opens the chat screen as the message box does, with the conversation's user. */
    private ActivityController<MessageDetailActivity> chatWith(UserInfo user) {
        NoteInfo note = new NoteInfo();
        note.setUser(user);
        // setup() drives the activity through create, start and resume before returning. The
        // screen has therefore already loaded its notes and reached its opened state.
        return Robolectric.buildActivity(MessageDetailActivity.class,
                new Intent(app, MessageDetailActivity.class).putExtra("noteInfo", note)).setup();
    }

    /** The notes the chat list shows, in order. */
    private static List<String> shown(MessageDetailActivity chat) {
        ListView list = chat.findViewById(R.id.lvNoteList);
        List<String> notes = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            MessageItem item = (MessageItem) list.getAdapter().getItem(i);
            // Keeps only rows of type 0, so picture rows (type 1) and any other row kinds are left
            // out of the list.
            if (item.getType() == 0) notes.add(item.getNoteItem().getText());
        }
        return notes;
    }

    /**
     * Seeds a note as if it came from the peer. The sender is saved first, then the note is
     * inserted under the sender's id with the given type and text.
     */
    private void received(UserInfo from, int type, String text) {
        store().saveUser(from);
        store().insertNote(from.getUserId(), type, text, false, false);
    }

    @Test
    public void openingAChatShowsItsNotesMarksThemReadAndTellsXmppTheChatIsOpen() throws Exception {
        signedIn("opener", 1);
        UserInfo peer = otherUser("chatty", 2);
        received(peer, 0, "one");
        received(peer, 0, "two");

        ActivityController<MessageDetailActivity> chat = chatWith(peer);
        // Notes appear in insertion order, and opening the screen leaves no unread items in the
        // cache.
        assertEquals(asList("one", "two"), shown(chat.get()));
        assertEquals(0, store().getCountUnreadItems());
        assertTrue(XmppManager.getInstance().isAuthenticated());
        // While the screen is open, XMPP holds the peer as its current user.
        assertEquals(peer.getUserId(), XmppManager.getInstance().getUserInfo().getUserId());

        chat.destroy();
        // Destroying the screen ends the XMPP authentication it held.
        assertFalse(XmppManager.getInstance().isAuthenticated());
    }

    @Test
    public void aSentTextReachesThePeerAndIsStoredAsSent() throws Exception {
        FmMyInfo me = signedIn("sender", 1);
        connectedApp();
        // The Peer is closed by try-with-resources even when an assertion fails.
        try (Peer peer = new Peer("receiver", 2)) {
            MessageDetailActivity chat = chatWith(peer.user).get();
            EditText box = chat.findViewById(R.id.etMsg);
            box.setText("hello there");
            chat.findViewById(R.id.btSend).performClick();

            // Blocks until the peer gets a packet, then checks its type, its sender and the text
            // that was typed.
            XmppPacket packet = peer.receive();
            assertEquals(0, packet.type);
            assertEquals(me.getId(), packet.fromUser.getUserId());
            assertEquals("hello there", packet.content);
            NoteItem stored = store().getNotesByUser(peer.user.getUserId()).get(0);
            assertEquals("hello there", stored.getText());
            // A text note is stored with count 0. Compare the picture test, where the count is 1.
            assertEquals(0, stored.getCount());
            assertEquals(AppConfig.noteSent, stored.getTotal());
            assertEquals(asList("hello there"), shown(chat));
            // The input box is cleared after a successful send, and the peer becomes the most
            // recent user.
            assertEquals("", box.getText().toString());
            assertEquals(peer.user.getUserId(), store().getRecentUsers().get(0).getUserId());
        }
    }

    @Test
    public void aTextSentBeforeTheChatServiceHasConnectedStaysInTheBox() throws Exception {
        signedIn("early", 1);
        UserInfo peer = otherUser("later", 2);
        // Neither connectedApp nor startedChatService is called here, so the screen has no chat
        // connection when Send is pressed.
        MessageDetailActivity chat = chatWith(peer).get();
        EditText box = chat.findViewById(R.id.etMsg);
        box.setText("too soon");
        chat.findViewById(R.id.btSend).performClick();

        // The text is kept in the box and nothing is stored for the peer.
        assertEquals("too soon", box.getText().toString());
        assertTrue(store().getNotesByUser(peer.getUserId()).isEmpty());
    }

    @Test
    public void aPictureGoesThroughTheCropperAndTheUploadToThePeer() throws Exception {
        signedIn("photographer", 2);
        connectedApp();
        try (Peer peer = new Peer("viewer", 1)) {
            MessageDetailActivity chat = chatWith(peer.user).get();
            chat.findViewById(R.id.btPlus).performClick();
            // Runs pending main-looper work so the dialog opened by the plus button exists before
            // getLatestDialog reads it.
            shadowOf(Looper.getMainLooper()).idle();
            ShadowDialog.getLatestDialog().findViewById(R.id.btnGallery).performClick();
            IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_PICK, pick.intent.getAction());

            File photo = new File(app.getCacheDir(), "photo.png");
            try (FileOutputStream out = new FileOutputStream(photo)) {
                // Writes a 60×40 PNG to the cache directory to stand in as the gallery pick.
                Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            // Returns the file as the pick result. The screen answers by starting the cropper for
            // a result, which the next line picks up.
            shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
            IntentForResult crop = shadowOf(chat).getNextStartedActivityForResult();
            CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
            ViewGroup cropScreen = (ViewGroup) ((ViewGroup) cropper.findViewById(android.R.id.content)).getChildAt(0);
            // Clicks the second child of the cropper's root view. The test relies on this click to
            // finish cropping and set the cropper's result.
            cropScreen.getChildAt(1).performClick();
            // Passes the cropper's own result code and data back to the chat screen.
            shadowOf(chat).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());

            // The upload runs asynchronously, so the test polls the cache until the note appears.
            waitFor(() -> !store().getNotesByUser(peer.user.getUserId()).isEmpty());
            XmppPacket packet = peer.receive();
            assertEquals(1, packet.type);
            // The packet carries a URL under the server's files/ path, not the image bytes.
            assertTrue(packet.content.startsWith(System.getProperty("velrelix.server.url") + "files/"));
            File cropped = new File(shadowOf(cropper).getResultIntent().getData().getPath());
            assertTrue(cropped.length() > 0);
            try (InputStream served = new URL(packet.content).openStream()) {
                // Downloads the served file and checks that it matches the cropped file byte for
                // byte.
                assertArrayEquals(Files.readAllBytes(cropped.toPath()), readAll(served));
            }
            NoteItem stored = store().getNotesByUser(peer.user.getUserId()).get(0);
            // The stored count is 1 here and 0 for the text note, matching the packet types 1 and
            // 0.
            assertEquals(1, stored.getCount());
            assertEquals(packet.content, stored.getText());
        }
    }

    private static byte[] readAll(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Copies in chunks of up to 8192 bytes and stops when read returns -1 at the end of the
        // stream.
        for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
        return bytes.toByteArray();
    }

    @Test
    public void aMessageReceivedWhileTheChatIsOpenIsShownAndStoredReadWithoutANotification() throws Exception {
        FmMyInfo me = signedIn("listener", 2);
        // Starts the chat service, not just a connection, so incoming packets are handled while
        // the screen is open.
        startedChatService();
        try (Peer peer = new Peer("writer", 1)) {
            MessageDetailActivity chat = chatWith(peer.user).get();
            peer.send(0, user(me), "are you there?");
            // Delivery is asynchronous, so the test waits until the list shows the message.
            waitFor(() -> shown(chat).contains("are you there?"));

            NoteItem stored = store().getNotesByUser(peer.user.getUserId()).get(0);
            assertEquals("are you there?", stored.getText());
            assertEquals(AppConfig.noteReceived, stored.getTotal());
            // Because the chat is open, the message is stored already read and no notification is
            // posted.
            assertEquals(0, store().getCountUnreadItems());
            assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                    .getAllNotifications().isEmpty());
        }
    }

    @Test
    public void deletingTheConversationEmptiesItAndTellsThePeer() throws Exception {
        signedIn("cleaner", 1);
        connectedApp();
        try (Peer peer = new Peer("talker", 2)) {
            // Seeds an old note so the delete has something to empty.
            received(peer.user, 0, "old news");
            MessageDetailActivity chat = chatWith(peer.user).get();
            chat.findViewById(R.id.btDelete).performClick();
            // The delete only takes effect after the confirmation dialog's OK is clicked.
            clickOk();

            assertTrue(store().getNotesByUser(peer.user.getUserId()).isEmpty());
            assertTrue(shown(chat).isEmpty());
            XmppPacket packet = peer.receive();
            // The peer is told with a packet of type 24 and empty content.
            assertEquals(24, packet.type);
            assertEquals("", packet.content);
        }
    }

    @Test
    public void blockingStoresTheBlockTellsTheBackendAndClosesTheChat() throws Exception {
        FmMyInfo me = signedIn("blocker", 1);
        UserInfo pest = otherUser("pest", 2);
        // No connection is set up. The block is checked through the cache and a direct backend
        // call.
        MessageDetailActivity chat = chatWith(pest).get();
        chat.findViewById(R.id.btBlock).performClick();

        assertTrue(store().isBlocked(pest));
        assertTrue(chat.isFinishing());
        String blocked = String.format(chat.getString(R.string.message_11), pest.getNickname());
        // The toast text is the message_11 format with the pest's nickname. The toast may be
        // posted later, so the test polls for it.
        waitFor(() -> blocked.equals(ShadowToast.getTextOfLatestToast()));
        // Queries the backend directly for the pair and expects result code -1.
        assertEquals(-1, MyApplication.HttpService.sendNoteOne(me.getId(), pest.getUserId()).execute().body()
                .getResult_code());
    }

    @Test
    public void aFriendIsNotBlocked() throws Exception {
        signedIn("loyal", 1);
        UserInfo friend = otherUser("friend", 2);
        store().saveUser(friend);
        // The user is saved before being added as a friend.
        store().addFriend(friend);
        MessageDetailActivity chat = chatWith(friend).get();
        chat.findViewById(R.id.btBlock).performClick();

        assertFalse(store().isBlocked(friend));
        assertFalse(chat.isFinishing());
        // Blocking a friend is refused: the message_23 toast is shown, no block is stored and the
        // screen stays open.
        assertEquals(chat.getString(R.string.message_23), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void followingAndUnfollowingGoThroughTheConfirmation() throws Exception {
        signedIn("fan", 1);
        UserInfo star = otherUser("star", 2);
        MessageDetailActivity chat = chatWith(star).get();
        chat.findViewById(R.id.btFollow).performClick();
        // Each follow toggle needs the confirmation OK. The second click on the same button
        // removes the friend again.
        clickOk();
        assertTrue(store().isFriend(star));

        chat.findViewById(R.id.btFollow).performClick();
        clickOk();
        assertFalse(store().isFriend(star));
    }

    private static List<Fragment> shownFragments(MessageDetailActivity chat) {
        // Idles the main looper so pending fragment transactions are committed before the
        // fragments are read.
        shadowOf(Looper.getMainLooper()).idle();
        return chat.getSupportFragmentManager().getFragments();
    }

    @Test
    public void aCallRequestOpensTheCallRequestDialog() throws Exception {
        signedIn("caller", 1);
        connectedApp();
        UserInfo callee = otherUser("callee", 2);
        MessageDetailActivity chat = chatWith(callee).get();
        chat.findViewById(R.id.btVideoChat).performClick();
        assertTrue(shownFragments(chat).get(0) instanceof VideoChatRequestDialog);
        // After the request dialog appears, the test waits until a note is stored for the callee.
        waitFor(() -> !store().getNotesByUser(callee.getUserId()).isEmpty());
    }

    @Test
    public void aCallRequestIsRefusedForTheSameSexAndForAManShortOfPoints() throws Exception {
        signedIn("poor", 1);
        // The peer gets the same second argument as the signed-in user, which the test name treats
        // as the same sex.
        MessageDetailActivity sameSex = chatWith(otherUser("buddy", 1)).get();
        sameSex.findViewById(R.id.btVideoChat).performClick();
        assertEquals(sameSex.getString(R.string.video_07), ShadowToast.getTextOfLatestToast());
        // The refusal shows the video_07 toast and no dialog fragment.
        assertTrue(shownFragments(sameSex).isEmpty());

        // Sets the user's points to one below getPointChat. For example, if getPointChat returned
        // 50, the points would become 49.
        MyInfo.INSTANCE.setPoint(MyInfo.INSTANCE.getPointChat() - 1);
        MessageDetailActivity shortOfPoints = chatWith(otherUser("date", 2)).get();
        shortOfPoints.findViewById(R.id.btVideoChat).performClick();
        // With too few points, a MessageDialog is shown in place of the call request dialog.
        assertTrue(shownFragments(shortOfPoints).get(0) instanceof MessageDialog);
    }

    @Test
    public void tappingAPictureOpensItFullScreen() throws Exception {
        signedIn("looker", 1);
        UserInfo peer = otherUser("poser", 2);
        String picture = System.getProperty("velrelix.server.url") + "files/poser.jpg";
        // Seeds a picture note (type 1) whose text is the image URL.
        received(peer, 1, picture);
        MessageDetailActivity chat = chatWith(peer).get();
        ListView list = chat.findViewById(R.id.lvNoteList);
        // Builds the view for adapter position 1, so the test relies on the picture row being the
        // adapter's second item.
        View row = list.getAdapter().getView(1, null, list);
        row.findViewById(R.id.iv_chatting_target_msg_image).performClick();

        Intent viewer = shadowOf(chat).getNextStartedActivity();
        assertEquals(ImageViewActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(picture, viewer.getStringExtra("ImageUrl"));
        // The viewer gets the picture URL and has saving enabled.
        assertTrue(viewer.getBooleanExtra("IsSaveEnable", false));
    }
}
