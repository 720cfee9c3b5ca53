/*
 * Closes the dialog and then asks the owning OperationActivity to quit, whichever button was
 * pressed.
 */
package com.norbelia.android.player.app;

import android.content.DialogInterface;

final class DialogDismissListener implements DialogInterface.OnClickListener
{
    final OperationActivity activity;

    DialogDismissListener(OperationActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        dialog.dismiss();
        this.activity.requestQuit();
    }
}
