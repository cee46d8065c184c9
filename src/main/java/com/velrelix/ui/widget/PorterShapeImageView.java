/*
 * Supplies the shape mask for BaseShapeImageView from a drawable given by the siShape attribute. A
 * bitmap mask whose intrinsic size differs from the view is scaled uniformly to fit and centered;
 * any other mask is stretched to the full view.
 */
package com.velrelix.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.mntwon.viewting.R;

/**
 * Shape image view whose shape is defined by a mask drawable.
 */
public class PorterShapeImageView extends BaseShapeImageView {
    private Drawable maskDrawable;
    private Matrix scaleMatrix;
    private Matrix cachedMatrix;

    public PorterShapeImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Runs after the base constructor's own setup, so scaleMatrix exists before any size
        // change calls drawMask.
        initAttributes(context, attrs, defStyle);
    }

    public PorterShapeImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initAttributes(context, attrs, 0);
    }

    public PorterShapeImageView(Context context) {
        super(context);

        initAttributes(context, null, 0);
    }

    private void updateMatrix(int width, int height) {
        cachedMatrix = null;
        int w = maskDrawable.getIntrinsicWidth();
        int h = maskDrawable.getIntrinsicHeight();

        // A negative intrinsic size means no fixed size, which counts as fitting on that axis.
        boolean fits = (w < 0 || width == w) && (h < 0 || height == h);

        if (w > 0 && h > 0 && !fits) {
            maskDrawable.setBounds(0, 0, w, h);

            // Example: a 100 by 50 mask in a 200 by 200 view gives scale min(2, 4) = 2, an x
            // offset of (int)(0.5 + 0) = 0 and a y offset of (int)(0.5 + 50) = 50, so the 200 by
            // 100 mask is centered vertically.
            float scale = Math.min(width / (float)w, height / (float)h);

            scaleMatrix.setScale(scale, scale);
            scaleMatrix.postTranslate((int)(0.5f + 0.5f * (width - scale * w)), (int)(0.5f + 0.5f * (height - scale * h)));
            cachedMatrix = scaleMatrix;
        }
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ShaderImageView, defStyle, 0);

            maskDrawable = a.getDrawable(R.styleable.ShaderImageView_siShape);

            a.recycle();
        }

        scaleMatrix = new Matrix();
    }

    @Override
    protected void drawMask(Canvas canvas, Paint maskPaint, int width, int height) {
        if (maskDrawable != null) {
            if (maskDrawable instanceof BitmapDrawable) {
                updateMatrix(width, height);

                if (cachedMatrix != null) {
                    int saveCount = canvas.getSaveCount();
                    canvas.save();
                    {
                        canvas.concat(scaleMatrix);
                        maskDrawable.draw(canvas);
                    }
                    canvas.restoreToCount(saveCount);
                    // Returning skips the full-size stretch below.
                    return;
                }
            }

            // Reached for non-bitmap masks and for bitmaps that already fit or have no positive
            // intrinsic size.
            maskDrawable.setBounds(0, 0, width, height);
            maskDrawable.draw(canvas);
        }
    }

}
