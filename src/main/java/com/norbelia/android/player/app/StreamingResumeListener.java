/*
 * Dialog callback that asks the download service to resume the task for the current video URI. It
 * is skipped without a URI.
 */
package com.norbelia.android.player.app;

import android.content.DialogInterface;

import com.norbelia.android.player.service.download.DownloadHelper;

//Resume callback of streaming alert dialog
final class StreamingResumeListener implements DialogInterface.OnClickListener {

	final ConsoleActivity activity;
	
	//Construct from an existed ConsoleActivity instance
	StreamingResumeListener(ConsoleActivity activity){
		this.activity = activity;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		if((this.activity.videoView == null) || (this.activity.videoView.mUri == null)){
			return;
		}
		// A file that already exists means the download finished, so the completion dialog is
		// shown instead of resuming.
		if((this.activity.downloadedFile != null) && this.activity.downloadedFile.isFile()){
			ConsoleActivity.showDownloadCompleteDialog(this.activity);
		}else{
			/* resume_task */
			DownloadHelper.notifyTask(this.activity, "resume", this.activity.videoView.mUri);
			
			ConsoleActivity.prompt(this.activity, this.activity.getString(R.string.tp_dialog_download_streaming_resume));
		}
	}
}
