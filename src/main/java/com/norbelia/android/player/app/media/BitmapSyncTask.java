/*
 * Replaces the crop activity's bitmap on its handler's thread and waits for that to finish. It
 * posts a BitmapUpdateRunnable carrying the current bitmap and a one-count latch, blocks until
 * that runnable counts down, then runs onFinish. It must not run on the thread of
 * cropImage.handler, because it would then wait on itself.
 */
package com.norbelia.android.player.app.media;

import android.graphics.Bitmap;

import java.util.concurrent.CountDownLatch;

final class BitmapSyncTask implements Runnable {

    BitmapSyncTask(CropImage cropImage) {
        this.cropImage = cropImage;
    }

    @Override
    public final void run() {
        CountDownLatch countdownlatch = new CountDownLatch(1);
        Bitmap currentBitmap = cropImage.bitmap;
        cropImage.handler.post(new BitmapUpdateRunnable(this, currentBitmap, countdownlatch));
        try {
            // If the wait is interrupted, the interruption is rethrown as an unchecked
            // RuntimeException, and onFinish is skipped.
            countdownlatch.await();
        }
        catch (InterruptedException interruptedexception) {
            throw new RuntimeException(interruptedexception);
        }
        cropImage.onFinish.run();
    }

    final CropImage cropImage;
}
