/*
 * A one-shot timer task that posts LOAD_FINISH to the activity's handler, so the load check runs
 * on the handler's looper thread instead of the timer thread.
 */
package com.norbelia.android.player.app.main;

import java.util.TimerTask;

final class DelayedLoadTask extends TimerTask {
    final MainActivity activity;

    DelayedLoadTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.handler
                .sendMessage(activity.handler.obtainMessage(MainMessageHandler.LOAD_FINISH,
                        null));
    }
}
