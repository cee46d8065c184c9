/*
 * Runs in the background to keep the user's XMPP connection open and to react to incoming packets.
 * onStartCommand loads the stored user; if logged in it connects at once, otherwise it signs in
 * over HTTP with the device id and connects from the success callback. The connection is opened on
 * a worker thread, after which the service adds itself at the front of the XmppManager listeners
 * so onMessage receives dispatched packets. onMessage stores chat notes, forwards cancellations as
 * local broadcasts, and answers or opens video call requests.
 */
package com.velrelix.xmpp;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.mntwon.viewting.R;
import com.velrelix.MyApplication;
import com.velrelix.data.cache.AppDatabaseHelper;
import com.velrelix.data.http.HttpService;
import com.velrelix.data.http.model.FmSigninInfo;
import com.velrelix.data.model.MyInfo;
import com.velrelix.helper.ActivityLifecycleTracker;
import com.velrelix.helper.CommonUtil;
import com.velrelix.ui.activity.MainActivity;
import com.velrelix.ui.activity.VideoChatResponse;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Service class for xmpp-client.
 */
public class XmppEndPointService extends Service implements XmppListener {
    /**
     * Xmpp manager class.
     */
    private XmppManager xmppClient = null;
    /**
     * Initialize Handler object.
     */
    private Handler handler = null;
    /**
     * Initialize MyApplication object.
     */
    private MyApplication application = null;

    /**
     * Get notification icon.
     *
     * @return int.
     */
    private int getNotificationIcon() {
        // Lollipop and later get the white launcher icon as the small notification icon.
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.ic_launcher_white : R.drawable.ic_launcher;
    }

    /**
     * Create new thread and call xmpp connect method.
     *
     * @param userId
     */
    private void startXmppConnection(final int userId) {
        // Configure and launch xmpp connection asynchronously

        (new Thread() {
            public void run() {
                // connect runs on this worker thread rather than the caller's; the user id is the
                // login and the device id the password.
                if (!XmppManager.getInstance().connect(String.valueOf(userId),
                        CommonUtil.getDeviceId(application))) {
                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(XmppEndPointService.this,
                                    R.string.msg_xmpp_connect_failed, Toast.LENGTH_LONG).show();
                        }
                    };
                    // The toast is posted to the handler made in onStartCommand, so it shows on
                    // that thread rather than on the worker.
                    handler.post(r);
                } else {
                    xmppClient = XmppManager.getInstance();
                    // Index 0 puts the service ahead of listeners already registered, and
                    // addListenerAt ignores a second add of the same service.
                    xmppClient.addListenerAt(0, XmppEndPointService.this);
                    // Resets the stored state to unauthenticated with no user, so isChattingRoom
                    // stays false until something sets it again.
                    xmppClient.setConnectionState(false, null);
                }
            }
        }).start();
    }

    /**
     * Display notification.
     *
     * @param content
     * @param mode
     */
    private void showNotification(String content, int mode) {
        // Mode 0 gives priority 3, any other mode 5; chat notes pass the user's alarm setting, and
        // video request paths pass 1.
        int priority = 5;

        if (mode == 0) {
            priority = 3;
        }

        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // FLAG_ONE_SHOT lets the pending intent fire once; the single-top flag reuses a
        // MainActivity already on top.
        PendingIntent contentIntent = PendingIntent.getActivity(
                this, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        Uri alarmSound = RingtoneManager
                .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                this).setSmallIcon(getNotificationIcon())
                .setContentText(content)
                .setContentTitle(getString(R.string.lbl_app_name))
                .setTicker(content).setAutoCancel(true)
                .setPriority(priority).setSound(alarmSound)
                .setContentIntent(contentIntent);

        if (mode == 1) {
            mBuilder.setVibrate(new long[]{0});
        }

        NotificationManager mNotificationManager = (NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 1 makes each new notification replace the previous one.
        mNotificationManager.notify(1, mBuilder.build());
    }

    /**
     * On receiving message condition goes here.
     */
    @Override
    public void onMessage(XmppPacket packet) {

        // Types 0 and 1, and any lower value, are stored as chat notes; 24 and 21 are handled
        // below, and any other type is ignored.
        if (packet.type <= 1) {
            // 송신자가 차단차단이 아닌경우에만 접수한다.
            if (!AppDatabaseHelper.Companion.getInstance(this).isBlocked(packet.fromUser)) {
                // isChattingRoom is true only when the stored connection state is authenticated
                // and its user is the sender.
                boolean isChattingRoom = xmppClient.isAuthenticated()
                        && xmppClient.getUserInfo().getUserId() == packet.fromUser
                        .getUserId();

                AppDatabaseHelper.Companion.getInstance(this).saveUser(packet.fromUser);
                AppDatabaseHelper.Companion.getInstance(this).insertNote(packet.fromUser.getUserId(),
                        packet.type, packet.content, false, isChattingRoom);
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("msg_box_update"));

                // No notification is shown while chatting with the sender.
                if (!isChattingRoom)
                    showNotification(packet.content,
                            MyInfo.INSTANCE.getAlarm());
            }

        } else if (packet.type == 24) {
            // Type 24 only forwards the sender id to local receivers of videoRequestCanceled.
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("videoRequestCanceled")
                    .putExtra("from_uid", packet.fromUser.getUserId()));
        } else if (packet.type == 21) {

            if (!MyInfo.INSTANCE.isLoggedIn()) {
                return;
            }

            String request = packet.content;

            // Content may be request__sendMillis; for example, sent at 1,000,000 and received at
            // 1,070,000 gives 70,000 ms, more than 60,000, so the request is dropped.
            if (packet.content.contains("__")) {

                String[] videoChatTimes = packet.content.split("__");

                String content = videoChatTimes[0];
                Long sndTime = Long.parseLong(videoChatTimes[1]);
                Long rcvTime = System.currentTimeMillis();

                if (rcvTime - sndTime > 60000) {
                    //수신시간이 송신시간보다 60초 이상 걸렸다면 채팅을 종료
                    return;
                }
                request = content;
            }

            // The part before the first # is the room id text: for 12#3 it is 12.
            String[] requestParts = request.split("#");
            String roomIdText = requestParts[0];

            int roomid = 0;

            try {
                // An empty or non-numeric room id leaves roomid at 0.
                roomid = !"".equalsIgnoreCase(roomIdText) ? Integer.parseInt(roomIdText)
                        : 0;
            } catch (NumberFormatException nfe) {
            }

            try {
                if (requestParts.length > 1)
                    Integer.parseInt(requestParts[1]);
            } catch (NumberFormatException nfe) {
            }

            // A blocked sender gets a type 23 reply of the room id plus ###block, for example
            // 12###block, and nothing is stored.
            if (AppDatabaseHelper.Companion.getInstance(this).isBlocked(packet.fromUser)) {
                XmppManager.getInstance().sendMessage(
                        23,
                        packet.fromUser, String.valueOf(roomid) + "###block");

            } else {
                boolean isChattingRoom = xmppClient.isAuthenticated()
                        && xmppClient.getUserInfo().getUserId() == packet.fromUser
                        .getUserId();

                AppDatabaseHelper.Companion.getInstance(this).saveUser(packet.fromUser);
                // The request is logged as a type 0 note with a fixed label so it appears in the
                // message box.
                AppDatabaseHelper.Companion.getInstance(this).insertNote(packet.fromUser.getUserId(),
                        0,
                        "▶영상통화요청", false, isChattingRoom);
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("msg_box_update"));

                // Each reply branch sends type 23 with the raw room id text and shows a mode 1
                // notification naming the sender.
                if (MyInfo.INSTANCE.getAutoResponse() == 1) {
                    XmppManager.getInstance().sendMessage(
                            23,
                            packet.fromUser, roomIdText);
                    showNotification(String.format(
                            getString(R.string.video_35),
                            packet.fromUser.getNickname()), 1);
                } else if (MyInfo.INSTANCE.getAutoResponse() == 1) {
                    XmppManager.getInstance().sendMessage(
                            23,
                            packet.fromUser, roomIdText);
                    showNotification(String.format(
                            getString(R.string.video_35),
                            packet.fromUser.getNickname()), 1);
                } else if (ActivityLifecycleTracker.isAppInBackground()
                        && MyInfo.INSTANCE.getBackgroundCallMode() == 0) {
                    // Also replies this way when the app is in the background and the background
                    // call mode is 0.
                    XmppManager.getInstance().sendMessage(
                            23,
                            packet.fromUser, roomIdText);
                    showNotification(String.format(
                            getString(R.string.video_35),
                            packet.fromUser.getNickname()), 1);
                } else {
                    // A busy manager or a nonzero mode also gets the type 23 reply.
                    if (XmppManager.getInstance().busy
                            || XmppManager.getInstance().mode != 0) {
                        XmppManager.getInstance().sendMessage(
                                23,
                                packet.fromUser, roomIdText);
                        showNotification(String.format(
                                getString(R.string.video_35),
                                packet.fromUser.getNickname()), 1);
                    }

                    else if (MyInfo.INSTANCE.getUserId() != packet.fromUser
                            .getUserId()) {

                        // The incoming call screen opens only for a sender other than the user.
                        Intent intent = new Intent(this, VideoChatResponse.class);
                        intent.putExtra("user", packet.fromUser);
                        intent.putExtra("roomid", roomid);
                        // NEW_TASK is required to start an activity from a service context.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                }

            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service only runs as a started service.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {
        // The client is set only after a successful connect, so a failed or pending connection
        // leaves nothing to disconnect.
        if (xmppClient != null) {
            xmppClient.disconnect();
            xmppClient.removeListener(this);
        }

        super.onDestroy();
    }

    /**
     * On Xmpp service start, call to onStartCommand method.
     *
     * @param intent  A value object that communicates information.
     * @param flags   Additional data about this start request.
     * @param startId Flag describing this particular start request uniquely represented
     *                                by this integer.
     * @return int
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // Crash reporting is set up on every start command.
        Fabric.with(new Fabric.Builder(this).kits(new Kit[]{new Crashlytics()}).build()); // For crash report
        // Created on the thread running onStartCommand, which the connection thread posts its
        // failure toast to.
        handler = new Handler();

        if (MyInfo.INSTANCE != null) {
            MyInfo.INSTANCE.load(this);
        }

        // Without a logged-in user, the service signs in by device id before connecting.
        application = (MyApplication) getApplicationContext();
        if (application != null && MyInfo.INSTANCE != null && MyInfo.INSTANCE.isLoggedIn()) {
            // If the user has already logged, start xmpp connection
            startXmppConnection(MyInfo.INSTANCE.getUserId());
        } else {
            try {
                HttpService service = application.getService();
                if (service == null) {
                    // With no HTTP service the start ends without signing in.
                    return START_STICKY;
                }
                service.signin(CommonUtil.getDeviceId(application), null, null)
                        .enqueue(new Callback<FmSigninInfo>() {
                            @Override
                            public void onResponse(Call<FmSigninInfo> call, Response<FmSigninInfo> response) {
                                // Only a non-null body with result code 0 counts as success;
                                // anything else, and any failure, leaves the service unconnected.
                                if (response == null || response.body() == null
                                        || response.body().getResult_code() != 0) {
                                    return;
                                }
                                // The user data is applied and saved before connecting so
                                // getUserId returns the signed-in id.
                                MyInfo.INSTANCE.applyData(response.body().getResult_data());
                                MyInfo.INSTANCE.saveSettings(application);
                                MyInfo.INSTANCE.saveUser(application);

                                startXmppConnection(MyInfo.INSTANCE.getUserId());
                            }

                            @Override
                            public void onFailure(Call<FmSigninInfo> call, Throwable t) {
                            }
                        });
            } catch (NullPointerException ex) {
            }
        }

        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY;
    }

}
