package com.norbelia.android.player.app.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.gallery.core.MediaImage;

/**
 * An image view that fits its bitmap to the view and zooms it about a point. The image matrix is
 * the fitting base matrix followed by the zoom matrix.
 */
class ImageViewTouchBase extends ImageView {

    final Handler handler = new Handler();

    private final Matrix baseMatrix = new Matrix();
    private final Matrix zoomMatrix = new Matrix();
    private final Matrix displayMatrix = new Matrix();
    private final float[] values = new float[9];

    private Bitmap bitmap;

    /**
     * An image set before the view had a size; it is set again once the view is laid out.
     */
    private Runnable pendingImage;

    public ImageViewTouchBase(Context context) {
        super(context);
        setScaleType(ImageView.ScaleType.MATRIX);
    }

    public ImageViewTouchBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ImageView.ScaleType.MATRIX);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        Runnable pending = pendingImage;
        if (pending != null) {
            pendingImage = null;
            pending.run();
        } else if (bitmap != null) {
            fitBase();
            updateMatrix();
        }
    }

    /**
     * Shows the image, fitted to the view. With animate, it then zooms in smoothly from 80%.
     */
    void setImage(MediaImage image, boolean animate) {
        if (getWidth() <= 0) {
            pendingImage = new ImageSetRunnable(this, image, animate);
            return;
        }
        setBitmap(image.getBitmap());
        if (animate) {
            zoomTo(0.8F, getWidth() / 2F, getHeight() / 2F);
            zoomTo(1F, getWidth() / 2F, getHeight() / 2F, 300F);
        }
    }

    void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        setImageBitmap(bitmap);
        fitBase();
        updateMatrix();
    }

    /**
     * The zoom factor over the fitted image; 1 is unzoomed.
     */
    float getScale() {
        zoomMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    void reset() {
        zoomMatrix.reset();
        updateMatrix();
    }

    /**
     * Zooms to the given factor, keeping the point (centerX, centerY) of the view in place.
     */
    void zoomTo(float scale, float centerX, float centerY) {
        float delta = scale / getScale();
        zoomMatrix.postScale(delta, delta, centerX, centerY);
        updateMatrix();
    }

    /**
     * Zooms to the given factor over about 300 ms, one step each frame.
     */
    void zoomTo(float scale, float centerX, float centerY, float durationMs) {
        float rate = (scale - getScale()) / durationMs;
        handler.post(new SmoothZoomRunnable(this, System.currentTimeMillis(), getScale(), rate, centerX, centerY));
    }

    /**
     * Sets the image matrix from the base and zoom matrices.
     */
    protected void updateMatrix() {
        displayMatrix.set(baseMatrix);
        displayMatrix.postConcat(zoomMatrix);
        setImageMatrix(displayMatrix);
    }

    private void fitBase() {
        baseMatrix.reset();
        if (bitmap == null || getWidth() <= 0 || getHeight() <= 0) {
            return;
        }
        float scale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
        baseMatrix.postScale(scale, scale);
        baseMatrix.postTranslate((getWidth() - bitmap.getWidth() * scale) / 2F,
                (getHeight() - bitmap.getHeight() * scale) / 2F);
    }
}
