/*
 * Dialog button handler for the playing URI. It either reports a download that has already
 * finished, or asks the download helper to pause the task for that URI and shows a prompt.
 */
package com.norbelia.android.player.app;

import android.content.DialogInterface;

import com.norbelia.android.player.service.download.DownloadHelper;

final class DownloadPauseClickListener implements DialogInterface.OnClickListener {
	final ConsoleActivity activity;
	DownloadPauseClickListener(ConsoleActivity activity) {
		this.activity = activity;
	}
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		if (null == activity.videoView || null == activity.videoView.mUri) return;
		// An existing file at downloadedFile counts as finished, so no pause request is sent.
		if (null != activity.downloadedFile && activity.downloadedFile.isFile()) {
			ConsoleActivity.showDownloadCompleteDialog(activity);
		} else {
			DownloadHelper.notifyTask(activity, 
					"pause", activity.videoView.mUri);
			ConsoleActivity.showDebugPrompt(activity, activity.getString(R.string.tp_dialog_download_streaming_pause));
		}
	}
}
