/*
 * Ties the VideoView's surface lifecycle to the shared static player. A new surface either
 * reattaches and restarts an already prepared player after a home-click return, or starts a fresh
 * open. A destroyed surface clears the stored holder, stops the engine and releases the shared
 * semaphore.
 */
package com.norbelia.android.player.ui;

import android.view.SurfaceHolder;

import com.norbelia.android.player.cache.AppConfig;
import com.norbelia.android.player.media.TLog;

import java.io.IOException;

final class SurfaceCallback implements SurfaceHolder.Callback {
	final VideoView videoView;
	
	SurfaceCallback(VideoView v) {
		videoView = v;
	}
	
	@Override
	public final void surfaceChanged(SurfaceHolder holder, int format, int w,
			int h) {
		TLog.info(videoView.TAG, "surfaceChanged()...format = " + format
				+ ", WxH = " + w + "x" + h);
	}

	@Override
	public final void surfaceCreated(SurfaceHolder holder) {
		TLog.info(videoView.TAG, "surfaceCreated()...");
		videoView.mSurfaceHolder = holder;
		TLog.debug(videoView.TAG, "surfaceCreated()/isHomeClick = " + AppConfig.isHomeClick
									  + ", isPrepared = " + videoView.isPrepared());
		// Only a home-click return with a prepared player reuses the existing player; every other
		// case, including a first creation, reopens the video.
		if (AppConfig.isHomeClick && videoView.isPrepared()) {
			try {
				TLog.debug(videoView.TAG, "surfaceCreated()/try mTPlayer.setDisplay()");
				VideoView.mTPlayer.setDisplay(holder);
				TLog.debug(videoView.TAG, "surfaceCreated()/mTPlayer.setDisplay() OK");
				TLog.debug(videoView.TAG, "surfaceCreated()/try mTPlayer.start()");
				VideoView.mTPlayer.start();
				TLog.debug(videoView.TAG, "surfaceCreated()/mTPlayer.start() OK");
			} catch (IllegalStateException ex) {
				TLog.debug(videoView.TAG, "surfaceCreated()/" + ex.toString());
			} finally {
				// The flag is cleared whether setDisplay() and start() succeed or throw
				// IllegalStateException, so later surface creations take the openVideo() path
				// unless the flag is set again.
				AppConfig.isHomeClick = false;
			}
		} else {
			TLog.debug(videoView.TAG, "surfaceCreated()/try openVideo()");
			videoView.openVideo();
			TLog.debug(videoView.TAG, "surfaceCreated()/openVideo() OK");
		}
	}

	@Override
	public final void surfaceDestroyed(SurfaceHolder holder) {
		TLog.info(videoView.TAG, "surfaceDestroyed()...");
		videoView.mSurfaceHolder = null;
		videoView.stopEngine();
		AppConfig.tplayerSem.release();
		TLog.verbose(videoView.TAG, "surfaceDestroyed()/tplayer_sem.release()");
	}
}
