/*
 * Dialog button handler that only records, through Prefs, that the first launch is over; it
 * neither touches the activity it holds nor dismisses the dialog.
 */
package com.norbelia.android.player.app.media;

import android.content.DialogInterface;

import com.norbelia.android.player.index.Prefs;

final class ReleaseDialogClickListener implements DialogInterface.OnClickListener {

    final MediaActivity activity;

    ReleaseDialogClickListener(final MediaActivity act) {
        this.activity = act;
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int i) {
        Prefs.disableFirstLaunch();
    }
}
