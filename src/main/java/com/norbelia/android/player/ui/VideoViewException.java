/*
 * Unchecked exception carrying a detail message and the VideoView it concerns.
 */
package com.norbelia.android.player.ui;

public final class VideoViewException extends RuntimeException {
	final VideoView videoView;

	public VideoViewException(VideoView v, String detailMessage) {
		super(detailMessage);
		videoView = v;
	}
}
