package com.norbelia.android.player.app.media;

import android.content.DialogInterface;

/**
 * Confirms the index refresh: the index is reloaded, keeping the cached snapshots.
 */
final class RefreshIndexClickListener implements DialogInterface.OnClickListener {

    RefreshIndexClickListener(MediaActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i) {
        com.norbelia.android.player.index.CacheIndex.setIdle();
        activity.reloadIndex2(false);
    }

    final MediaActivity activity;
}
