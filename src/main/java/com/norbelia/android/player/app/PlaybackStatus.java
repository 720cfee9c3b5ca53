/*
 * Lifecycle states, declared in order from uninitialized to shutdown.
 */
package com.norbelia.android.player.app;

public enum PlaybackStatus {
	uninitialized, launched, running, notify_quit, shutdown
}
