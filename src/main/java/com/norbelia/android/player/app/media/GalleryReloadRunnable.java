/*
 * Performs a full reload rather than the lighter load in GalleryRefreshRunnable. With storage
 * mounted, it detaches the index handler, cleans the index, and clears each media and service
 * cache that exists. It then initializes VideoStore again, reattaches the gallery handler and
 * calls CacheIndex.reload. Message 1 is queued whether or not storage is mounted.
 */
package com.norbelia.android.player.app.media;

import android.os.Handler;

import com.gallery.core.MediaCaches;
import com.norbelia.android.player.app.R;
import com.norbelia.android.player.app.cache.CacheService;

final class GalleryReloadRunnable implements Runnable {

    GalleryReloadRunnable(Gallery gallery) {
        this.gallery = gallery;
    }

    @Override
    public final void run() {
        com.norbelia.android.player.media.TLog.verbose("Gallery", "reLoadAction()/start");
        if (com.norbelia.android.player.media.DeviceCompat.isExternalMounted()) {
            // CacheIndex holds no gallery handler from here until after VideoStore.init, which
            // covers the whole time the caches are being emptied.
            com.norbelia.android.player.index.CacheIndex.setHandler((Handler) null);
            com.norbelia.android.player.index.CacheIndex.clean();
            // Each cache may be null and is cleared only when present.
            if (MediaCaches.thumbnailCache != null) MediaCaches.thumbnailCache.clear();
            if (MediaCaches.albumCache != null) MediaCaches.albumCache.clear();
            if (MediaCaches.imageCache != null) MediaCaches.imageCache.clear();
            if (CacheService.thumbnailCache != null) CacheService.thumbnailCache.clear();
            if (CacheService.dataCache != null) CacheService.dataCache.clear();
            if (CacheService.imageCache != null) CacheService.imageCache.clear();
            com.norbelia.android.player.media.VideoStore.init(gallery, com.norbelia.android.player.media.TLog.isAnyEnabled());
            // The handler must be set again before reload, so that the index can reach the gallery
            // from then on.
            com.norbelia.android.player.index.CacheIndex.setHandler(gallery.handler);
            com.norbelia.android.player.index.CacheIndex.reload();
            com.norbelia.android.player.media.TLog.debug("Gallery", "reLoadAction()/reload OK");
        } else {
            com.norbelia.android.player.media.TLog.warn("Gallery", gallery.getString(R.string.tp_err_sdcard_unavailable));
        }
        // Unlike the refresh path, this also runs when storage is missing, unless a message 1 is
        // already pending.
        if (gallery.handler != null && !gallery.handler.hasMessages(1)) gallery.handler.sendEmptyMessage(1);
        com.norbelia.android.player.media.TLog.verbose("Gallery", "reLoadAction()/end");
    }

    final Gallery gallery;
}
