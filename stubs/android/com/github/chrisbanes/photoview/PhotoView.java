// Stand-in for com.github.chrisbanes.photoview.PhotoView (PhotoView 2.x, served only by JitPack): the image view
// that layouts inflate and image loaders draw into; it shows the image without pinch zoom.
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class PhotoView extends AppCompatImageView {
    public PhotoView(Context context, AttributeSet attr) {
        super(context, attr);
    }
}
