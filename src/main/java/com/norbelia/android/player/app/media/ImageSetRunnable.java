/*
 * Defers an ImageViewTouchBase.setImage call. It captures the view, the image and the animate
 * flag, and passes them unchanged when run.
 */
package com.norbelia.android.player.app.media;

import com.gallery.core.MediaImage;

final class ImageSetRunnable implements Runnable {

    ImageSetRunnable(ImageViewTouchBase imageView, MediaImage image, boolean animate) {
        this.imageView = imageView;
        this.image = image;
        this.animate = animate;
    }

    @Override
    public final void run() {
        imageView.setImage(image, animate);
    }

    final ImageViewTouchBase imageView;
    private final MediaImage image;
    private final boolean animate;
}
