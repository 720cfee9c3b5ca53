/*
 * Callback for the start, stop and reset events of a media object.
 */
package com.norbelia.android.player.app.media;

public interface MediaStateCallback {

	public void onStart();

	public void onStop();

	public void onReset();
}
