/*
 * Button handler for a download whose file is absent: index 0 sends "reset" for the activity's
 * downloadUrl and index 1 sends "clear", after which the dialog is dismissed and quit is
 * requested. An existing file diverts to fileExistDialog instead.
 */
package com.norbelia.android.player.app;

import android.content.DialogInterface;

import com.norbelia.android.player.service.download.DownloadHelper;

final class ResetClearDialogListener implements DialogInterface.OnClickListener
{
    final OperationActivity activity;

    ResetClearDialogListener(OperationActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        if (this.activity.fileOfDownload == null || (this.activity.fileOfDownload.isFile() == false))
        {
            switch (which)
            {
                case 0:
                    // Reset is sent only when checkFreeSpace() returns true; otherwise nothing is
                    // sent, yet the dialog still closes and quit is still requested.
                    if (this.activity.checkFreeSpace())
                    {
                        DownloadHelper.notifyTask(this.activity, "reset", this.activity.downloadUrl);
                    }
                    break;

                case 1:
                    DownloadHelper.notifyTask(this.activity, "clear", this.activity.downloadUrl);
                    break;
            }

            dialog.dismiss();
            this.activity.requestQuit();
        }
        else
        {
            this.activity.fileExistDialog();
        }
    }
}
