package com.norbelia.android.player.app.cache;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Runs one task, then frees the slot only if it still holds this thread, so a newer thread that
 * took the slot is not cleared.
 */
final class CacheCleanupThread extends Thread {
	private final AtomicReference threadRef;
	private final Runnable task;

	CacheCleanupThread(AtomicReference threadRef, Runnable task) {
		this.threadRef = threadRef;
		this.task = task;
	}

	public final void run() {
		try {
			task.run();
		} finally {
			// release the slot held by this thread once the task is done
			threadRef.compareAndSet(this, null);
		}
	}
}
