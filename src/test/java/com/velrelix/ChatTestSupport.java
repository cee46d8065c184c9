package com.velrelix;

import static com.velrelix.AppTestSupport.device;
import static com.velrelix.AppTestSupport.signUp;
import static com.velrelix.AppTestSupport.waitFor;
import static com.velrelix.ui.MainSteps.user;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import com.mntwon.viewting.R;
import com.velrelix.data.http.model.FmMyInfo;
import com.velrelix.data.model.MyInfo;
import com.velrelix.data.model.UserInfo;
import com.velrelix.helper.CommonUtil;
import com.velrelix.xmpp.XmppEndPointService;
import com.velrelix.xmpp.XmppManager;
import com.velrelix.xmpp.XmppPacket;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Shared steps of the messages, chat, XMPP and push tests: the signed-in user of this app and a second phone. */
public final class ChatTestSupport {

    /** A new device signed up with the backend (which registers its chat account), signed in as this app's user. */
    public static FmMyInfo signedIn(String nickname, int sex) throws Exception {
        // nanoTime keeps device ids distinct between tests in one run.
        String deviceId = "me-" + System.nanoTime();
        Application app = device(deviceId);
        FmMyInfo me = signUp(deviceId, unique(nickname), sex);
        MyInfo.INSTANCE.applyData(me);
        MyInfo.INSTANCE.saveUser(app);
        return me;
    }

    /** Logs the app's XmppManager in as the signed-in user, as the chat service does, without the service. */
    public static XmppManager connectedApp() throws Exception {
        XmppManager xmpp = XmppManager.getInstance();
        // Logs in with the user id and the app's device id, the same pair shape a Peer uses with
        // its own sign-up device id.
        xmpp.connect(String.valueOf(MyInfo.INSTANCE.getUserId()),
                CommonUtil.Companion.getDeviceId(RuntimeEnvironment.getApplication()));
        waitFor(xmpp::isConnected);
        return xmpp;
    }

    /**
     * Starts the chat service as the main screen does and waits until its start is through: the start ends by
     * clearing XmppManager's open-chat state, which is set here first.
     */
    public static void startedChatService() throws Exception {
        // Without this, isAuthenticated could already be false and the wait below would return
        // before the service started.
        XmppManager.getInstance().setConnectionState(true, new UserInfo());
        Robolectric.buildService(XmppEndPointService.class).create().startCommand(0, 1);
        waitFor(() -> !XmppManager.getInstance().isAuthenticated());
    }

    /** Nicknames are unique on the backend, which serves every test of the run. */
    public static String unique(String nickname) {
        // Suffix is nanoTime in base 36: nanoTime 1000 turns "amy" into "amy-rs".
        return nickname + "-" + Long.toString(System.nanoTime(), 36);
    }

    /** The services started since the last call (class names, or actions of implicit intents). */
    public static List<String> startedServices() {
        List<String> started = new ArrayList<>();
        // Drains the queue, so each call returns only services started since the previous call.
        for (Intent service; (service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
            started.add(service.getComponent() == null ? service.getAction() : service.getComponent().getClassName());
        return started;
    }

    /** Another user, signed up with the backend from another device. */
    public static UserInfo otherUser(String nickname, int sex) throws Exception {
        return user(signUp("other-" + System.nanoTime(), unique(nickname), sex));
    }

    /** Presses OK on the confirmation dialog (MessageDialog) just shown. */
    public static void clickOk() {
        // Idles first so the dialog is shown, then again so the click's effects run.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }


    /** Posts an announcement to the backend as its operator does. */
    public static void announce(String title, String desc) throws Exception {
        // Joined without a slash, so velrelix.server.url must end with "/".
        HttpURLConnection http = (HttpURLConnection) new URL(System.getProperty("velrelix.server.url") + "admin/announce")
                .openConnection();
        // With output enabled, HttpURLConnection sends a POST.
        http.setDoOutput(true);
        try (OutputStream out = http.getOutputStream()) {
            out.write(("title=" + URLEncoder.encode(title, "UTF-8") + "&desc=" + URLEncoder.encode(desc, "UTF-8"))
                    .getBytes("UTF-8"));
        }
        if (http.getResponseCode() != 200) throw new AssertionError("announce refused");
    }

    /** The other phone: a user signed up with the backend, on the chat server, sending and reading the app's packets. */
    public static final class Peer implements AutoCloseable {
        public final UserInfo user;
        private final XMPPTCPConnection connection;
        private final PacketCollector inbox;

        public Peer(String nickname, int sex) throws Exception {
            String deviceId = "peer-" + System.nanoTime();
            user = user(signUp(deviceId, unique(nickname), sex));
            connection = new XMPPTCPConnection(new ConnectionConfiguration(AppConfig.Companion.getChatHost(),
                    AppConfig.Companion.getChatPort()));
            connection.connect();
            connection.login(String.valueOf(user.getUserId()), deviceId);
            // The collector is made after login and holds only packets that arrive after its
            // creation.
            inbox = connection.createPacketCollector(new PacketTypeFilter(Message.class));
        }

        public void send(int type, UserInfo to, String content) throws Exception {
            Message message = new Message(to.getUserId() + "@" + AppConfig.Companion.getChatHost(), Message.Type.chat);
            message.setBody(new XmppPacket(type, user, to, content).toJsonString());
            connection.sendPacket(message);
        }

        /** The next packet the app sent to this phone, or null after 10 s. */
        public XmppPacket receive() {
            // Waits up to 10000 ms. It also returns null for a body fromJson cannot read.
            Message message = (Message) inbox.nextResult(10000);
            return message == null ? null : XmppPacket.fromJson(message.getBody());
        }

        @Override
        public void close() throws Exception {
            connection.disconnect();
        }
    }
}
