/*
 * Exercises XmppManager against the chat server named in AppConfig. Two tests sign up real users,
 * connect managers with their ids and devices, and check what the server accepts and what
 * listeners receive. One test drives dispatchMessage on the shared instance directly, to check
 * listener order and the dropping of one's own packets. MyInfo is one process-wide user, so tests
 * switch it before sending. Every manager made here, plus the shared one, is disconnected after
 * each test.
 */
package com.velrelix.xmpp;

import static com.velrelix.AppTestSupport.signUp;
import static com.velrelix.AppTestSupport.waitFor;
import static com.velrelix.ChatTestSupport.connectedApp;
import static com.velrelix.ChatTestSupport.signedIn;
import static com.velrelix.ChatTestSupport.unique;
import static com.velrelix.ui.MainSteps.user;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.velrelix.AppConfig;
import com.velrelix.AppTestRunner;
import com.velrelix.ChatTestSupport.Peer;
import com.velrelix.data.http.model.FmMyInfo;
import com.velrelix.data.model.MyInfo;
import com.velrelix.data.model.UserInfo;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class XmppManagerTest {

    /**
     * Holds each manager built by newManager so that disconnect() can close it after the test.
     */
    private final List<XmppManager> managers = new ArrayList<>();

    @After
    public void disconnect() {
        // The shared instance is added here as well, so it is disconnected even when a test
        // reached it through getInstance or connectedApp rather than newManager.
        managers.add(XmppManager.getInstance());
        for (XmppManager manager : managers) manager.disconnect();
    }

    private XmppManager newManager() {
        // Built apart from the singleton so that two users can hold connections in this one
        // process at the same time.
        XmppManager manager = new XmppManager(RuntimeEnvironment.getApplication(), AppConfig.Companion.getChatHost(),
                AppConfig.Companion.getChatPort(), AppConfig.Companion.getConferenceHost());
        managers.add(manager);
        return manager;
    }

    @Test
    public void twoUsersLoggedInExchangeAChatPacket() throws Exception {
        String aliceDevice = "alice-" + System.nanoTime(), bobDevice = "bob-" + System.nanoTime();
        FmMyInfo alice = signUp(aliceDevice, unique("alice"), 2), bob = signUp(bobDevice, unique("bob"), 1);
        XmppManager aliceXmpp = newManager(), bobXmpp = newManager();
        List<XmppPacket> bobGot = new ArrayList<>();
        // Registered before connecting, so a packet that arrives right after login is still
        // collected.
        bobXmpp.addListener(bobGot::add);
        // connect takes the user id and the device id that user signed up with; the refused-login
        // test shows that a different device id makes it return false.
        assertTrue(aliceXmpp.connect(String.valueOf(alice.getId()), aliceDevice));
        assertTrue(bobXmpp.connect(String.valueOf(bob.getId()), bobDevice));

        // Both users live in this one process: MyInfo is the sender while alice sends, and bob once the packet is
        // out, since dispatchMessage drops packets from MyInfo's own user. Should bob's side read the packet before
        // the switch, it is dropped: send again.
        for (int attempt = 0; attempt < 3 && bobGot.isEmpty(); attempt++) {
            MyInfo.INSTANCE.applyData(alice);
            assertTrue(aliceXmpp.sendMessage(0, user(bob), "hello bob"));
            MyInfo.INSTANCE.applyData(bob);
            try {
                waitFor(() -> !bobGot.isEmpty());
            } catch (AssertionError notYet) {
            }
        }
        // If all three attempts missed, bobGot is still empty and get(0) throws, which fails the
        // test.
        XmppPacket packet = bobGot.get(0);
        // 0 is the type passed to sendMessage above.
        assertEquals(0, packet.type);
        assertEquals(alice.getId(), packet.fromUser.getUserId());
        assertEquals(alice.getNickname(), packet.fromUser.getNickname());
        assertEquals(bob.getId(), packet.toUser.getUserId());
        assertEquals("hello bob", packet.content);
    }

    @Test
    public void aLoginTheChatServerRefusesIsAFailedConnect() throws Exception {
        FmMyInfo me = signUp("mine-" + System.nanoTime(), unique("refused"), 1);
        XmppManager xmpp = newManager();
        // The device id differs from the one used at sign-up, so the login is refused: connect
        // returns false and the manager stays disconnected.
        assertFalse(xmpp.connect(String.valueOf(me.getId()), "another-device"));
        assertFalse(xmpp.isConnected());
    }

    @Test
    public void aPacketReachesEveryListenerEvenWhenOneLeavesOnIt_andMyOwnPacketsAreDropped() {
        // With id 700 on MyInfo, a packet whose sender is MyInfo counts as this user's own, while
        // user 701 is someone else.
        MyInfo.INSTANCE.setUserId(700);
        UserInfo other = new UserInfo();
        other.setUserId(701);
        XmppManager xmpp = XmppManager.getInstance();
        List<String> calls = new ArrayList<>();
        xmpp.addListener(new XmppListener() {
            @Override
            public void onMessage(XmppPacket packet) {
                calls.add("leaving " + packet.content);
                xmpp.removeListener(this);
            }
        });
        xmpp.addListener(packet -> calls.add("second " + packet.content));
        xmpp.addListener(packet -> calls.add("third " + packet.content));

        // This packet comes from MyInfo itself, so it should be dropped; "mine" must never show up
        // in calls.
        xmpp.dispatchMessage(new XmppPacket(0, MyInfo.INSTANCE, other, "mine"));
        xmpp.dispatchMessage(new XmppPacket(0, other, MyInfo.INSTANCE, "hi"));
        // Listeners are only reached once the main looper runs, so it is idled before the check.
        shadowOf(Looper.getMainLooper()).idle();

        // The first listener removes itself while the packet is being delivered, yet the second
        // and third listeners still get "hi", in the order they were added.
        assertEquals(asList("leaving hi", "second hi", "third hi"), calls);
    }

    @Test
    public void aSecondConnectAfterADisconnectStillReceives() throws Exception {
        FmMyInfo me = signedIn("again", 1);
        // Dropping the first connection, so that the next connectedApp() call has to connect
        // again.
        connectedApp().disconnect();
        XmppManager xmpp = connectedApp();
        List<XmppPacket> got = new ArrayList<>();
        xmpp.addListener(got::add);
        // try-with-resources closes the peer even when an assertion fails.
        try (Peer peer = new Peer("caller", 2)) {
            peer.send(0, user(me), "back again");
            waitFor(() -> !got.isEmpty());
            assertEquals("back again", got.get(0).content);
            assertEquals(peer.user.getUserId(), got.get(0).fromUser.getUserId());
        }
    }
}
