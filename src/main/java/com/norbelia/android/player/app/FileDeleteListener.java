/*
 * Confirmation handler that deletes the activity's downloaded file and toasts the outcome.
 * Afterwards it always dismisses the dialog and requests quit, whichever button was pressed.
 */
package com.norbelia.android.player.app;

import android.content.DialogInterface;
import android.widget.Toast;

import com.norbelia.android.player.service.download.DownloadHelper;
import com.norbelia.android.player.media.TLog;

final class FileDeleteListener implements DialogInterface.OnClickListener
{
    final OperationActivity activity;

    FileDeleteListener(OperationActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        if (this.activity.fileOfDownload != null && this.activity.fileOfDownload.isFile())
        {
            // The "clear" notice for the download URL is sent only after a successful delete, so
            // the download is notified only once the file is gone; a failed delete just shows a
            // toast.
            if (this.activity.fileOfDownload.delete())
            {
                Toast.makeText(this.activity.getApplicationContext(), R.string.tp_dialog_delete_success,
                        Toast.LENGTH_SHORT).show();

                // 删除成功后重置状态
                DownloadHelper.notifyTask(this.activity, "clear", this.activity.downloadUrl);
            }
            else
            {
                // 提示删除失败
                Toast.makeText(this.activity.getApplicationContext(), R.string.tp_dialog_delete_failed,
                        Toast.LENGTH_SHORT).show();
            }
        }
        else
        {
            // A null or non-file path is only logged, with no toast.
            TLog.debug("<OperationActivity>", "fileDeleteDialog() failed: file not found.");
        }

        dialog.dismiss();
        this.activity.requestQuit();
    }
}
