/*
 * Handles taps on the audio-track button during local playback. It reads the track count and
 * current index from the activity's video view, then either switches straight to the next track or
 * shows the track picker, depending on AppConfig.audioStreamMode.
 */
package com.norbelia.android.player.app;

import android.view.View;

import com.norbelia.android.player.cache.AppConfig;
import com.norbelia.android.player.media.TLog;

final class AudioStreamClickListener implements View.OnClickListener {
	final ConsoleActivity activity;
	AudioStreamClickListener(ConsoleActivity activity) {
		this.activity = activity;
	}
	@Override
	public final void onClick(View view) {
		TLog.verbose("<ConsoleActivity>", "AudioStreamBtn / onClick()");
		if (AppConfig.isFromNet || null == activity.videoView) {
			return;
		}
		int streamTotal = activity.videoView.getAudioStreamNums();
		if (streamTotal > 1) {
			// The index wraps around, so with 3 tracks and current track 2 the next is (2+1)%3 =
			// 0; a single track does nothing.
			int current = (activity.videoView.getAudioStreamCurrent() + 1) % streamTotal;
			if (2 == AppConfig.audioStreamMode) {
				activity.videoView.changeAudioStream(current);
				activity.setAudioStreamVisible(false); //隐藏视图
				activity.setAudioStreamIndex(current, streamTotal);
			} else { //弹出视图
				activity.setAudioStreamVisible(true);
			}
		}
	}		
}
