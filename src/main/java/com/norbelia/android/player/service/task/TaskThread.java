/*
 * Worker loop for TaskPool: takes tasks one at a time and runs their jobs on this thread, leaving
 * when the pool is over its thread limit, when interrupted, or when takeTask returns null after
 * its idle wait, and then deregisters itself from the pool.
 */
package com.norbelia.android.player.service.task;

import com.norbelia.android.player.media.TLog;

public final class TaskThread extends Thread {
	private TaskPool pool = null;
	private boolean cancelled = false;

	protected TaskThread(TaskPool pool) {
		this.pool = pool;
	}

	private synchronized boolean isCancelled() {
		return this.cancelled;
	}

	@Override
	public final void run() {
		PooledTask task = null;

		// The idle mark is dropped while a job runs and restored after it, then dropped again on
		// exit, so submit sees this worker as idle only while it waits for work.
		this.pool.incrementIdle();
		while (true) {
			try {
				if( pool.getThreadCount() > pool.getMaxThreads() ) {
					TLog.verbose("<TaskThread>", "Currently running thread already has more than the maximum number of threads");
					break;
				}
				task = this.pool.takeTask(this);
			} catch (InterruptedException e) {
				TLog.verbose("<TaskThread>", "Exception occur while obtainTask \uff1a" + e.toString());
				break;
			}
			if (task ==  null) {
				TLog.verbose("<TaskThread>", "Access to the task is empty");
				break;
			}
                
			this.pool.decrementIdle();

			Job job = task.getJob();
			if (job != null) {
				job.run();
				task.setState(3);
				task = null;

				this.pool.incrementIdle();
			}
		}

		this.pool.decrementIdle();

		this.pool.removeWorker(this);

		TLog.verbose("<TaskThread>", "Thread is terminate!");

	}

}
