/*
 * Click handler for a four-entry list on a downloaded file that follows FileActionListener's
 * layout, except that entry 0 opens the file with ACTION_VIEW via DownloadHelper.installApk
 * instead of the player. A missing or null file is reported by toast and ends in a quit request
 * before the choice is read.
 */
package com.norbelia.android.player.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.norbelia.android.player.service.download.DownloadHelper;

final class FileViewListener implements DialogInterface.OnClickListener
{
    final OperationActivity activity;

    FileViewListener(OperationActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        // No external-storage check is made here, and the failure is toasted but not logged.
        if (this.activity.fileOfDownload == null || (this.activity.fileOfDownload.isFile() == false))
        {
            // 文件已不存在，提示后退出
            String errmsg = this
                    .activity.getString(R.string.tp_status_file_not_exits,
                            (this.activity.fileOfDownload != null) ? this.activity.fileOfDownload.getName() : "");
            Toast.makeText(this.activity.getApplicationContext(), errmsg, Toast.LENGTH_SHORT).show();
            this.activity.requestQuit();
            return;
        }

        switch (which)
        {
            case 0:
                // open the file with ACTION_VIEW
                Uri installUri = Uri.parse(this.activity.fileOfDownload.getAbsolutePath());
                DownloadHelper.installApk(this.activity.getApplicationContext(), Intent.ACTION_VIEW, installUri);
                // Entries 1 and 3 pass control to another dialog of the activity; entry 2 requests
                // quit without dismissing; other positions do nothing.
                dialog.dismiss();
                this.activity.requestQuit();
                break;

            case 1:
                // show file info
                this.activity.fileInfoDialog();
                break;

            case 2:
                // notify to remove file
                DownloadHelper.notifyTask(this.activity, "clear", this.activity.downloadUrl);
                this.activity.requestQuit();
                break;

            case 3:
                this.activity.fileDeleteDialog();
                break;
        }
    }
}
