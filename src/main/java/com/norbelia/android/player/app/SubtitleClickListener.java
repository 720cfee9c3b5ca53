/*
 * Handles the subtitle button, only for local playback and only when the activity has subtitle
 * files. For player type 2 it cycles the activity's subtitle index through the files and then to
 * -1 (off), updates the shown flag and hides the subtitle layout. Other types open the subtitle
 * layout instead. Finally the video view is given the selected file's path, or null to hide
 * subtitles.
 */
package com.norbelia.android.player.app;

import android.view.View;

final class SubtitleClickListener implements View.OnClickListener {

	final ConsoleActivity activity;

	private SubtitleClickListener(final ConsoleActivity theActivity) {
		this.activity = theActivity;
	}

	SubtitleClickListener(final ConsoleActivity theActivity, byte unused) {
		this(theActivity);
	}

	@Override
	public final void onClick(View v) {
		com.norbelia.android.player.media.TLog.verbose("<ConsoleActivity>",
				"SubtitleBtn / onClick()");
		if (com.norbelia.android.player.cache.AppConfig.isFromNet) {
			return;
		}

		if (null == this.activity.subtitleFiles
				|| this.activity.subtitleFiles.length <= 0) {
			return;
		} else if (2 == com.norbelia.android.player.cache.AppConfig.playerType) {
			// cycle to the next subtitle file, -1 turns subtitles off
			this.activity.subtitleIndex = 1 + ConsoleActivity.subtitleIndex;
			// Both names refer to the same static index. With 3 files, index 2 becomes 3 and wraps
			// to -1, and -1 becomes 0 on the next click.
			if (this.activity.subtitleIndex >= this.activity.subtitleFiles.length) {
				this.activity.subtitleIndex = -1;
			}
			this.activity.subtitleShown = (ConsoleActivity.subtitleIndex < 0 || ConsoleActivity.subtitleIndex >= this.activity.subtitleFiles.length) ? false
					: true;
			this.activity.setSubtitleLayoutVisible(false);
			this.activity.setSubtitleIndex(this.activity.subtitleIndex);
		} else {
			// show the subtitle layout
			this.activity.setSubtitleLayoutVisible(true);
		}

		// For non-2 types the index is not changed, so the view keeps showing whichever file was
		// already selected.
		if (ConsoleActivity.subtitleIndex >= 0 && this.activity.subtitleIndex < this.activity.subtitleFiles.length) {
			// display the selected subtitle file
			this.activity.videoView
					.setDisplaySubtitle(this.activity.subtitleFiles[ConsoleActivity.subtitleIndex]
							.getAbsolutePath());
		} else {
			// hide the subtitle
			this.activity.videoView.setDisplaySubtitle(null);
		}
	}

}
