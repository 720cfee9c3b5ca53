/*
 * Handles messages for a VideoView: what 0 passes its duration to the owning ConsoleActivity's
 * notifyPrepared, and other codes are only logged.
 */
package com.norbelia.android.player.ui;

import android.os.Handler;
import android.os.Message;

import com.norbelia.android.player.app.ConsoleActivity;
import com.norbelia.android.player.media.TLog;

final class VideoViewHandler extends Handler {
	final VideoView videoView;
	
	VideoViewHandler(VideoView videoView) {
		super();
		this.videoView = videoView;
	}
	
	@Override
	public final void handleMessage(Message msg) {
		switch (msg.what) {
			case 0:
				TLog.debug(this.videoView.TAG, "MESSAGE_PREPARED");
				
				// mCtx must be a ConsoleActivity here, or the cast throws.
				if (videoView.mCtx != null)
					((ConsoleActivity) videoView.mCtx).notifyPrepared(videoView.mDuration);
				break;
			
			default:
				TLog.debug(this.videoView.TAG, "Undefined Message: " + msg.what); break;
		}
		
		super.handleMessage(msg);
	}
}
