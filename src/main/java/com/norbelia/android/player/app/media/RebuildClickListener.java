/*
 * Clears the index status to idle, then has the screen reload the index with true.
 */
package com.norbelia.android.player.app.media;

import android.content.DialogInterface;

/**
 * Confirms the cache rebuild: the index is rebuilt completely.
 */
final class RebuildClickListener implements DialogInterface.OnClickListener {

    RebuildClickListener(MediaActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i) {
        // Runs before the reload.
        com.norbelia.android.player.index.CacheIndex.setIdle();
        activity.reloadIndex(true);
    }

    final MediaActivity activity;
}
