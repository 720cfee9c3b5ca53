/*
 * Dispatches gallery messages by their what code. Code 0 checks storage, 1 calls handleIntent and
 * may restart indexing, 2 scans storage, and 110 refreshes the list when the folder sets disagree.
 * A fixed set of other codes is dropped without action, and every remaining code goes to
 * MediaMessageHandler.
 */
package com.norbelia.android.player.app.media;

import android.os.Message;

public final class GalleryHandler extends MediaMessageHandler {

    public GalleryHandler(Gallery gallery) {
        super(gallery);
        this.gallery = gallery;
    }

    @Override
    public final void handleMessage(Message message) {
        switch (message.what) {
            case 0:
                com.norbelia.android.player.media.TLog.debug("Gallery", "CHECK_STORAGE...");
                Gallery.checkStorage(gallery);
                return;

            // Code 1 is what GalleryRefreshRunnable and GalleryReloadRunnable queue once loading
            // is done.
            case 1:
                com.norbelia.android.player.media.TLog.debug("Gallery", "HANDLE_INTENT...");
                gallery.handleIntent();
                // Staleness is checked only after VideoStore reports it is initialized. A status
                // of 1 after checkObsolete starts indexing with startIndexing(false).
                if (com.norbelia.android.player.media.VideoStore.isInitialized()) {
                    com.norbelia.android.player.media.TLog.debug("Gallery", "HANDLE_INTENT/checkObsolete");
                    com.norbelia.android.player.index.CacheIndex.checkObsolete();
                    if (com.norbelia.android.player.index.CacheIndex.getStatus() == 1) {
                        com.norbelia.android.player.media.TLog.warn("Gallery", "HANDLE_INTENT()/Index is  OBSOLETE");
                        com.norbelia.android.player.index.CacheIndex.startIndexing(false);
                    }
                }
                return;

            case 2:
                gallery.scanStorage();
                return;

            // These codes are consumed here and never reach the base handler.
            case 100:
            case 101:
            case 111:
            case 112:
            case 121:
            case 122:
            case 123:
            case 124:
            case 131:
            case 132:
            case 133:
            case 141:
            case 142:
            case 144:
            case 151:
            case 201:
            case 202:
            case 302:
            case 601:
            case 602:
            case 603:
            case 604:
                return;

            case 110:
                com.norbelia.android.player.media.TLog.debug("Gallery", "MESSAGE_RELOAD_SUCCESS...");
                // A null VideoStore folder set skips the comparison, so no refresh happens in that
                // case. The list is refreshed only when the two folder sets differ.
                if (com.norbelia.android.player.media.VideoStore.getFolderSet() != null
                        && !com.norbelia.android.player.media.VideoStore.getFolderSet().sameFolders(com.norbelia.android.player.index.CacheIndex.getFolderSet())) {
                    com.norbelia.android.player.media.TLog.debug("Gallery",
                            "MESSAGE_RELOAD_SUCCESS()/Index folderSet=" + com.norbelia.android.player.index.CacheIndex.getFolderSet());
                    com.norbelia.android.player.media.TLog.debug("Gallery",
                            "MESSAGE_RELOAD_SUCCESS()/VideoStore folderSet=" + com.norbelia.android.player.media.VideoStore.getFolderSet());
                    com.norbelia.android.player.media.TLog.debug("Gallery",
                            "MESSAGE_RELOAD_SUCCESS / Forderset in VideStore different from Index, so refresh...");
                    gallery.refreshList();
                }
                return;

            // Listed codes and the default take the same path, to
            // MediaMessageHandler.handleMessage.
            case 301:
            case 303:
            case 304:
            case 305:
            case 306:
            case 307:
            case 308:
            case 310:
            case 311:
            case 315:
            case 316:
            case 510:
            case 511:
            case 512:
                super.handleMessage(message);
                return;

            default:
                super.handleMessage(message);
                return;
        }
    }

    final Gallery gallery;
}
