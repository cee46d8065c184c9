// Stand-in for org.appspot.apprtc.PercentFrameLayout (AppRTC demo code, not in the tree): a plain
// FrameLayout holding a video renderer in the call layouts.
package org.appspot.apprtc;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class PercentFrameLayout extends FrameLayout {
    public PercentFrameLayout(Context context) {
        super(context);
    }

    public PercentFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PercentFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
