// Stand-in for org.appspot.apprtc.AppRTCClient (AppRTC demo code, not in the tree): only the room
// connection parameters the call screen is given.
package org.appspot.apprtc;

public interface AppRTCClient {
    class RoomConnectionParameters {
        public final String roomUrl;
        public final String roomId;
        public final boolean loopback;

        public RoomConnectionParameters(String roomUrl, String roomId, boolean loopback) {
            this.roomUrl = roomUrl;
            this.roomId = roomId;
            this.loopback = loopback;
        }
    }
}
