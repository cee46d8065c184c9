// Stand-in for org.webrtc.SurfaceViewRenderer (WebRTC's native video renderer, not served and unable to
// run on the JVM): a plain SurfaceView that the call layouts inflate; it draws no video.
package org.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView {
    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
