/*
 * No-op implementation of all three callbacks, so subclasses override only the ones they need.
 */
package com.norbelia.android.player.app.media;

public class MediaStateCallbackAdapter implements MediaStateCallback {

	@Override
	public void onStart() {
	}

	@Override
	public void onStop() {
	}

	@Override
	public void onReset() {
	}
}
