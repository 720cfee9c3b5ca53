/*
 * Dialog callback that stops the streaming download for the URI in ConsoleActivity's video view.
 * It does nothing without a URI.
 */
package com.norbelia.android.player.app;

import android.content.DialogInterface;

import com.norbelia.android.player.service.download.DownloadHelper;

//Cancel callback of streaming alert dialog
final class StreamingCancelListener implements DialogInterface.OnClickListener {

	final ConsoleActivity activity;
	
	//Construct from an existed ConsoleActivity instance
	StreamingCancelListener(ConsoleActivity activity){
		this.activity = activity;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		if((this.activity.videoView == null) || (this.activity.videoView.mUri == null)){
	       return;
	    }
		// If the download already finished, the completion dialog is shown instead of cancelling.
		// Otherwise the UI is reset first, then "cancel" and "clear" are sent in that order.
		if((this.activity.downloadedFile != null) && this.activity.downloadedFile.isFile()){
			ConsoleActivity.showDownloadCompleteDialog(this.activity);
		}else{
			/* reset_ui_status */
			ConsoleActivity.resetPlaybackState();
		 	this.activity.setDownloadStatus(-1, 0);
	    	
		 	ConsoleActivity.prompt(this.activity, this.activity.getString(R.string.tp_dialog_download_streaming_cancel));
	    	
	    	/* cancel_task */  	
	    	DownloadHelper.notifyTask(this.activity, "cancel", this.activity.videoView.mUri);
	    	
	    	/* clear_tasks */
	    	DownloadHelper.notifyTask(this.activity, "clear", this.activity.videoView.mUri);
		}
	}

}
