/*
 * Callback interface with two no-argument notifications: onPrepared and onReleased.
 */
package com.norbelia.android.player.ui;

public interface VideoEventListener {
	void onPrepared();

	void onReleased();
}
