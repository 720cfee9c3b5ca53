/*
 * Turns seek bar movement into ConsoleActivity playback positions, reading progress as parts of
 * 10000 of durationMs. While the user drags, only the position prompt is updated. The seek itself
 * happens on release: through remotePlayer for a non-local source and through videoView for a
 * local one. For a remote source, seekPending stays true from touch start until release.
 */
package com.norbelia.android.player.app;

import android.widget.SeekBar;

import com.norbelia.android.player.media.TLog;

/**
 * Progress listener.
 */
final class ConsoleSeekBarListener implements SeekBar.OnSeekBarChangeListener {
	private final ConsoleActivity activity;
	ConsoleSeekBarListener(final ConsoleActivity activity) {
		this.activity = activity;
	}

	public final void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Multiplying before dividing keeps the precision of the long arithmetic: with durationMs
		// 120000 and progress 2500, curpos is 120000*2500/10000 = 30000 ms.
		long curpos = activity.durationMs * progress / 10000L;
		if (!activity.isLocalSource()) {
			if (fromUser && activity.promptText != null && seekBar != null) {
				ConsoleActivity.promptSeekPosition(activity, curpos);
			}
		} else if(activity.videoView != null && activity.videoView.canSeek() && fromUser
			 && activity.promptText != null && seekBar != null) {
			ConsoleActivity.promptSeekPosition(activity, curpos);
		}
	}

	public final void onStartTrackingTouch(SeekBar seekBar) {
		// With no video view, or no known duration (zero or negative), there is nothing to seek
		// within, so the touch is ignored.
		if(activity.videoView == null || seekBar == null || activity.durationMs <= 0){
			return;
		}

		activity.removeMessages(1002);

		long curpos = 0;
		int pro = 0;

		if (!activity.isLocalSource()) {
			activity.seekPending = true;
			activity.removeMessages(1094);

			pro = seekBar.getProgress();
			curpos = activity.durationMs * pro / 10000L;
			ConsoleActivity.promptSeekPosition(activity, curpos);
		} else {
			TLog.info("<ConsoleActivity>", "seekBar.onStartTrackingTouch()...");
			// Local media that cannot seek gets an error prompt instead of a position, and
			// onStopTrackingTouch skips the seek under the same check.
			if (!activity.videoView.canSeek()) {
				ConsoleActivity.prompt(activity, activity.getString(R.string.tp_console_prompt_err_seek_not_support));
			} else {
				pro = seekBar.getProgress();
				curpos = activity.durationMs * pro / 10000L;
				ConsoleActivity.promptSeekPosition(activity, curpos);
			}
		}
	}

	public final void onStopTrackingTouch(SeekBar seekBar) {
		if(activity.videoView == null || seekBar == null || activity.durationMs <= 0){
			return;
		}

		if (!activity.isLocalSource()) {
			long curpos = 0;
			int pro = 0;

			activity.removeMessages(1094);

			pro = seekBar.getProgress();
			curpos = activity.durationMs * pro / 10000L;
			ConsoleActivity.promptSeekPosition(activity, curpos);

			// Pending 1094 messages are cleared both before and after this call, and seekPending
			// is reset only after the seek has been issued.
			activity.remotePlayer.seek(curpos);
			activity.removeMessages(1094);
			activity.seekPending = false;
		} else {
			if(activity.videoView.canSeek()) {
				int pro = 0;
				long curpos = 0;

				pro = seekBar.getProgress();
				curpos = activity.durationMs * pro / 10000L;
				ConsoleActivity.promptSeekPosition(activity, curpos);
				TLog.debug("<ConsoleActivity>",
							"onStopTrackingTouch()seekBar.getProgress="
									+ pro);
				// Progress 9999 or 10000 counts as the end. A playing video goes to
				// notifyFinishOnSeekToEnd instead of being sought, and a paused one is left as is.
				if (pro >= 9999) {
					if (activity.videoView.isPlaying()) {
						activity.notifyFinishOnSeekToEnd();
					}
				} else {
					if (activity.videoView.isPlaying()) {
						activity.videoView.seekTo(curpos);
					} else {
						// While the video is paused, the target is only stored in
						// pendingSeekPosition rather than sought right away.
						activity.pendingSeekPosition = curpos;
					}
				}
			}
		}
	}
}
