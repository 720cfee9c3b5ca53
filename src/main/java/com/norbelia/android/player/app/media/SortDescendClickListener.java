package com.norbelia.android.player.app.media;

import android.content.DialogInterface;

/**
 * Sorts the results in descending order, saves the sort settings, then closes the dialog.
 */
final class SortDescendClickListener implements DialogInterface.OnClickListener {

    final MediaActivity activity;

    SortDescendClickListener(final MediaActivity act) {
        this.activity = act;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int i) {
        this.activity.setMatcherFlag(true);
        this.activity.resetMatcher();
        this.activity.sortResults();
        dialog.dismiss();
    }
}
