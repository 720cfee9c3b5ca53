/*
 * Listens for download-service broadcasts during network playback. Summary reports increment
 * resumeDuration, store the remaining byte count in resumePosition, and schedule message 1003
 * once. Poll answers that match the playing URI copy status, progress and byte counts into
 * ConsoleActivity's static fields and log progress in 5% steps.
 */
package com.norbelia.android.player.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.norbelia.android.player.cache.AppConfig;
import com.norbelia.android.player.media.FileInfo;
import com.norbelia.android.player.media.TLog;
import com.norbelia.android.player.media.UrlUtil;

final class DownloadReceiver extends BroadcastReceiver {

	final ConsoleActivity activity;
	
	DownloadReceiver(ConsoleActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onReceive(Context context, Intent intent) {
		if (null == intent || !AppConfig.isFromNet) return;
		String action = intent.getAction();
		Bundle bundle = intent.getExtras();
		if (null == action || null == bundle) return;
		if (action.equals("DownloadService.report_summary")) { //缓冲统计
			// The check runs before the increment, so only the report that finds resumeDuration at
			// 1 posts message 1003 after 100 ms; removeMessages first leaves at most one pending.
			if (1 == ConsoleActivity.resumeDuration && AppConfig.isFromNet) {
				TLog.verbose("<ConsoleActivity>", "DownloadService.report_summary launch F_NotifyPolling");
				activity.removeMessages(1003);
				ConsoleActivity.postMessageDelayed(activity, 1003, 100L); 
			}
			ConsoleActivity.resumeDuration ++;
			ConsoleActivity.resumePosition = bundle.getLong("bytes_required_for_downloading");
			// Logs on every 60th report, and only while bytes are still required.
			if (ConsoleActivity.resumeDuration % 60 == 0 && ConsoleActivity.resumePosition > 0) {
				TLog.verbose("<ConsoleActivity>", "onReceive()/" + action 
					+ "/total_required is " + FileInfo.formatSize(ConsoleActivity.resumePosition));
			}
		} else if (action.equals("DownloadService.answer_poll")) { //轮询响应
			if (null == activity.videoView || null == activity.videoView.mUri) return;
			String downloadUrl = bundle.getString("download_url");
			if (null == downloadUrl) return;
			// Both URLs are cleaned with the site type and compared by hash, so answers about
			// other downloads are dropped.
			int downloadHash = UrlUtil.cleanUrl(downloadUrl, 
					AppConfig.siteType).hashCode();
			int playingHash = UrlUtil.cleanUrl(activity.videoView.mUri, 
					AppConfig.siteType).hashCode();
			if (downloadHash != playingHash) {
				return;
			}
			int id = bundle.getInt("id");
			bundle.getString("file_path");
			// Status goes to savedVideoHeight and percent to savedVideoWidth; bytes occupied and
			// bytes still required go to savedTimestamp and savedElapsed, and the log shows their
			// sum as the total.
			ConsoleActivity.savedVideoHeight = bundle.getInt("download_status");
			ConsoleActivity.savedVideoWidth = bundle.getInt("download_progress");
			ConsoleActivity.savedTimestamp = bundle.getLong("bytes_occupied");
			ConsoleActivity.savedElapsed = bundle.getLong("bytes_required");
            String statusString = "unknown";
            // Codes outside 1–5 keep the label "unknown".
            switch (ConsoleActivity.savedVideoHeight) {
                case 3: statusString = "waiting"; break;
                case 1: statusString = "proccessing"; break;
                case 2: statusString = "success"; break;
                case 4: statusString = "pause"; break;
                case 5: statusString = "fail"; break;
            }
			//按照5%的维度记录进度
            if (-1 == ConsoleActivity.savedIndex || 
            		ConsoleActivity.savedVideoWidth > ConsoleActivity.savedIndex + 5 
            		|| 100 == ConsoleActivity.savedVideoWidth) {
            	// savedIndex holds the last logged percent and -1 means nothing has been logged
            	// yet. With savedIndex at 10, a report of 15 is skipped, 16 is logged, and 100 is
            	// always logged.
            	ConsoleActivity.savedIndex = ConsoleActivity.savedVideoWidth;
                TLog.verbose("<ConsoleActivity>", "onReceive()/" + action + ", "
                    + Integer.toHexString(id) + ", " + statusString + ", "
                    + ConsoleActivity.savedVideoWidth + "%, "
                    + FileInfo.formatLength(ConsoleActivity.savedTimestamp) + "/"
                    + FileInfo.formatLength(ConsoleActivity.savedTimestamp + ConsoleActivity.savedElapsed));
            }
		}
	}
}
