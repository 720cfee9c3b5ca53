package com.norbelia.android.player.service.network;

import com.norbelia.android.player.cache.AppConfig;

import java.util.TimerTask;

/**
 * Runs on the Timer thread once a second. When the network is down it stops its own timer, and for
 * an unpaused download (type 1112) it sends message 5 once. Otherwise it reports positions offset
 * by rangeStart, so a resumed download counts from the start of the file.
 */
final class ProgressTimerTask extends TimerTask {
	final ConnectionTask task;
	
	ProgressTimerTask(ConnectionTask task) {
		this.task = task;
	}

	@Override
	public final void run() {
		// A tick already under way when stopTimer runs reports nothing, so it cannot follow the
		// final report of a finished download and mark it running again.
		synchronized (task) {
			if (task.timerTask != this) {
				return;
			}
			if (!AppConfig.networkAvailable) {
				task.stopTimer();
				if (task.type == 1112 && !task.paused) {
					task.listener.onReceiveMessage(5);
				}
			} else {
				task.listener.onProgressChanged(task.downloadedBytes + task.rangeStart, task.contentLength + task.rangeStart, false, false);
			}
		}

	}
}
