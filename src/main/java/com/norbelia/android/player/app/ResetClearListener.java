/*
 * While the activity's download file is missing, index 0 requests a "reset" and index 1 a "clear"
 * for downloadUrl, and the dialog is then dismissed and quit requested. When the file exists as a
 * regular file, fileExistDialog is shown instead.
 */
package com.norbelia.android.player.app;

import android.content.DialogInterface;

import com.norbelia.android.player.service.download.DownloadHelper;

final class ResetClearListener implements DialogInterface.OnClickListener
{
    final OperationActivity activity;

    ResetClearListener(OperationActivity activity)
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
                    // checkFreeSpace() gates only the reset notice; a false result skips it but
                    // still falls through to dismiss and quit.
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
