/*
 * Dialog button handler that turns the activity's matcher off, resets it, re-sorts the results and
 * then dismisses the dialog, in that order.
 */
package com.norbelia.android.player.app.media;

import android.content.DialogInterface;

final class CancelDialogClickListener implements DialogInterface.OnClickListener {

    final MediaActivity activity;

    CancelDialogClickListener(final MediaActivity act) {
        this.activity = act;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int i) {
        this.activity.setMatcherFlag(false);
        this.activity.resetMatcher();
        this.activity.sortResults();
        dialog.dismiss();
    }
}
