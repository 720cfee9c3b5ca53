package com.norbelia.android.player.app;

import android.content.pm.ActivityInfo;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Routes gestures on the console screen to the activity. Every handler returns the base class
 * result, which for SimpleOnGestureListener is false, so no gesture is reported as consumed.
 */
final class ConsoleGestureListener extends GestureDetector.SimpleOnGestureListener {

	final ConsoleActivity activity;
	
	ConsoleGestureListener(ConsoleActivity activity) {
		this.activity = activity;
	}
	
	/**
	 * Called when a confirmed single-tap event has occurred, i.e. a single tap
	 * that is known not to be the first tap of a double-tap.
	 *
	 * @param event The down motion event of the single-tap.
	 * @return true if the event is consumed, else false
	 */
	@Override
	public final boolean onSingleTapConfirmed(MotionEvent event) {
		// With no shown video view, console popup or prompt text there is nothing to toggle, so
		// the tap falls through.
		if (null == activity.videoView || !activity.videoView.isShown() 
				|| null == activity.consoleBarPopup || null == activity.promptText) {
			return super.onSingleTapConfirmed(event);
		}
		// A visible prompt is hidden on any tap, whichever way the bars go.
		if (activity.promptText.isShown()) {
			activity.hidePrompt();
		}
		// When the popup is not showing, the play button icon is synced to the playback state
		// (pause icon while playing). When it is showing, media info is dismissed before the bars
		// are hidden.
		if (!activity.consoleBarPopup.isShowing()) {
			ConsoleActivity.showConsoleBarDefault(activity);
			activity.hideMediaInfoIfNeeded();
			if (null != activity.playButton) {
				activity.playButton.setImageResource(activity.videoView.isPlaying() ? R.drawable.tp_btn_pause : R.drawable.tp_btn_play);
			}
		} else {
			activity.dismissMediaInfo();
			ConsoleActivity.hideBars(activity, true);
		}
		return super.onSingleTapConfirmed(event);
	}

	/**
	 * Notified when a double-tap occurs.
	 *
	 * @param event The down motion event of the first tap of the double-tap.
	 * @return true if the event is consumed, else false
	 */
	@Override
	public final boolean onDoubleTap(MotionEvent event) {
		activity.promptScreenFlag(ConsoleActivity.screenFlag);
		return super.onDoubleTap(event);
	}
	
	/**
	 * Notified when an event within a double-tap gesture occurs, including
	 * the down, move, and up events.
	 * 
	 * @param event The motion event that occurred during the double-tap gesture.
	 * @return true if the event is consumed, else false
	 */
	@Override
	public final boolean onDoubleTapEvent(MotionEvent event) {
		return super.onDoubleTapEvent(event);
	}
	
	/**
	 * Notified when a tap occurs with the up MotionEvent
	 * that triggered it.
	 *
	 * @param event The up motion event that completed the first tap
	 * @return true if the event is consumed, else false
	 */
	@Override
	public final boolean onSingleTapUp(MotionEvent event) {
		return super.onSingleTapUp(event);
	}
	
	/**
	 * Notified when a tap occurs with the down MotionEvent
	 * that triggered it.
	 * 
	 * @param event The down motion event
	 * @return true if the event is consumed, else false
	 */
	@Override
	public final boolean onDown(MotionEvent event) {
		return super.onDown(event);
	}

	/**
	 * Notified of a fling event with the initial on down MotionEvent
	 * and the matching up MotionEvent.
	 * 
	 * @param e1 The first down motion event that started the fling.
	 * @param e2 The move motion event that triggered the current onFling.
	 * @param velocityX The velocity of this fling along the X axis.
	 * @param velocityY The velocity of this fling along the Y axis.
	 * @return true if the event is consumed, else false
	 */
	@Override
	public final boolean onFling(MotionEvent e1, MotionEvent e2, 
			float velocityX, float velocityY) {
		return super.onFling(e1, e2, velocityX, velocityY);
	}
	
	/**
	 * Notified when a long press occurs with the initial on down
	 * MotionEvent that trigged it.
	 * 
	 * @param event The initial on down motion event that started the longpress.
	 */
	@Override
	public final void onLongPress(MotionEvent event) {
		// The play button is also required here, because every branch that changes playback sets
		// its icon.
		if (null == activity.videoView || !activity.videoView.isShown() 
				|| null == activity.consoleBarPopup || null == activity.promptText || null == activity.playButton) {
			return;
		}
		ConsoleActivity.showConsoleBarDefault(activity);
		// A playing isBtv stream is never paused and only gets a prompt. Pausing pins the
		// requested orientation to the current landscape or portrait, and resuming restores
		// orientationMode.
		if (activity.videoView.isPlaying()) {
			if (activity.videoView.isBtv()) {
				ConsoleActivity.showDebugPrompt(activity, activity.getString(R.string.tp_console_prompt_err_pause_not_support));
			} else {
				activity.videoView.pause();
				ConsoleActivity.showDebugPrompt(activity, activity.getString(R.string.tp_console_prompt_pause));
				activity.playButton.setImageResource(R.drawable.tp_btn_play);
				if (ConsoleActivity.isNotPortrait(activity)) {
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				} else {
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}
			}		
		} else {
			activity.setRequestedOrientation(ConsoleActivity.orientationMode);
			if (activity.videoView.canSeek()) {
				// At progress 9999 or more the finish path runs instead of restarting playback.
				if (null != activity.progressBar &&  activity.progressBar.getProgress() >= 9999) {
					activity.notifyFinishOnSeekToEnd();
				} else {
					// -1 means no pending position. Otherwise the seek happens before start so
					// playback resumes there.
					if (activity.pendingSeekPosition != -1L) {
						activity.videoView.seekTo(activity.pendingSeekPosition);
					}
					activity.videoView.start();
					ConsoleActivity.showDebugPrompt(activity, activity.getString(R.string.tp_console_prompt_play));
					activity.playButton.setImageResource(R.drawable.tp_btn_pause);
				}
			} else {
				// Without seek support, playback starts directly with no progress or
				// pending-position check.
				activity.videoView.start();
				ConsoleActivity.showDebugPrompt(activity, activity.getString(R.string.tp_console_prompt_play));
				activity.playButton.setImageResource(R.drawable.tp_btn_pause);
			}
		}
	}
	
	/**
	 * Notified when a scroll occurs with the initial on down MotionEvent and
	 * the current move MotionEvent. The distance in x and y is also supplied
	 * for convenience.
	 * 
	 * @param e1 The first down motion event that started the scroll.
	 * @param e2 The move motion event that triggered the current onScroll.
	 * @param distanceX The distance along the X axis that has been scrolled since the last
	 *              call to onScroll.
	 * @param distanceY The distance along the Y axis that has been scrolled since the last
	 *              call to onScroll.
	 * @return true if the event is consumed, else false
	 */
	@Override
	public final boolean onScroll(MotionEvent e1, MotionEvent e2, 
			float distanceX, float distanceY) {
		// Both events are needed, because every band below compares the start and current
		// positions.
		if (null == e1 || null == e2) {
			return super.onScroll(e1, e2, distanceX, distanceY);
		}
		// Bands are checked in order. A mostly vertical scroll (|distanceX| < 20) with both points
		// in the right quarter sets brightness, and one in the left quarter sets volume. A mostly
		// horizontal scroll (|distanceY| < 20) in the middle half of the height seeks. With
		// screenWidth 1080, right means x > 810 and left means x < 270.
		if (Math.abs(distanceX) < 20.0F && e2.getX() > ConsoleActivity.screenWidth * 3 / 4 && 
				e1.getX() > ConsoleActivity.screenWidth * 3 / 4) { //滑屏亮屏
			// distanceY is previous minus current Y, so negating it gives current minus previous.
			ConsoleActivity.adjustBrightnessByGesture(activity, -distanceY);
		} else if (Math.abs(distanceX) < 20.0F && e2.getX() < ConsoleActivity.screenWidth * 1 / 4 && 
				e1.getX() < ConsoleActivity.screenWidth * 1 / 4) { //滑屏调音量
			ConsoleActivity.adjustVolumeByGesture(activity, (-1) * distanceY);
		} else if (Math.abs(distanceY) < 20.0F && e2.getY() < ConsoleActivity.screenHeight * 3 / 4
				&& e2.getY() > ConsoleActivity.screenHeight * 1 / 4 && 
				e1.getY() < ConsoleActivity.screenHeight * 3 / 4 && 
				e1.getY() > ConsoleActivity.screenHeight * 1 / 4) { //滑屏seek
			ConsoleActivity.startSeekingByGesture(activity);
			// The seek uses the total horizontal offset from the first down, not the per-event
			// delta. A down at x=100 that is now at x=400 passes 300.
			ConsoleActivity.seekByGesture(activity, (e2.getX() - e1.getX()));
			// Removing message 1011 before re-sending it leaves a single one queued, due 5000 ms
			// after the latest seek scroll.
			if (null != activity.consoleBarPopup && activity.consoleBarPopup.isShowing()) {
				activity.removeMessages(1011);
				ConsoleActivity.postMessage(activity, 1011, 5000);
			}
		}
		return super.onScroll(e1, e2, distanceX, distanceY);
	}
	
	/**
	 * The user has performed a down MotionEvent and not performed
	 * a move or up yet. This event is commonly used to provide visual
	 * feedback to the user to let them know that their action has been
	 * recognized. i.e. highlight an element.
	 * 
	 * @param event The down motion event
	 */
	@Override
	public final void onShowPress(MotionEvent event) {
		super.onShowPress(event);
	}
}
