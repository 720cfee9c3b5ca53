/*
 * Same flow as PauseCancelDialogListener: while the download file is absent, index 0 sends "pause"
 * and index 1 sends "cancel" for the activity's downloadUrl, and then the dialog is dismissed and
 * quit is requested.
 */
package com.norbelia.android.player.app;

import android.content.DialogInterface;

import com.norbelia.android.player.service.download.DownloadHelper;

final class PauseCancelListener implements DialogInterface.OnClickListener
{
    final OperationActivity activity;

    PauseCancelListener(OperationActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        // A file that already exists diverts to fileExistDialog, which skips the notice, the
        // dismiss and the quit request.
        if (this.activity.fileOfDownload == null || (this.activity.fileOfDownload.isFile() == false))
        {
            switch (which)
            {
                case 0:
                    DownloadHelper.notifyTask(this.activity, "pause", this.activity.downloadUrl);
                    break;

                case 1:
                    DownloadHelper.notifyTask(this.activity, "cancel", this.activity.downloadUrl);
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
