/*
 * Animates a zoom over a fixed 300 ms. Each run takes the elapsed time since the start, clamped to
 * 300, and sets the view's scale to startScale plus scaleRate times that time around a fixed
 * centre. It then posts itself on the view's handler until the full duration is reached.
 */
package com.norbelia.android.player.app.media;

// */////////////////////////////////////////////////////////////
// These classes are used to animate zoom changes to the view
// *////////////////////////////////////////////////////////////

final class SmoothZoomRunnable implements Runnable {

    private final float durationMs;
    private final long startTimeMs;
    final ImageViewTouchBase view;
    private final float startScale;
    private final float centerX;
    private final float centerY;
    private final float scaleRate;

    SmoothZoomRunnable(final ImageViewTouchBase v, final long startMs, final float startS, final float f, final float y, final float z) {
        this.view = v;
        this.startTimeMs = startMs;
        this.durationMs = 300F;
        this.startScale = startS;
        this.scaleRate = f;
        this.centerX = y;
        this.centerY = z;
    }

    @Override
    public final void run() {
        final long now = System.currentTimeMillis();
        // Clamping makes the last step land exactly on the end scale: a start of 1.0 and a rate of
        // 0.002 end at 1.6 even if the final run comes late.
        final float currentMs = Math.min(this.durationMs, now - this.startTimeMs);
        this.view.zoomTo(this.startScale + this.scaleRate * currentMs, this.centerX, this.centerY);
        if (currentMs >= this.durationMs) {
            return;
        }
        this.view.handler.post(this);
    }

}
