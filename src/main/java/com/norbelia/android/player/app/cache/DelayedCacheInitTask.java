/*
 * Lowers its thread to background priority, waits two seconds, then runs CacheService.initCache
 * with the stored context. An interrupt during the wait skips initialization entirely.
 */
package com.norbelia.android.player.app.cache;

import android.content.Context;
import android.os.Process;

final class DelayedCacheInitTask implements Runnable {
	private final Context context;

	DelayedCacheInitTask(Context context) {
		this.context = context;
	}

	public final void run() {
		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
		try {
			Thread.sleep(2000);
		} catch (InterruptedException e) {
			return;
		}
		CacheService.initCache(context);
	}
}
