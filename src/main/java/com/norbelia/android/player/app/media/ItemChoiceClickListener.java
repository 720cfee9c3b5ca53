/*
 * Single-choice dialog handler that passes the clicked item's index straight to the activity as
 * its matcher mode; it does not dismiss the dialog itself.
 */
package com.norbelia.android.player.app.media;

import android.content.DialogInterface;

final class ItemChoiceClickListener implements DialogInterface.OnClickListener {

    final MediaActivity activity;

    ItemChoiceClickListener(final MediaActivity act) {
        this.activity = act;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        this.activity.setMatcherMode(which);
    }
}
