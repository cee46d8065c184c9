/*
 * Draws an ImageView's drawable clipped to a shape mask that subclasses paint in drawMask. When
 * the size changes, onSizeChanged rebuilds two same-size ARGB bitmaps, one for the mask and one
 * for the content. onDraw re-renders the drawable into the content bitmap only while the dirty
 * flag is set, cuts it with the mask through DST_IN, then copies the result to the screen.
 * invalidate sets dirty, and an optional square flag forces equal measured sides.
 */
package com.velrelix.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.mntwon.viewting.R;

/**
 * Base class for {@link PorterShapeImageView}s.
 */

@SuppressWarnings("unused")
public abstract class BaseShapeImageView extends ImageView {
    private final static String TAG = BaseShapeImageView.class.getSimpleName();

    /**
     * DST_IN keeps the content already drawn only where the mask drawn over it is opaque, scaled
     * by the mask's alpha.
     */
    private final static PorterDuffXfermode dstInXfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);

    /**
     * Mask
     */
    private Canvas maskCanvas;
    private Bitmap maskBitmap;
    private Paint maskPaint;

    /**
     * Contents
     */
    private Canvas contentCanvas;
    private Bitmap contentBitmap;
    private Paint contentPaint;

    /**
     * Whether we should render the image
     */
    private boolean dirty = true;

    /**
     * Whether we should adjust the layout bounds to be square
     */
    private boolean square = false;

    /**
     * Update buffers and masks.
     */
    private void updateBuffers(int width, int height, int oldWidth, int oldHeight) {
        // Buffers are rebuilt only for a positive size that either differs from the old one or has
        // no mask yet; a zero width or height leaves them untouched.
        boolean sizeChanged = (width != oldWidth || height != oldHeight);
        boolean contentsReady = width > 0 && height > 0;

        if (contentsReady && (maskCanvas == null || sizeChanged)) {
            // update mask
            maskCanvas = new Canvas();
            maskBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            maskCanvas.setBitmap(maskBitmap);

            // reset returns maskPaint to default settings before each drawMask, so nothing a
            // previous drawMask set carries over.
            maskPaint.reset();
            drawMask(maskCanvas, maskPaint, width, height);

            // prepare content
            contentCanvas = new Canvas();
            // The old content bitmap is recycled to free its pixels before being replaced; the old
            // mask bitmap is simply dropped.
            if (contentBitmap != null && !contentBitmap.isRecycled()) {
                contentBitmap.recycle();
            }
            contentBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            contentCanvas.setBitmap(contentBitmap);
            contentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

            // we need to rebuild the contents
            dirty = true;
        }
    }

    /**
     * Initialize and read the class attributes
     */
    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        if (attrs != null) {
            // Only the square flag is read from the ShaderImageView attributes here.
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ShaderImageView, defStyle, 0);

            square = a.getBoolean(R.styleable.ShaderImageView_siSquare, false);

            a.recycle();
        }

        // FIT_CENTER is the ImageView default, so a view with no scale type set ends up cropping
        // to fill the mask.
        if (getScaleType() == ScaleType.FIT_CENTER) {
            setScaleType(ScaleType.CENTER_CROP);
        }

        maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        maskPaint.setColor(0xff000000);
    }

    /**
     * Paints shape mask onto the canvas.
     */
    protected abstract void drawMask(Canvas canvas, Paint maskPaint, int width, int height);

    @Override
    public void invalidate() {
        // Marking dirty makes the next onDraw redraw the drawable and re-apply the mask instead of
        // reusing the cached content bitmap.
        dirty = true;
        super.invalidate();
    }

    @Override
    protected void onDraw(Canvas outerCanvas) {
        if (!isInEditMode()) {
            // The whole draw happens in an offscreen layer that the finally block restores, even
            // when drawing throws.
            int saveCount = outerCanvas.saveLayer(0, 0, getWidth(), getHeight(), null, Canvas.ALL_SAVE_FLAG);

            try {
                // handle item update
                if (dirty) {
                    Drawable contentDrawable = getDrawable();

                    // With no drawable, dirty stays set and nothing is painted.
                    if (contentDrawable != null) {
                        dirty = false;

                        // Matrix
                        Matrix matrix = getImageMatrix();
                        if (matrix == null) {
                            contentDrawable.draw(contentCanvas);

                        } else {
                            // clear canvas
                            contentCanvas.drawColor(0, PorterDuff.Mode.CLEAR);

                            // Saving and restoring to the earlier count undoes the image matrix,
                            // so the mask is drawn unscaled afterward.
                            int count = contentCanvas.getSaveCount();

                            contentCanvas.save();
                            {
                                contentCanvas.concat(matrix);
                                contentDrawable.draw(contentCanvas);
                            }
                            contentCanvas.restoreToCount(count);
                        }

                        contentPaint.reset();
                        contentPaint.setFilterBitmap(false);
                        contentPaint.setXfermode(dstInXfermode);

                        contentCanvas.drawBitmap(maskBitmap, 0, 0, contentPaint);
                    }
                }

                // paint the contents
                if (!dirty) {
                    // The xfermode is cleared so the masked content is drawn onto the screen
                    // normally rather than as a mask.
                    contentPaint.setXfermode(null);
                    outerCanvas.drawBitmap(contentBitmap, 0, 0, contentPaint);
                }

            } catch (Exception e) {
                String msg = "Exception occured while drawing " + getId();
                Log.e(TAG, msg, e);
            } finally {
                outerCanvas.restoreToCount(saveCount);
            }
        } else {
            // In the layout editor the plain ImageView drawing is used, skipping the buffers.
            super.onDraw(outerCanvas);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (square) {
            // Make sure the final size is square. This could be more elegant.
            final int dimen = Math.min(getMeasuredWidth(), getMeasuredHeight());
            // The smaller measured side wins: measured 300 by 200 becomes 200 by 200.
            setMeasuredDimension(dimen, dimen);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        updateBuffers(w, h, oldw, oldh);
    }

    public void setSquare(boolean square) {
        this.square = square;
    }

    public BaseShapeImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The base initAttributes is private, so a subclass method of the same name does not
        // replace it; both run.
        initAttributes(context, attrs, defStyle);
    }

    public BaseShapeImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initAttributes(context, attrs, 0);
    }

    public BaseShapeImageView(Context context) {
        super(context);

        initAttributes(context, null, 0);
    }
}
