/*
 * Lazily created singleton that forwards each submitted ConnectionTask to one TaskPool built with
 * 4. getInstance is synchronized, so concurrent first calls still create one instance.
 */
package com.norbelia.android.player.service.network;

import com.norbelia.android.player.service.task.TaskPool;

public final class TaskManager {
	private static TaskManager instance = null;
	private TaskPool taskQueue = null;

	private TaskManager() {
		taskQueue = new TaskPool(4);
	}

	public static synchronized TaskManager getInstance() {
		if (instance == null) {
			instance = new TaskManager();
		}
		return instance;
	}

	public final void submit(ConnectionTask task) {
		if (taskQueue != null) {
			taskQueue.submit(task);
		}
	}
}
