package com.norbelia.android.player.app.media;

import android.content.DialogInterface;

/**
 * Dialog click handler whose onClick takes no action for any dialog or button index.
 */
final class NoOpClickListener implements android.content.DialogInterface.OnClickListener {

    NoOpClickListener(MediaActivity gallery) {
        this.gallery = gallery;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i) {
    }

    final MediaActivity gallery;
}
