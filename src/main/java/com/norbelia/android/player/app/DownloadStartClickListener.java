/*
 * Dialog button handler that starts downloading the playing stream with the chosen file name and
 * mode. If the target file already exists, it shows the download-complete dialog instead.
 */
package com.norbelia.android.player.app;

import android.content.DialogInterface;

import com.norbelia.android.player.service.download.DownloadHelper;

final class DownloadStartClickListener implements DialogInterface.OnClickListener {
	final ConsoleActivity activity;
	DownloadStartClickListener(ConsoleActivity activity) {
		this.activity = activity;
	}
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// All four values are arguments to addTask.
		if (null == activity.videoView || null == activity.videoView.mUri 
				|| null == activity.downloadFileName || null == activity.downloadMode) return;
		if (null != activity.downloadedFile && activity.downloadedFile.isFile()) {
			ConsoleActivity.showDownloadCompleteDialog(activity);
		} else {
			DownloadHelper.addTask(
					activity, activity.videoView.mUri, activity.downloadFileName, activity.downloadMode);
			ConsoleActivity.showDebugPrompt(activity, activity.getString(R.string.tp_dialog_download_streaming_start));
			// After queuing, status is set to 3 and progress to 0, which DownloadReceiver's codes
			// read as waiting at 0%, until the first poll answer overwrites them.
			ConsoleActivity.savedVideoHeight = 3;
			ConsoleActivity.savedVideoWidth = 0;
		}
	}
}
