/*
 * Watches one VideoView open attempt from a background thread. It snapshots the shared player and
 * AppConfig flags, then polls until preparation succeeds, the snapshot changes, or a timeout
 * passes. Only if that same attempt is still unprepared does it mark the open failed, release the
 * shared semaphore and report a fault.
 */
package com.norbelia.android.player.ui;

import android.os.Looper;

import com.norbelia.android.player.cache.AppConfig;
import com.norbelia.android.player.media.MimeTypeRegistry;
import com.norbelia.android.player.media.TLog;
import com.norbelia.android.player.media.UrlUtil;
import com.norbelia.media.TPlayerServer;

final class OpenTimeoutThread extends Thread {
	final VideoView videoView;
	
	OpenTimeoutThread(VideoView v) {
		super();
		videoView = v;
	}
	
	@Override
	public final void run() {
		final TPlayerServer player = VideoView.mTPlayer;
		final boolean is_audio_only = AppConfig.isAudioOnly;
		final boolean is_streaming = AppConfig.isFromNet;
		final int stream_type = AppConfig.playerType;

		// The timeout is 10 s for local media, 30 s for network media with playerType 1, and 60 s
		// for any other network type.
		int rep_timeout = 10; // seconds
		if (AppConfig.isFromNet) {
			if (1 == AppConfig.playerType) {
				rep_timeout = 30;
			} else {
				rep_timeout = 60;
			}
		}
		int wait_cnt = 0;
		// Elapsed time is counted as wait_cnt times 20 ms, so an interrupted sleep still counts;
		// with a 30 s timeout the loop stops at wait_cnt 1500.
		do {
			try { Thread.sleep(20); } catch (InterruptedException ex) {}
			++wait_cnt;
		} while (!videoView.isPrepared() && player == VideoView.mTPlayer
				&& stream_type == AppConfig.playerType
				&& is_streaming == AppConfig.isFromNet
				&& is_audio_only == AppConfig.isAudioOnly
				&& (wait_cnt * 20) < (rep_timeout * 1000));
		if (!videoView.isPrepared() && player == VideoView.mTPlayer
				&& stream_type == AppConfig.playerType
				&& is_streaming == AppConfig.isFromNet
				&& is_audio_only == AppConfig.isAudioOnly) {
			Looper.prepare();
			final String errMsg = "openVideo() / No reponse in "
					+ ((wait_cnt * 20) / 1000) + "s";
			final String fileExt = UrlUtil.getFileExtension(videoView.mUri);
			final String mimeType = MimeTypeRegistry.getInstance().getMimeType(fileExt);
			AppConfig.openFailed = true;
			AppConfig.tplayerSem.release();
			TLog.verbose(videoView.TAG, "openVideo()/tplayer_sem.release()");
			videoView.onFault(errMsg, fileExt, mimeType);
			Looper.loop();
		}
	}
}
