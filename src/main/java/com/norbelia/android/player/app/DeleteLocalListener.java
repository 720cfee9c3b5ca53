/*
 * Dialog callback that deletes the downloaded copy of the stream now playing in ConsoleActivity.
 * It does nothing unless the activity's video view has a URI. After a successful delete it resets
 * playback state, clears the download status and tells the download service to clear that URI's
 * tasks. A failed or missing file only shows a toast.
 */
package com.norbelia.android.player.app;

import android.content.DialogInterface;
import android.widget.Toast;

import com.norbelia.android.player.service.download.DownloadHelper;

//Delete local callback of streaming alert dialog
final class DeleteLocalListener implements DialogInterface.OnClickListener {

	final ConsoleActivity activity;
	
	//Construct from an existed ConsoleActivity instance
	DeleteLocalListener(ConsoleActivity activity){
		this.activity = activity;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		if((this.activity.videoView == null) || (this.activity.videoView.mUri == null)){
			return;
		}
		// The prompt appears before the delete is tried, so it shows even when deletion fails.
		ConsoleActivity.prompt(this.activity, this.activity.getString(R.string.tp_dialog_download_streaming_delete_local));
		if((this.activity.downloadedFile != null) && this.activity.downloadedFile.isFile()){
			//delete file
			if(this.activity.downloadedFile.delete()){
				Toast.makeText(this.activity.getApplicationContext(), R.string.tp_dialog_delete_success, Toast.LENGTH_SHORT).show();
				
				/* reset_ui_status */
				ConsoleActivity.resetPlaybackState();
			 	// Status -1 with 0 marks no download, matching the deleted file. The clear notice
			 	// follows so the service drops the URI's tasks.
			 	this.activity.setDownloadStatus(-1, 0);   	
		    	
		    	/* clear_tasks */
		    	DownloadHelper.notifyTask(this.activity, "clear", this.activity.videoView.mUri);
			}else{
				Toast.makeText(this.activity.getApplicationContext(), R.string.tp_dialog_delete_failed, Toast.LENGTH_SHORT).show();
			}
		}else{
			String tempMsg = this.activity.getString(R.string.tp_status_file_not_exits, (this.activity.downloadedFile == null) ? "" : this.activity.downloadedFile.getName());
			Toast.makeText(this.activity.getApplicationContext(), tempMsg, Toast.LENGTH_SHORT).show();
		}	
	}
}
