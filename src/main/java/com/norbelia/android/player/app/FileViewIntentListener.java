/*
 * Opens the activity's downloaded file through DownloadHelper.installApk with ACTION_VIEW, or
 * toasts a file-not-found message if the file is gone. In both cases it then dismisses the dialog
 * and requests quit; the button index is ignored.
 */
package com.norbelia.android.player.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.norbelia.android.player.service.download.DownloadHelper;

final class FileViewIntentListener implements DialogInterface.OnClickListener
{
    final OperationActivity activity;

    FileViewIntentListener(OperationActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        if (this.activity.fileOfDownload != null && this.activity.fileOfDownload.isFile())
        {
            Uri installUri = Uri.parse(this.activity.fileOfDownload.getAbsolutePath());
            DownloadHelper.installApk(this.activity.getApplicationContext(), Intent.ACTION_VIEW, installUri);
        }
        else
        {
            String errmsg = this.activity.getString(R.string.tp_status_file_not_exits,
                    (this.activity.fileOfDownload != null) ? this.activity.fileOfDownload.getName() : "");
            Toast.makeText(this.activity.getApplicationContext(), errmsg, Toast.LENGTH_SHORT).show();
        }

        dialog.dismiss();
        this.activity.requestQuit();
    }
}
