/*
 * Handles touch and long-click events on a ConsoleActivity's seek controls by reading and writing
 * the activity's fields directly and calling its static helpers. A press shows the seek position.
 * For a non-local source that position is scaled from the progress bar; for a local one it is read
 * from the video view. A release commits the seek. A long click sets configChanged, so the release
 * that follows skips the button step.
 */
package com.norbelia.android.player.app;

import android.os.Message;
import android.view.MotionEvent;
import android.view.View;

final class ConsoleTouchListener implements View.OnTouchListener, View.OnLongClickListener {

	final ConsoleActivity activity;

	ConsoleTouchListener(final ConsoleActivity activity){
		this.activity = activity;
	}

	@Override
	public final boolean onLongClick(final View v) {
		// Long clicks do nothing until the activity has a handler. The message carries the view
		// id, and returning false leaves the event unconsumed.
		if (activity.handler != null) {
			activity.configChanged = true;
			activity.seekStepSum = 0L;
			activity.handler.sendMessage(Message.obtain(activity.handler,
					1004, v.getId()));
		}
		return false;
	}

	@Override
	public final boolean onTouch(final View v, final MotionEvent event) {
		if (activity.videoView == null || activity.progressBar == null)
			return false;
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			activity.pendingFinish = true;
			activity.removeMessages(1002);
			if (!activity.isLocalSource()){
				activity.removeMessages(1094);
			    final int progress = activity.progressBar.getProgress();
				// The progress bar runs from 0 to 10000, so a duration of 60000 ms at progress
				// 2500 gives 15000 ms.
				final long pos = activity.durationMs * progress / 10000L;
				ConsoleActivity.promptSeekPosition(activity, pos);

			} else {
				if (activity.videoView.canSeek()){
					activity.gestureSeekPosition = activity.videoView.getCurrentPosition();
					ConsoleActivity.promptSeekPosition(activity, activity.gestureSeekPosition);
				}
			}
		} else if (1 == event.getAction()) {
			// After a long click, the pending 1004 message is dropped and the button seek below is
			// skipped.
			if (activity.configChanged) {
				activity.removeMessages(1004);
			}
			if (!activity.isLocalSource()) {
				activity.removeMessages(1094);
			    final int progress = activity.progressBar.getProgress();
				final long pos = activity.durationMs * progress / 10000L;
			    ConsoleActivity.promptSeekPosition(activity, pos);
			    activity.remotePlayer.seek(pos);
				activity.removeMessages(1094);			    
			} else {
				if (!activity.videoView.canSeek()) {
					ConsoleActivity.prompt(activity, activity.getString(R.string.tp_console_prompt_err_seek_not_support));
				} else {
					if (!activity.configChanged) {
					    ConsoleActivity.seekByButton(activity, v.getId(), activity.lastProgress);
					    ConsoleActivity.promptSeekPosition(activity, activity.gestureSeekPosition);
					}
					if (activity.videoView.isPlaying()) {
						activity.videoView.seekTo(activity.gestureSeekPosition);
					}else{
						// When the video is not playing, the position is kept in
						// pendingSeekPosition instead of being sent to the view.
						activity.pendingSeekPosition = activity.gestureSeekPosition;
					}
					activity.removeMessages(1011);
					// reschedule message 1011 five seconds after the gesture ends
					ConsoleActivity.postMessage(activity, 1011, 5000);
					if (activity.progressBar.getProgress() >= 9999 && activity.videoView.isPlaying()){
						activity.notifyFinishOnSeekToEnd();
					}
				}
			} // !local
			// Both flags are reset after every release, whether the source is local or not.
			activity.configChanged = false;
			activity.pendingFinish = false;
		}
		return false;
	}

}
