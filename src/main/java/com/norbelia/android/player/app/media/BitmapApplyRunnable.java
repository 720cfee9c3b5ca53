/*
 * Holds a crop activity and a bitmap, and when run passes both to the static
 * CropImage.updateBitmap, so that call can be posted or run later.
 */
package com.norbelia.android.player.app.media;

import android.graphics.Bitmap;

final class BitmapApplyRunnable implements Runnable {

    BitmapApplyRunnable(CropImage cropImage, Bitmap bitmap) {
        this.cropImage = cropImage;
        this.bitmap = bitmap;
    }

    @Override
    public final void run() {
        CropImage.updateBitmap(cropImage, bitmap);
    }

    final CropImage cropImage;
    private final Bitmap bitmap;
}
