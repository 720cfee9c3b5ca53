/*
 * Receives playback callbacks for ConsoleActivity and routes them by AppConfig.playerType. Each
 * callback drops the event when the player or the activity's video view is null. It updates the
 * play button, loading views and keep-screen-on flag, and records errors in the shared statistics
 * object. When a file with a video MIME type turns out to have no video stream after a size
 * change, it flags AppConfig to switch player and reports error 10000 through the activity's
 * media-player error path.
 */
package com.norbelia.android.player.app;

import android.view.View;
import android.view.WindowManager;

import com.norbelia.media.PlayerListener;
import com.norbelia.media.TPlayerServer;

final class PlayerEventListener implements PlayerListener {

	final ConsoleActivity activity;

	/**
	 * Last size accepted by onVideoSizeChanged; -1 until the first event, so any real size counts
	 * as a change.
	 */
	private int videoWidth = -1;
	private int videoHeight = -1;

	private PlayerEventListener(final ConsoleActivity theActivity) {
		this.activity = theActivity;
	}

	PlayerEventListener(final ConsoleActivity theActivity, byte unused) {
		this(theActivity);
	}

	@Override
	public final void onCompletion(TPlayerServer player) {
		if (null == player || null == this.activity.videoView) {
			return;
		}
		// Type 1 takes the media-player completion path; every other type, not only 2, takes the
		// ffmpeg one.
		if (1 == com.norbelia.android.player.cache.AppConfig.playerType) {
			ConsoleActivity.handleMediaPlayerOnCompletion(this.activity);
		} else {
			ConsoleActivity.handleFfmpegPlayerOnCompletion(this.activity);
		}
	}

	@Override
	public final void onDownloadError(String path) {
		// do nothing now
	}

	@Override
	public final void onSeekComplete(TPlayerServer player, int position) {
		if (null == player || null == this.activity.videoView) {
			return;
		}

		com.norbelia.android.player.media.TLog.debug("<ConsoleActivity>", "onSeekComplete()..." + position);

		// Only after a restart (restartCount above 0), and only when no 1002 message is already
		// queued, is 1002 posted one second later, so repeated seeks do not stack it.
		if (this.activity.restartCount > 0
				&& null != this.activity.handler
				&& !this.activity.handler
						.hasMessages(1002)) {
			ConsoleActivity.postMessageDelayed(this.activity,
					1002, 1000L);

			com.norbelia.android.player.media.TLog.verbose("<ConsoleActivity>",
					"onSeekComplete launch F_NotifyPlaying");

			// The flag is cleared and then added again, so it ends up set whatever its prior
			// state.
			this.activity.getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			com.norbelia.android.player.media.TLog
					.debug("<ConsoleActivity>",
							"onSeekComplete() / clear FLAG_KEEP_SCREEN_ON");

			this.activity.getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			com.norbelia.android.player.media.TLog
					.debug("<ConsoleActivity>",
							"onSeekComplete() / add FLAG_KEEP_SCREEN_ON");
		}

		// Runs for every seek completion, so the pending seek is marked done (-1) even when no
		// message is posted.
		this.activity.pendingSeekPosition = -1;
	}

	@Override
	public final void onError(TPlayerServer player, int what, int extra) {
		if (null == player) {
			com.norbelia.android.player.media.TLog.warn("<ConsoleActivity>",
					"onError()/null == mPlayer");
			return;
		} else if (null == this.activity.videoView) {
			com.norbelia.android.player.media.TLog.warn("<ConsoleActivity>",
					"onError()/null == myVideo");
			return;
		}

		com.norbelia.android.player.media.TLog.warn("<ConsoleActivity>",
				"onError()/" + what + ", " + extra);

		// Statistics are updated and saved only when both the object and its current record exist.
		if (com.norbelia.android.player.cache.AppConfig.statistics != null
				&& com.norbelia.android.player.cache.AppConfig.statistics
						.getRecord() != null) {
			com.norbelia.android.player.cache.AppConfig.statistics
					.update(
							System.currentTimeMillis(),
							true,
							1 == com.norbelia.android.player.cache.AppConfig.playerType,
							com.norbelia.android.player.cache.AppConfig.useProxy,
							com.norbelia.android.player.cache.AppConfig.isFromNet,
							com.norbelia.android.player.cache.AppConfig.fromThirdApp,
							this.activity.videoView.mUri);
			com.norbelia.android.player.cache.AppConfig.statistics.save();
		}

		// With type 2, error code 201 is dropped without handling; every type other than 2 goes to
		// the media-player handler.
		if (2 == com.norbelia.android.player.cache.AppConfig.playerType) {
			if (201 != what) {
				this.activity.handleFfmpegPlayerOnError(what, extra);
			}
		} else {
			this.activity.handleMediaPlayerOnError(what, extra);
		}
	}

	@Override
	public final void onVideoSizeChanged(Object player, int width, int height) {
		if (null == player || null == this.activity.videoView) {
			return;
		} else if (!this.activity.videoView.initialized()) {
			com.norbelia.android.player.media.TLog.debug("<ConsoleActivity>",
					"onVideoSizeChanged(" + width + "," + height
							+ ")/ mTPlayer not initialized, ignored");
			return;
		} else if (1 != com.norbelia.android.player.cache.AppConfig.playerType) {
			com.norbelia.android.player.media.TLog.debug("<ConsoleActivity>",
					"onVideoSizeChanged(" + width + "," + height
							+ ")/not native, ignored");
			return;
		}  else if (width == this.videoWidth && height == this.videoHeight) {
			com.norbelia.android.player.media.TLog.debug("<ConsoleActivity>",
					"onVideoSizeChanged(" + width + "," + height
							+ ")/duplicate change, ignored");
			return;
		} else {
			com.norbelia.android.player.media.TLog.debug("<ConsoleActivity>",
					"onVideoSizeChanged(" + width + "," + height + ")");

			// Remembered before handling, so a repeat of this exact size is ignored next time.
			this.videoWidth = width;
			this.videoHeight = height;
			ConsoleActivity.stopRequested = true;

			this.activity.videoView.initVideoSize(width, height);
			// Pure audio means the view reports a width or height of 0 or less after
			// initVideoSize, e.g. 0x0 for a stream without video.
			this.activity.videoView.setPureAudio(this.activity.videoView
					.getVideoWidth() <= 0
					|| this.activity.videoView.getVideoHeight() <= 0);
			this.activity
					.setScreenSize(ConsoleActivity.screenFlag);

			this.activity.toggleConsoleBar();

			this.activity.hideMediaInfoIfNeeded();
			this.activity.videoView.updateMediaInfo();

			String extension = com.norbelia.android.player.media.UrlUtil
					.getFileExtension(this.activity.videoView.mUri);
			String extensionType = com.norbelia.android.player.media.MimeTypeRegistry
					.getInstance().getMimeType(extension);
			com.norbelia.android.player.media.TLog.verbose("<ConsoleActivity>",
					"onVideoSizeChanged()/" + extension + ", "
							+ extensionType);
			// Fallback needs all three: no codec load failure, an extension whose MIME type starts
			// with "video/", and a pure-audio view.
			if (!com.norbelia.media.CodecLoader.hasAnyFailure()
					&& (null != extensionType
							&& extensionType.startsWith("video/") 
							&& this.activity.videoView.isPureAudio())) {
				// not an audio format, but not video stream found
				// should try to play in other player
				if (com.norbelia.android.player.cache.AppConfig.statistics != null
						&& com.norbelia.android.player.cache.AppConfig.statistics
								.getRecord() != null) {
					com.norbelia.android.player.cache.AppConfig.statistics
							.update(
									System.currentTimeMillis(),
									true,
									1 == com.norbelia.android.player.cache.AppConfig.playerType,
									com.norbelia.android.player.cache.AppConfig.useProxy,
									com.norbelia.android.player.cache.AppConfig.isFromNet,
									com.norbelia.android.player.cache.AppConfig.fromThirdApp,
									this.activity.videoView.mUri);
					com.norbelia.android.player.cache.AppConfig.statistics
							.save();
				}
				com.norbelia.android.player.media.TLog
						.warn("<ConsoleActivity>",
								"onVideoSizeChanged()/Video stream not found, try another player");
				// Both flags are set on the shared AppConfig before the error call, so the error
				// handler sees them.
				com.norbelia.android.player.cache.AppConfig.tryOtherPlayer = true;
				com.norbelia.android.player.cache.AppConfig.forceOtherPlayer = true;
				int duration = 0;
				// The extra passed with 10000 is the playing model's total, narrowed to int, only
				// when the fallback option is on and a model exists; otherwise it is 0.
				if (com.norbelia.android.player.cache.AppConfig.useDurationFallback
						&& null != ConsoleActivity.playingMediaModel) {
					duration = (int) ConsoleActivity.playingMediaModel.getTotal();
				}
				this.activity.handleMediaPlayerOnError(10000, duration);
			}
		}
	}

	@Override
	public final void onBufferingEnd(TPlayerServer player) {
		if (null == player || null == this.activity.videoView) {
			return;
		}

		com.norbelia.android.player.media.TLog.debug("<ConsoleActivity>",
				"onBufferingEnd():isplaying = "
						+ this.activity.videoView.isPlaying());

		// The button shows pause while playing and play otherwise; each view is skipped when null.
		if (null != this.activity.playButton) {
			this.activity.playButton
					.setImageResource(this.activity.videoView.isPlaying() ? R.drawable.tp_btn_pause
							: R.drawable.tp_btn_play);
		}

		if (null != this.activity.loadingLayout) {
			this.activity.loadingLayout.setVisibility(View.GONE);
		}
		if (null != this.activity.loadingText) {
			this.activity.loadingText.setText("");
		}
	}

	@Override
	public final void onBufferingStart(TPlayerServer player) {
		if (null == player || null == this.activity.videoView) {
			return;
		}

		com.norbelia.android.player.media.TLog
				.debug("<ConsoleActivity>",
						"onBufferingStart():isplaying = "
								+ this.activity.videoView.isPlaying());

		if (null != this.activity.playButton) {
			this.activity.playButton
					.setImageResource(this.activity.videoView.isPlaying() ? R.drawable.tp_btn_pause
							: R.drawable.tp_btn_play);
		}

		// Here loadingText and loadingLayout are used without null checks, so they must exist
		// whenever buffering starts.
		this.activity.loadingText
				.setText(this.activity
						.getString(R.string.tp_console_bluetext_video_is_buffering));
		this.activity.loadingLayout.setVisibility(View.VISIBLE);

		// runGcIfNeeded(false) reports whether it acted; only that case is logged.
		if (this.activity.runGcIfNeeded(false)) {
			com.norbelia.android.player.media.TLog
					.debug("<ConsoleActivity>",
							"onBufferingStart()/gc(false)");
		}
	}

	@Override
	public final void onPrepared(TPlayerServer player) {
		if (null == player || null == this.activity.videoView) {
			return;
		}
		com.norbelia.android.player.media.TLog.debug("<ConsoleActivity>",
				"onPrepared()...");
		// Everything else about preparation is left to the video view.
		this.activity.videoView.onPrepared();
	}
}
