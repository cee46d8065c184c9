// Stand-in for org.appspot.apprtc.CallActivity, the customised AppRTC demo call screen that MainActivity and
// VideoChatChildActivity extend (not in the tree). Camera, microphone, peer connection and renderers are
// native WebRTC and can't run on the JVM, so it carries no media: once startCall() is made for a room it
// reports the connection through onIceConnected() on the main looper; disconnect() ends the session.
package org.appspot.apprtc;

import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import org.webrtc.SurfaceViewRenderer;

public class CallActivity extends AppCompatActivity {
    protected SurfaceViewRenderer localRender;
    protected SurfaceViewRenderer remoteRender;
    protected PercentFrameLayout localRenderLayout;
    protected PercentFrameLayout remoteRenderLayout;
    protected AppRTCClient.RoomConnectionParameters roomConnectionParameters;
    protected boolean micSetting = true;
    protected boolean isRandom;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable connected = new Runnable() {
        public void run() {
            onIceConnected();
        }
    };
    private final Runnable closed = new Runnable() {
        public void run() {
            onChannelClose();
        }
    };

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

    /** Joins the room of roomConnectionParameters; a call without a room closes its channel. */
    public void startCall() {
        handler.removeCallbacks(connected);
        boolean hasRoom = roomConnectionParameters != null && !TextUtils.isEmpty(roomConnectionParameters.roomId);
        handler.post(hasRoom ? connected : closed);
    }

    public void disconnect() {
        handler.removeCallbacks(connected);
        handler.removeCallbacks(closed);
    }

    public void onIceConnected() {
    }

    public void onIceDisconnected() {
    }

    public void onChannelClose() {
    }
}
