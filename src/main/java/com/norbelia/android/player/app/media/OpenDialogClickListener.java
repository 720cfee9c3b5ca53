/*
 * Dialog button handler that ignores the dialog and the button index and asks the owning activity
 * to kill the app.
 */
package com.norbelia.android.player.app.media;

import android.content.DialogInterface;

final class OpenDialogClickListener implements DialogInterface.OnClickListener {

    final MediaActivity activity;

    OpenDialogClickListener(final MediaActivity act) {
        this.activity = act;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int i) {
        this.activity.killApp();
    }
}
