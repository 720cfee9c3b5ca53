package com.norbelia.android.player.app;

import android.content.DialogInterface;

import com.norbelia.android.player.service.DownloadServiceClient;

final class DownloadStartQuitClickListener implements DialogInterface.OnClickListener {
	final ConsoleActivity activity;
	DownloadStartQuitClickListener(ConsoleActivity activity) {
		this.activity = activity;
	}
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		if (null == activity.videoView || null == activity.videoView.mUri 
				|| null == activity.tempFileName || null == activity.playMode) return;
		// An existing downloaded file is played, and the activity stays open.
		if (null != activity.downloadFile && activity.downloadFile.isFile()) {
			ConsoleActivity.playDownloadedFile(activity);
		} else {
			DownloadServiceClient.DownloadHelper.addTask3(
					activity, activity.videoView.mUri, activity.tempFileName, activity.playMode);
			// Unlike the plain start listener, this one marks notify_quit and then finishes the
			// activity after queuing the task.
			ConsoleActivity.setStatus2(PlaybackStatus.notify_quit);
			ConsoleActivity.showDebugPrompt(activity, activity.getString(R.string.tp_dialog_download_streaming_start));
			ConsoleActivity.finishActivity(activity);
		}
	}
}
