/*
 * Dialog button handler that plays the activity's downloaded file when it exists as a regular
 * file. Otherwise it toasts and logs why: the storage-unavailable message when external storage is
 * not mounted, else a file-missing message. In every case it then dismisses the dialog and asks
 * the activity to quit.
 */
package com.norbelia.android.player.app;

import android.content.DialogInterface;
import android.widget.Toast;

import com.norbelia.android.player.media.DeviceCompat;
import com.norbelia.android.player.media.TLog;

final class FileOpenListener implements DialogInterface.OnClickListener {

	final OperationActivity activity;

	FileOpenListener(final OperationActivity theActivity) {
		this.activity = theActivity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		if (this.activity.fileOfDownload != null
				&& this.activity.fileOfDownload.isFile()) {
			PlayerLauncher.playFile(this.activity, this.activity.fileOfDownload);
		} else {
			String status;
			if (false == DeviceCompat.isExternalMounted()) {
				status = this.activity.getString(R.string.tp_err_sdcard_unavailable);
			} else {
				// An empty name is shown when fileOfDownload is null.
				status = this.activity.getString(
						R.string.tp_status_file_not_exits,
						this.activity.fileOfDownload != null ? this.activity.fileOfDownload.getName() : "");
			}
			Toast.makeText(this.activity.getApplicationContext(), status,
					Toast.LENGTH_SHORT).show();
			TLog.warn("<OperationActivity>", status);
		}
		dialog.dismiss();
		this.activity.requestQuit();
	}

}
