/*
 * Loads the gallery's media state when external storage is mounted. It gives the gallery handler
 * to CacheIndex, reads the index back, initializes VideoStore, then queues message 1 so that
 * GalleryHandler continues. Without mounted storage it only logs a warning.
 */
package com.norbelia.android.player.app.media;

import com.norbelia.android.player.app.R;

final class GalleryRefreshRunnable implements Runnable {

    GalleryRefreshRunnable(Gallery gallery) {
        this.gallery = gallery;
    }

    @Override
    public final void run() {
        com.norbelia.android.player.media.TLog.verbose("Gallery", "refreshAction()/start");
        if (com.norbelia.android.player.media.DeviceCompat.isExternalMounted()) {
            com.norbelia.android.player.index.CacheIndex.setHandler(gallery.handler);
            com.norbelia.android.player.index.CacheIndex.deserialize();
            com.norbelia.android.player.media.VideoStore.init(gallery, com.norbelia.android.player.media.TLog.isAnyEnabled());
            // hasMessages(1) keeps a second message 1 out of the queue while one is pending. A
            // null handler skips queueing altogether.
            if (gallery.handler != null && !gallery.handler.hasMessages(1)) gallery.handler.sendEmptyMessage(1);
        }
        else
        {
            com.norbelia.android.player.media.TLog.warn("Gallery", gallery.getString(R.string.tp_err_sdcard_unavailable));
        }
        com.norbelia.android.player.media.TLog.verbose("Gallery", "refreshAction()/end");
    }

    final Gallery gallery;
}
