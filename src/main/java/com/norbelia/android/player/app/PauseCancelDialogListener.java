/*
 * Button handler that sends a "pause" notice (index 0) or a "cancel" notice (index 1) for the
 * activity's downloadUrl, then dismisses the dialog and requests quit. If the file already exists
 * as a regular file, it opens the activity's fileExistDialog instead, without dismissing this
 * dialog.
 */
package com.norbelia.android.player.app;

import android.content.DialogInterface;

import com.norbelia.android.player.service.download.DownloadHelper;

final class PauseCancelDialogListener implements DialogInterface.OnClickListener
{
    final OperationActivity activity;

    PauseCancelDialogListener(OperationActivity activity)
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
                    DownloadHelper.notifyTask(this.activity, "pause", this.activity.downloadUrl);
                    break;

                case 1:
                    DownloadHelper.notifyTask(this.activity, "cancel", this.activity.downloadUrl);
                    break;
            }

            // Other indexes send no notice but still dismiss and request quit.
            dialog.dismiss();
            this.activity.requestQuit();
        }
        else
        {
            this.activity.fileExistDialog();
        }
    }
}
