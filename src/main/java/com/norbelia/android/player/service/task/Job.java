/*
 * Unit of work handed to TaskPool.submit; the worker that takes it calls run.
 */
package com.norbelia.android.player.service.task;

public interface Job {
	
	public void run();
}
