/*
 * Handle type returned by TaskPool.submit; it declares no methods.
 */
package com.norbelia.android.player.service.task;

public interface Task {
}
