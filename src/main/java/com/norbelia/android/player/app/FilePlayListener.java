/*
 * When the activity's fileOfDownload exists as a regular file, opens the activity's
 * fileDeleteDialog; otherwise toasts a file-not-found message with the file's name, or an empty
 * name when it is null.
 */
package com.norbelia.android.player.app;

import android.content.DialogInterface;
import android.widget.Toast;

final class FilePlayListener implements DialogInterface.OnClickListener
{
    final OperationActivity activity;

    FilePlayListener(OperationActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        // The button index is ignored, and neither branch dismisses the dialog or requests quit.
        if (this.activity.fileOfDownload != null && this.activity.fileOfDownload.isFile())
        {
            this.activity.fileDeleteDialog();
        }
        else
        {
            String errmsg = this.activity.getString(R.string.tp_status_file_not_exits,
                    (this.activity.fileOfDownload != null) ? this.activity.fileOfDownload.getName() : "");
            Toast.makeText(this.activity.getApplicationContext(), errmsg, Toast.LENGTH_SHORT).show();
        }
    }
}
