/*
 * Runs submitted jobs on up to maxThreads worker threads that are started on demand and exit after
 * an idle wait. submit queues a PooledTask and either starts a worker or wakes waiting ones; each
 * TaskThread loops on takeTask, marks itself idle or busy through incrementIdle and decrementIdle,
 * and calls removeWorker when it leaves. The pending queue is guarded by its own monitor,
 * threadCount and idleCount by countLock, and the workers list by its own monitor.
 */
package com.norbelia.android.player.service.task;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public final class TaskPool {
	private Queue pending = null;
	private List   workers = null;

	private int threadCount = 0;
	private int idleCount = 0;
	private int maxThreads = 10;
	/**
	 * How long, in milliseconds (100 s), takeTask waits on an empty queue before giving up, which
	 * ends its worker.
	 */
	private int waitTimeout = 100 * 1000;

	private Object countLock = null;

	public TaskPool(int maxThreads) {
		this.pending = new LinkedList();
		this.workers = new ArrayList();
		this.countLock = new Object();
		this.maxThreads = maxThreads;
	}

	public final int getMaxThreads(){
		return this.maxThreads;
	}

	public final Task submit(Job job) {
		if (job == null)
			return null;

		PooledTask task = new PooledTask(this, job);

		synchronized (this.pending) {
			this.pending.add(task);
		}

		task.setState(1);

		boolean createThread = false;

		// threadCount is raised under the lock before the thread starts, so concurrent submits
		// cannot together start more than maxThreads workers.
		synchronized (this.countLock) {
			if (this.idleCount <= 0 && this.threadCount < this.maxThreads) {
				createThread = true;
				this.threadCount++;
			}
		}

		if (createThread) {
			startThread();
		} else {
			synchronized (this.pending) {
				this.pending.notifyAll();
			}
		}

		return task;
	}

	protected final PooledTask takeTask(TaskThread thread) throws InterruptedException {
		PooledTask task = null;

		synchronized (this.pending) {
			if (this.pending.isEmpty()) {
				// A single timed wait: after a timeout, or when another worker took the task
				// first, the queue is still empty and null is returned, which ends the calling
				// worker.
				this.pending.wait(this.waitTimeout);
			}

			if (!this.pending.isEmpty()) {
				task = (PooledTask) (this.pending.poll());
			}

		}

		if (task != null) {
			task.setThread(thread);
			task.setState(2);
		}

		return task;
	}

	protected final void incrementIdle() {
		synchronized (this.countLock) {
			this.idleCount++;
		}
	}

	protected final void decrementIdle() {
		synchronized (this.countLock) {
			this.idleCount--;
		}
	}

	protected final void removeWorker(TaskThread thread) {

		synchronized (this.countLock) {
			this.threadCount--;
		}

		synchronized (this.workers) {
			this.workers.remove(thread);
		}

		// A task queued while this worker was leaving may have been left to it; start a thread
		// for it if there is room.
		boolean createThread = false;

		synchronized (this.pending) {
			if (!this.pending.isEmpty()) {
				synchronized (this.countLock) {
					if (this.threadCount < this.maxThreads) {
						createThread = true;
						this.threadCount++;
					}
				}
			}
		}

		if (createThread) {
			startThread();
		}
	}

	/**
	 * Starts one worker; the caller has already counted it in threadCount.
	 */
	private void startThread() {
		TaskThread thread = new TaskThread(this);

		synchronized (this.workers) {
			this.workers.add(thread);
		}

		thread.start();
	}

	public final int getThreadCount() {
		return this.threadCount;
	}

}
