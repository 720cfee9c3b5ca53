package com.norbelia.android.player.app.media;

/**
 * Loads the play history and the index in the background. Their results arrive as messages.
 */
final class FirstWorkerRunnable implements Runnable {

    FirstWorkerRunnable(MediaActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        com.norbelia.android.player.index.HistoryManager.getInstance().deserialize();
        com.norbelia.android.player.index.CacheIndex.deserialize();
    }

    final MediaActivity activity;
}
