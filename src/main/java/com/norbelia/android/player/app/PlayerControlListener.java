/*
 * Forwards video view events. onPrepared cancels any pending message 1002 on the activity, posts
 * it again with a delay of 1000, and broadcasts a play notification. onReleased only cancels 1002
 * and broadcasts pause. Cancelling first keeps repeated prepares from stacking more than one 1002
 * from this path.
 */
package com.norbelia.android.player.app;

import com.norbelia.android.player.service.notify.PlayerBroadcaster;
import com.norbelia.android.player.ui.VideoEventListener;
import com.norbelia.android.player.media.TLog;

final class PlayerControlListener implements VideoEventListener {

    private static final String TAG = "<ConsoleActivity>";

    final ConsoleActivity activity;

    /**
     * constructor
     */
    private PlayerControlListener(ConsoleActivity activity) {
        this.activity = activity;
    }

    PlayerControlListener(ConsoleActivity activity, byte marker) {
        this(activity);
    }

    @Override
    public void onPrepared() {
        this.activity.removeMessages(1002);
        ConsoleActivity.postMessageDelayed(this.activity, 1002, 1000L);

        TLog.debug(TAG, "onPlayClick()");

        PlayerBroadcaster.notifyPlayerPlay(this.activity);
    }

    @Override
    public void onReleased() {
        this.activity.removeMessages(1002);

        TLog.debug(TAG, "onPauseClick()");

        PlayerBroadcaster.notifyPlayerPause(this.activity);
    }

}
