/*
 * Does the periodic bookkeeping of DownloadService on the service handler's thread. Each run
 * counts a tick, checks proxy and download tasks, tracks idleness, recomputes the shared byte
 * totals and broadcasts a summary. When no proxy or download task is live for more than five
 * minutes after lastEventTime, it runs a garbage collection and sends the service a "quit"
 * command. DownloadHandler turns that command into stopSelf. Any live task resets the idle clock.
 * Logging is thinned out by tickCounter modulo 60.
 */
package com.norbelia.android.player.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

final class SummaryReporter implements Runnable
{

	final SummaryTimerTask task;

	SummaryReporter(final SummaryTimerTask theTask) {
		this.task = theTask;
	}

	@Override
	public final void run() {
		++DownloadService.tickCounter;

		// -1 means unset; the first tick starts the idle clock so the service is not stopped at
		// once.
		if (-1 == this.task.service.lastEventTime) {
			this.task.service.lastEventTime = System.currentTimeMillis();
		}
		DownloadService.checkProxyTasks(this.task.service);
		
		DownloadService.checkDownloadTasks(this.task.service);

		int proxy = DownloadService.getActiveProxyCount();
		int download = DownloadService.getPendingTaskCount();
		if (proxy <= 0 && download <= 0) {
			// idle: stop the service after 5 minutes without live tasks
			if (Math.abs(System.currentTimeMillis() - this.task.service.lastEventTime) > 60 * 5 * 1000) {
				com.norbelia.android.player.app.DownloadService.runGarbageCollection();

				com.norbelia.android.player.media.TLog.warn("<DownloadService>", "No live task since 5 minutes ago, so try to stop service. ");
				DownloadService service = this.task.service;
				if (null != service) {
					Intent intent = new Intent(service, DownloadService.class);
					com.norbelia.android.player.media.TLog.verbose("<DownloadHelper>", "stopService()/" + "quit");
					intent.putExtra("DownloadService", "quit");
					com.norbelia.android.player.service.download.DownloadHelper.tryStartService(service, intent, true);
				}
			}
		} else {
			// reset timeout
			this.task.service.lastEventTime = System.currentTimeMillis();
			// Counts 0 and 59 modulo 60 fall on neighbouring ticks. While busy, the task counts
			// are logged twice per 60 ticks, the second time right after a garbage collection.
			if (0 == DownloadService.tickCounter % 60) {
				com.norbelia.android.player.media.TLog.debug("<DownloadService>", "live tasks: proxy/" + proxy + ", download/" + download);
			}
			if (59 == DownloadService.tickCounter % 60) {
				com.norbelia.android.player.app.DownloadService
						.runGarbageCollection();
				com.norbelia.android.player.media.TLog.debug(
						"<DownloadService>", "live tasks: proxy/" + proxy
								+ ", download/" + download);
			}
		}

		
		DownloadService.totalBytesRequired = com.norbelia.android.player.app.DownloadService
				.getRemainingDownloadBytes();
		DownloadService.totalBytesDownloaded = com.norbelia.android.player.app.DownloadService
				.getTotalRemainingTime();
		// totalLength is the sum of both values and is the figure broadcast below.
		DownloadService.totalLength = DownloadService.totalBytesRequired
				+ DownloadService.totalBytesDownloaded;
		if (0 == DownloadService.tickCounter % 60
				&& DownloadService.totalLength > 0) {
			com.norbelia.android.player.media.TLog
					.verbose(
							"<DownloadService>",
							"current required total space: "
									+ com.norbelia.android.player.media.FileInfo
											.formatSize(DownloadService.totalBytesRequired
													+ DownloadService.totalBytesDownloaded)
									+ ", downloading: "
									+ com.norbelia.android.player.media.FileInfo
											.formatSize(DownloadService.totalBytesRequired)
									+ ", proxying: "
									+ com.norbelia.android.player.media.FileInfo
											.formatSize(DownloadService.totalBytesDownloaded));
		}

		// broadcast the summary of required bytes
		Context context = this.task.service;
		long bytesRequired = DownloadService.totalLength;
		if (0 == DownloadService.tickCounter % 60) {
			com.norbelia.android.player.media.TLog.verbose("<DownloadHelper>",
					"reportSummary()...bytes required for downloading is "
							+ com.norbelia.android.player.media.FileInfo
									.formatSize(bytesRequired));
		}
		// Sent on every tick, even with a zero total, under the action
		// DownloadService.report_summary with the long extra bytes_required_for_downloading.
		Intent intent = new Intent();
		intent.setAction("DownloadService.report_summary");
		Bundle bundle = new Bundle();
		bundle.putLong("bytes_required_for_downloading", bytesRequired);
		intent.putExtras(bundle);
		if (null != context) {
			context.sendBroadcast(intent);
		}
	}

}
