package com.norbelia.android.player.app.media;

/**
 * Loads the video store from the media store in the background.
 */
final class SecondWorkerRunnable implements Runnable {

    SecondWorkerRunnable(MediaActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        com.norbelia.android.player.media.VideoStore.init(activity, com.norbelia.android.player.media.TLog.isAnyEnabled());
    }

    final MediaActivity activity;
}
