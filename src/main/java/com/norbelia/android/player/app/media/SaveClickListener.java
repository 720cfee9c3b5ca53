/*
 * Click handler that starts saving by calling CropImage.saveImage with its crop activity.
 */
package com.norbelia.android.player.app.media;

import android.view.View;

final class SaveClickListener implements android.view.View.OnClickListener {

    SaveClickListener(CropImage cropImage) {
        this.cropImage = cropImage;
    }

    @Override
    public final void onClick(View view) {
        CropImage.saveImage(cropImage);
    }

    final CropImage cropImage;
}
