/*
 * Wraps one submitted job; TaskPool sets state 1 when queueing it and 2, with the taking worker,
 * on dispatch, and TaskThread sets 3 after the job returns.
 */
package com.norbelia.android.player.service.task;

public final class PooledTask implements Task {
	private TaskPool pool = null;
	private Job job = null;
	private TaskThread thread = null;
	private int state = 0;

	protected PooledTask(TaskPool pool, Job job) {
		this.pool = pool;
		this.job = job;
	}

	public final Job getJob() {
		return this.job;
	}

	protected final void setState(int state) {
		this.state = state;
	}

	protected final void setThread(TaskThread thread) {
		this.thread = thread;
	}

}
