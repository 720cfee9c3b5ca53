/*
 * Button handler that sends a "resume" notice (index 0) or a "cancel" notice (index 1) for the
 * activity's downloadUrl while the file is absent, then dismisses the dialog and requests quit.
 */
package com.norbelia.android.player.app;

import android.content.DialogInterface;

import com.norbelia.android.player.service.download.DownloadHelper;

final class ResumeCancelListener implements DialogInterface.OnClickListener
{
    final OperationActivity activity;

    ResumeCancelListener(OperationActivity activity)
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
                    DownloadHelper.notifyTask(this.activity, "resume", this.activity.downloadUrl);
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
            // An existing regular file diverts to fileExistDialog, which skips the notice, the
            // dismiss and the quit request.
            this.activity.fileExistDialog();
        }
    }
}
