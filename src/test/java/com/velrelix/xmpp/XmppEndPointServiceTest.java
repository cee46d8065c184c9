/*
 * Robolectric tests of how the chat service handles packets from other users. Each test signs in,
 * starts the service with startedChatService(), and adds a collecting listener to the shared
 * XmppManager. A Peer then sends packets to me. Since the service handles each packet before this
 * listener, the collected count shows when the store and notifications can be checked. After each
 * test the manager is disconnected.
 */
package com.velrelix.xmpp;

import static com.velrelix.AppTestSupport.device;
import static com.velrelix.AppTestSupport.signUp;
import static com.velrelix.AppTestSupport.waitFor;
import static com.velrelix.ChatTestSupport.signedIn;
import static com.velrelix.ChatTestSupport.startedChatService;
import static com.velrelix.ui.MainSteps.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import com.velrelix.AppConfig;
import com.velrelix.AppTestRunner;
import com.velrelix.ChatTestSupport.Peer;
import com.velrelix.data.cache.AppDatabaseHelper;
import com.velrelix.data.cache.CacheKtKt;
import com.velrelix.data.http.model.FmMyInfo;
import com.velrelix.data.model.MyInfo;
import com.velrelix.data.model.NoteItem;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class XmppEndPointServiceTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /** The local store; device() starts a new one. */
    private AppDatabaseHelper store() {
        return CacheKtKt.getCache(app);
    }

    @After
    public void disconnect() {
        XmppManager.getInstance().disconnect();
    }

    private List<Notification> notifications() {
        // The shadow NotificationManager returns every notification the app posted.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** Packets the app's XmppManager hands out; the service, listener 0, has handled each one first. */
    private static List<XmppPacket> handled() {
        List<XmppPacket> packets = new ArrayList<>();
        // The list is registered after the service, so a packet is counted only once the service
        // has handled it.
        XmppManager.getInstance().addListener(packets::add);
        return packets;
    }

    @Test
    public void logsInAndStoresATextAndAPictureFromAnotherUserWithANotification() throws Exception {
        FmMyInfo me = signedIn("listener", 1);
        startedChatService();
        List<XmppPacket> handled = handled();
        try (Peer peer = new Peer("talker", 2)) {
            String picture = System.getProperty("velrelix.server.url") + "files/picture.jpg";
            peer.send(0, user(me), "hi there");
            peer.send(1, user(me), picture);
            // Waits until both packets have passed the service.
            waitFor(() -> handled.size() == 2);

            List<NoteItem> notes = store().getNotesByUser(peer.user.getUserId());
            assertEquals(2, notes.size());
            assertEquals("hi there", notes.get(0).getText());
            assertEquals(0, notes.get(0).getCount());
            assertEquals(picture, notes.get(1).getText());
            // The note from the packet sent with 1 is stored with count 1, and the text note with
            // 0.
            assertEquals(1, notes.get(1).getCount());
            assertEquals(AppConfig.noteReceived, notes.get(1).getTotal());
            assertEquals(2, store().getCountUnreadItems());
            assertEquals(peer.user.getNickname(), store().getConversations().get(0).getUser().getNickname());
            // The first notification shows the picture URL, the text of the latest message.
            assertEquals(picture, notifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        }
    }

    @Test
    public void aBlockedSenderIsIgnored() throws Exception {
        FmMyInfo me = signedIn("blocker", 1);
        startedChatService();
        List<XmppPacket> handled = handled();
        try (Peer pest = new Peer("pest", 2)) {
            store().saveUser(pest.user);
            store().blockUser(pest.user);
            pest.send(0, user(me), "let me in");
            // The blocked packet still reaches the listener, so a count of 1 means the service has
            // already seen and dropped it.
            waitFor(() -> handled.size() == 1);

            assertTrue(store().getNotesByUser(pest.user.getUserId()).isEmpty());
            assertTrue(notifications().isEmpty());
        }
    }

    @Test
    public void withNoSavedUserItSignsTheDeviceInAndThenLogsIn() throws Exception {
        String deviceId = "unsaved-" + System.nanoTime();
        device(deviceId);
        FmMyInfo me = signUp(deviceId, "returner", 2);
        // A user id of -1 leaves no saved user, so the service must sign the device in; afterwards
        // the id equals the one signUp made for this device.
        MyInfo.INSTANCE.setUserId(-1);
        startedChatService();
        assertEquals(me.getId(), MyInfo.INSTANCE.getUserId());
        List<XmppPacket> handled = handled();
        try (Peer peer = new Peer("greeter", 1)) {
            peer.send(0, user(me), "welcome back");
            waitFor(() -> handled.size() == 1);
            assertEquals("welcome back", store().getNotesByUser(peer.user.getUserId()).get(0).getText());
        }
    }
}
