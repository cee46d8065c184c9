// Stand-in for org.appspot.apprtc.CallActivity, the customised AppRTC demo call screen that MainActivity and
// VideoChatChildActivity extend (not in the tree). Camera, microphone, peer connection and renderers are
// native WebRTC and can't run on the JVM, so it carries no media: startCall() joins the room on the room server
// that roomUrl names (the backend stand-in's /rtc) and, as a peer connection does, reports onIceConnected() once
// both parties are in the room and onChannelClose() once the other party has left it (or the room can't be
// joined), on the main looper; disconnect() leaves the room.
package org.appspot.apprtc;

import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import org.webrtc.SurfaceViewRenderer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

public class CallActivity extends AppCompatActivity {
    protected SurfaceViewRenderer localRender;
    protected SurfaceViewRenderer remoteRender;
    protected PercentFrameLayout localRenderLayout;
    protected PercentFrameLayout remoteRenderLayout;
    protected AppRTCClient.RoomConnectionParameters roomConnectionParameters;
    protected boolean micSetting = true;
    protected boolean isRandom;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile Thread peerConnection;

    /** Sets up the renderers; without media there is nothing to attach to them. */
    public void initAppRTC() {
    }

    /** Restarts the local camera preview; there is no camera here. */
    public void resume() {
    }

    /** Switches between front and back camera; there is no camera here. */
    public void onCameraSwitch() {
    }

    public void onMicSwitch() {
        micSetting = !micSetting;
    }

    /** Joins the room of roomConnectionParameters and watches who is in it until disconnect(). */
    public void startCall() {
        leaveRoom();
        final AppRTCClient.RoomConnectionParameters room = roomConnectionParameters;
        Thread connection = new Thread() {
            public void run() {
                watchRoom(room, this);
            }
        };
        peerConnection = connection;
        connection.setDaemon(true);
        connection.start();
    }

    public void disconnect() {
        leaveRoom();
    }

    @Override
    protected void onDestroy() {
        leaveRoom();
        super.onDestroy();
    }

    private void leaveRoom() {
        Thread connection = peerConnection;
        peerConnection = null;
        if (connection != null) connection.interrupt();
    }

    private void watchRoom(AppRTCClient.RoomConnectionParameters room, Thread self) {
        boolean hasRoom = room != null && !TextUtils.isEmpty(room.roomId);
        String path = hasRoom ? room.roomUrl + "/%s/" + room.roomId + "/" + Long.toHexString(System.nanoTime()) : null;
        boolean connected = false;
        try {
            while (peerConnection == self) {
                int parties = hasRoom ? post(String.format(path, "join")) : -1;
                if (parties < 0 || (connected && parties < 2)) {
                    report(self, false);
                    break;
                } else if (!connected && parties == 2) {
                    connected = true;
                    report(self, true);
                }
                Thread.sleep(200);
            }
        } catch (InterruptedException e) {
            // disconnect()
        }
        if (hasRoom) post(String.format(path, "leave"));
    }

    private void report(final Thread self, final boolean connected) {
        handler.post(new Runnable() {
            public void run() {
                if (peerConnection != self) return;
                if (connected) onIceConnected();
                else onChannelClose();
            }
        });
    }

    /** Returns how many parties the room holds, or -1 if the room server refused or can't be reached. */
    private static int post(String url) {
        try {
            HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
            http.setRequestMethod("POST");
            Scanner in = new Scanner(http.getInputStream(), "UTF-8").useDelimiter("\\A");
            JSONObject reply = new JSONObject(in.hasNext() ? in.next() : "{}");
            in.close();
            return "SUCCESS".equals(reply.optString("result")) ? reply.optInt("clients") : -1;
        } catch (IOException | JSONException e) {
            return -1;
        }
    }

    public void onIceConnected() {
    }

    /**
     * This stub never calls this; a departed party is reported through onChannelClose() instead.
     */
    public void onIceDisconnected() {
    }

    public void onChannelClose() {
    }
}
