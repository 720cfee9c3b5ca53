/*
 * Key handler for a dialog that turns Back into a quit request on the owning OperationActivity and
 * consumes Search without acting on it, leaving every other key to the dialog's normal handling.
 */
package com.norbelia.android.player.app;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class DialogKeyListener implements DialogInterface.OnKeyListener
{
    final OperationActivity activity;

    DialogKeyListener(OperationActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
    {
        boolean returnToParent = true;

        switch (keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
                this.activity.requestQuit();
                break;

            case KeyEvent.KEYCODE_SEARCH:
                break;

            // Returning false lets the dialog process these keys itself; only Back and Search are
            // reported as consumed.
            default:
                returnToParent = false;
        }

        return returnToParent;
    }
}
