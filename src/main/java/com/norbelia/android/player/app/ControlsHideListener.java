/*
 * For a local source only, cancels any pending message 1011 on the activity, posts it again with a
 * delay of 5000, and then calls ConsoleActivity.adjustScreenSize with the shared screenFlag;
 * clicks on a remote source do nothing.
 */
package com.norbelia.android.player.app;

import android.view.View;

final class ControlsHideListener implements View.OnClickListener {

    final ConsoleActivity activity;

    /**
     * constructor
     */
    private ControlsHideListener(ConsoleActivity activity) {
        this.activity = activity;
    }

    ControlsHideListener(ConsoleActivity activity, byte marker) {
        this(activity);
    }

    @Override
    public void onClick(View v) {
        if (!this.activity.isLocalSource()) {
            return ;
        }

        this.activity.removeMessages(1011);
        ConsoleActivity.postMessage(this.activity, 1011, 5000);

        ConsoleActivity.adjustScreenSize(this.activity, ConsoleActivity.screenFlag);
    }

}
