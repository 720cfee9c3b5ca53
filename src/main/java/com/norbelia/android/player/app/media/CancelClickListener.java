/*
 * Cancel click handler: sets result code 0 (RESULT_CANCELED) on the crop activity and finishes it.
 */
package com.norbelia.android.player.app.media;

import android.view.View;

final class CancelClickListener implements android.view.View.OnClickListener {

    CancelClickListener(CropImage cropImage) {
        this.cropImage = cropImage;
    }

    @Override
    public final void onClick(View view) {
        cropImage.setResult(0);
        cropImage.finish();
    }

    final CropImage cropImage;
}
