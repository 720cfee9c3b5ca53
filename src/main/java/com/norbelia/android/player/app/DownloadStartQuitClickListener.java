/*
 * Queues a download of the playing stream like the plain start handler, then leaves playback. It
 * marks the status as notify_quit and finishes the activity through notifyFinishOnDownload; an
 * already downloaded file shows the complete dialog instead.
 */
package com.norbelia.android.player.app;

import android.content.DialogInterface;

import com.norbelia.android.player.service.download.DownloadHelper;

final class DownloadStartQuitClickListener implements DialogInterface.OnClickListener {
	final ConsoleActivity activity;
	DownloadStartQuitClickListener(ConsoleActivity activity) {
		this.activity = activity;
	}
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// All four values are passed to addTask, so a null in any of them ends the click without
		// doing anything.
		if (null == activity.videoView || null == activity.videoView.mUri 
				|| null == activity.downloadFileName || null == activity.downloadMode) return;
		if (null != activity.downloadedFile && activity.downloadedFile.isFile()) {
			ConsoleActivity.showDownloadCompleteDialog(activity);
		} else {
			DownloadHelper.addTask(
					activity, activity.videoView.mUri, activity.downloadFileName, activity.downloadMode);
			ConsoleActivity.setStatus(PlaybackStatus.notify_quit);
			ConsoleActivity.showDebugPrompt(activity, activity.getString(R.string.tp_dialog_download_streaming_start));
			ConsoleActivity.notifyFinishOnDownload(activity);
		}
	}
}
