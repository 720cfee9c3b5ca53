package com.norbelia.android.player.app;

import android.content.DialogInterface;

import com.norbelia.android.player.service.DownloadServiceClient;

final class DownloadStartClickListener implements DialogInterface.OnClickListener {
	final ConsoleActivity activity;
	DownloadStartClickListener(ConsoleActivity activity) {
		this.activity = activity;
	}
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// All four values are arguments to addTask3.
		if (null == activity.videoView || null == activity.videoView.mUri 
				|| null == activity.tempFileName || null == activity.playMode) return;
		// An existing downloaded file is played instead of queuing another download.
		if (null != activity.downloadFile && activity.downloadFile.isFile()) {
			ConsoleActivity.playDownloadedFile(activity);
		} else {
			DownloadServiceClient.DownloadHelper.addTask3(
					activity, activity.videoView.mUri, activity.tempFileName, activity.playMode);
			ConsoleActivity.showDebugPrompt(activity, activity.getString(R.string.tp_dialog_download_streaming_start));
			// Status 3 ("waiting" in DownloadReceiver) and progress 0 are preset until the first
			// poll answer overwrites them.
			ConsoleActivity.savedVideoHeight = 3;
			ConsoleActivity.savedVideoWidth = 0;
		}
	}
}
