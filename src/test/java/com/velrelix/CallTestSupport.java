package com.velrelix;

import static com.velrelix.AppTestSupport.device;
import static com.velrelix.AppTestSupport.signUp;
import static com.velrelix.AppTestSupport.waitFor;

import android.app.Application;
import com.velrelix.data.http.model.FmMyInfo;
import com.velrelix.data.model.ChatRoom;
import com.velrelix.data.model.MyInfo;
import com.velrelix.data.model.UserInfo;
import com.velrelix.xmpp.XmppEndPointService;
import com.velrelix.xmpp.XmppListener;
import com.velrelix.xmpp.XmppManager;
import com.velrelix.xmpp.XmppPacket;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import retrofit2.Call;

/**
 * Shared steps of the call tests: the app's signed-in user, and the other party of a call, played by the test with
 * its own XMPP connection and its own backend calls (two users in one JVM would share MyInfo).
 */
public final class CallTestSupport {

    /** Signs a new user up and makes it the app's signed-in user, with no call going on. */
    public static FmMyInfo signedIn(int sex) throws Exception {
        // A random device id gives every test its own newly signed-up user.
        String deviceId = "caller-" + UUID.randomUUID();
        Application app = device(deviceId);
        FmMyInfo me = signUp(deviceId, "me" + UUID.randomUUID().toString().substring(0, 8), sex);
        // These MyInfo settings are fixed so every call test starts from the same user state.
        MyInfo.INSTANCE.applyData(me);
        MyInfo.INSTANCE.saveUser(app);
        MyInfo.INSTANCE.setAutoResponse(0);
        MyInfo.INSTANCE.setBackgroundCallMode(1);
        MyInfo.INSTANCE.setMask(-1);
        // Drops a room a previous test left in ChatRoom.
        ChatRoom.Companion.clearInstance();
        return me;
    }

    /** Starts the app's chat service, as MainActivity does, and waits until packets reach the app. */
    public static void startChatService(Peer peer) throws Exception {
        Robolectric.buildService(XmppEndPointService.class).create().startCommand(0, 1);
        // Being connected is not enough: reachable then waits until packets actually reach the
        // listeners.
        waitFor(() -> XmppManager.getInstance().isConnected());
        reachable(peer);
    }

    /** Waits until a packet the peer sends reaches the app's listeners. */
    public static void reachable(Peer peer) throws Exception {
        BlockingQueue<XmppPacket> got = new LinkedBlockingQueue<>();
        XmppListener probe = got::add;
        XmppManager.getInstance().addListener(probe);
        UserInfo me = new UserInfo();
        me.setUserId(MyInfo.INSTANCE.getUserId());
        // A type 99 packet is sent on every round until one arrives. Listeners can therefore see
        // extra copies later.
        waitFor(() -> {
            peer.send(99, me, "");
            return got.poll() != null;
        });
        // The probe is removed so it does not keep collecting packets for the rest of the test.
        XmppManager.getInstance().removeListener(probe);
    }

    /** A backend call made by the test itself (as the peer), and its reply. */
    public static <T> T reply(Call<T> call) {
        try {
            // Synchronous. A null result means an HTTP error. IOException is rethrown unchecked so
            // lambdas can call this.
            return call.execute().body();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The room the app's ChatRoom holds, as the room server names it. */
    public static String roomCode() {
        // getOrCreate makes a room when there is none, so calling this before the app's call
        // starts yields a new code.
        return ChatRoom.Companion.getOrCreate().getRoomCode();
    }

    /** The other party: a backend user with its own XMPP connection and its own end of the call's room. */
    public static final class Peer {
        public final FmMyInfo info;
        public final UserInfo user = new UserInfo();
        private final XMPPTCPConnection xmpp;
        private final BlockingQueue<XmppPacket> inbox = new LinkedBlockingQueue<>();
        /**
         * 32 hex characters that name this peer's end of a room on the room server.
         */
        private final String client = UUID.randomUUID().toString().replace("-", "");

        public Peer(int sex) throws Exception {
            String deviceId = "peer-" + UUID.randomUUID();
            info = signUp(deviceId, "peer" + UUID.randomUUID().toString().substring(0, 8), sex);
            user.setUserId(info.getId());
            user.setNickname(info.getNickname());
            user.setSex(sex);
            user.setNation(info.getNation());
            ConnectionConfiguration config = new ConnectionConfiguration(System.getProperty("velrelix.chat.host"),
                    Integer.parseInt(System.getProperty("velrelix.chat.port")));
            // Plain connection with no TLS negotiation.
            config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
            xmpp = new XMPPTCPConnection(config);
            xmpp.connect();
            // The listener is added before login so packets sent right after login are not lost.
            // Bodies that fromJson cannot read (null) are dropped.
            xmpp.addPacketListener(packet -> {
                XmppPacket p = XmppPacket.fromJson(((Message) packet).getBody());
                if (p != null) inbox.add(p);
            }, new PacketTypeFilter(Message.class));
            // Logs in with the user id as the account name and the sign-up device id as the
            // password.
            xmpp.login(String.valueOf(info.getId()), deviceId);
        }

        public int id() {
            return info.getId();
        }

        public void send(int type, UserInfo to, String content) {
            Message message = new Message(to.getUserId() + "@" + System.getProperty("velrelix.chat.host"), Message.Type.chat);
            message.setBody(new XmppPacket(type, user, to, content).toJsonString());
            try {
                xmpp.sendPacket(message);
            } catch (Exception e) {
                // A failed send fails the test at once.
                throw new AssertionError(e);
            }
        }

        /** Sends a packet to the app's signed-in user. */
        public void sendToApp(int type, String content) {
            UserInfo me = new UserInfo();
            me.setUserId(MyInfo.INSTANCE.getUserId());
            send(type, me, content);
        }

        /** Waits (running the app's main looper) for the next packet of this type from the app. */
        public XmppPacket next(int type) throws Exception {
            XmppPacket[] found = new XmppPacket[1];
            waitFor(() -> {
                // Every packet polled before the match is discarded, including ones of other types
                // that a later next call would want.
                for (XmppPacket p; (p = inbox.poll()) != null; ) {
                    if (p.type == type) {
                        found[0] = p;
                        return true;
                    }
                }
                return false;
            });
            return found[0];
        }

        /** Packets of this type received so far (after the looper ran), without waiting. */
        public boolean received(int type) {
            // Looks without removing anything, unlike next.
            return inbox.stream().anyMatch(p -> p.type == type);
        }

        /** Joins the room of a call on the room server its URL names (the peer's end of the connection). */
        public int joinRoom(String roomCode) throws Exception {
            return rtc("join", roomCode);
        }

        public int leaveRoom(String roomCode) throws Exception {
            return rtc("leave", roomCode);
        }

        private int rtc(String action, String roomCode) throws Exception {
            // A trailing slash is stripped first: "base/" gives "base/rtc/join/ROOM/CLIENT".
            String url = System.getProperty("velrelix.server.url").replaceAll("/$", "") + "/rtc/" + action + "/"
                    + roomCode + "/" + client;
            HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
            http.setRequestMethod("POST");
            try (Scanner in = new Scanner(http.getInputStream(), "UTF-8").useDelimiter("\\A")) {
                JSONObject reply = new JSONObject(in.next());
                // Returns the room's client count on SUCCESS and -1 otherwise. A non-2xx status
                // throws from getInputStream instead.
                return "SUCCESS".equals(reply.getString("result")) ? reply.getInt("clients") : -1;
            }
        }

        public void close() {
            try {
                // Errors while disconnecting are ignored, since the test is over by then.
                xmpp.disconnect();
            } catch (Exception ignored) {
            }
        }
    }
}
