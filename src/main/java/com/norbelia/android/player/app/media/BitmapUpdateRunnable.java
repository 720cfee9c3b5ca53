/*
 * Runs on the crop handler's thread. It swaps a new bitmap into the crop view when it differs from
 * the current one, then releases the BitmapSyncTask waiting on the latch.
 */
package com.norbelia.android.player.app.media;

import android.graphics.Bitmap;

import java.util.concurrent.CountDownLatch;

final class BitmapUpdateRunnable implements Runnable {

    BitmapUpdateRunnable(BitmapSyncTask owner, Bitmap bitmap, CountDownLatch latch) {
        this.owner = owner;
        this.bitmap = bitmap;
        this.latch = latch;
    }

    @Override
    public final void run() {
        // A null bitmap, or the same instance as the current one, leaves the view alone. Otherwise
        // the old bitmap is recycled only after the view already holds the new one.
        if (bitmap != owner.cropImage.bitmap && bitmap != null) {
            owner.cropImage.cropView.setBitmap(bitmap);
            owner.cropImage.bitmap.recycle();
            owner.cropImage.bitmap = bitmap;
        }
        if (owner.cropImage.cropView.getScale() == 1.0F) owner.cropImage.cropView.reset();
        // Reached after either branch of the check above, which lets the waiting task go on.
        latch.countDown();
    }

    final BitmapSyncTask owner;
    private final Bitmap bitmap;
    private final CountDownLatch latch;
}
