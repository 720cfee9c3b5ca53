/*
 * Five lifecycle stages, declared in order from uninitialized to shutdown.
 */
package com.norbelia.android.player.app.media;

public enum LifecycleState {
    uninitialized, launched, running, notify_quit, shutdown
}
