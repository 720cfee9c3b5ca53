/*
 * Dialog callback that plays ConsoleActivity's downloaded file through PlayerLauncher if it exists
 * as a regular file; otherwise it shows a toast.
 */
package com.norbelia.android.player.app;

import android.content.DialogInterface;
import android.widget.Toast;

// Called back to play the local file
final class OpenFileListener implements DialogInterface.OnClickListener {

	final ConsoleActivity activity;
	
	//Construct from an existed ConsoleActivity instance
	OpenFileListener(ConsoleActivity activity){
		this.activity = activity;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		if((this.activity.downloadedFile != null) && this.activity.downloadedFile.isFile()){
			PlayerLauncher.playFile(this.activity, this.activity.downloadedFile);
		}else{
			// A null file still yields a message, with an empty name filled into the format.
			String tempMsg = this.activity.getString(R.string.tp_status_file_not_exits, (this.activity.downloadedFile != null) ? this.activity.downloadedFile.getName() : "");
			Toast.makeText(this.activity.getApplicationContext(), tempMsg, Toast.LENGTH_SHORT).show();
		}
	}

}
