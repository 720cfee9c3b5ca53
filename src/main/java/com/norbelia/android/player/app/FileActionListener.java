/*
 * Click handler for a four-entry action list on a downloaded file: play it, show its info, send a
 * "clear" notice for the download URL, or open the delete confirmation. It first checks that the
 * activity's fileOfDownload still exists as a regular file. If it does not, it toasts and logs the
 * reason and requests quit without acting on the choice. Entries 0 and 2 request quit, while
 * entries 1 and 3 hand over to another dialog of the activity.
 */
package com.norbelia.android.player.app;

import android.content.DialogInterface;
import android.widget.Toast;

import com.norbelia.android.player.service.download.DownloadHelper;
import com.norbelia.android.player.media.DeviceCompat;
import com.norbelia.android.player.media.TLog;

final class FileActionListener implements DialogInterface.OnClickListener
{
    final OperationActivity activity;

    FileActionListener(OperationActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        if (this.activity.fileOfDownload == null || (this.activity.fileOfDownload.isFile() == false))
        {
            // 文件不可用，提示后退出
            String errmsg;
            // An unmounted external storage is reported instead of the missing file; a null file
            // gets an empty name in the message.
            if (DeviceCompat.isExternalMounted() == false)
            {
                errmsg = this.activity.getString(R.string.tp_err_sdcard_unavailable);
            }
            else
            {
                errmsg = this.activity.getString(R.string.tp_status_file_not_exits,
                        (this.activity.fileOfDownload != null) ? this.activity.fileOfDownload.getName() : "");
            }

            Toast.makeText(this.activity.getApplicationContext(), errmsg, Toast.LENGTH_SHORT).show();
            TLog.warn("<OperationActivity>", errmsg);

            this.activity.requestQuit();
            return;
        }

        switch (which)
        {
            case 0:
                // call player
                PlayerLauncher.playFile(this.activity, this.activity.fileOfDownload);
                // Only this entry dismisses the dialog before requesting quit; positions outside 0
                // to 3 do nothing.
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
