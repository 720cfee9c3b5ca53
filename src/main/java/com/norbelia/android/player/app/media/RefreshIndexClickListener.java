package com.norbelia.android.player.app.media;

import android.content.DialogInterface;

/**
 * Confirms the refresh: the gallery's refresh scans the video store and the index again, keeping
 * the cached snapshots.
 */
final class RefreshIndexClickListener implements DialogInterface.OnClickListener {

    RefreshIndexClickListener(MediaActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i) {
        com.norbelia.android.player.index.CacheIndex.setIdle();
        ((Gallery) activity).refresh();
    }

    final MediaActivity activity;
}
