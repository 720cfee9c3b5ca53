/*
 * Toggles play and pause for both kinds of source. A remote source is driven by its status string,
 * and the button icon is updated to match. A local source has message 1011 rescheduled, then
 * either pauses the video view or starts it, each time with a prompt and an icon swap.
 */
package com.norbelia.android.player.app;

import android.content.pm.ActivityInfo;
import android.view.View;

import com.norbelia.android.player.media.TLog;

@SuppressWarnings("unused")
final class PlayButtonListener implements View.OnClickListener {

    private static final String TAG = "<ConsoleActivity>";

    final ConsoleActivity activity;

    /**
     * constructor
     */
    private PlayButtonListener(ConsoleActivity activity) {
        this.activity = activity;
    }

    PlayButtonListener(ConsoleActivity activity, byte marker) {
        this(activity);
    }

    @Override
    public void onClick(View v) {
        if (!this.activity.isLocalSource()) {
            // Statuses are compared as strings: playing pauses, paused plays, end stops, and
            // anything else plays. Every branch except playing leaves the pause icon showing.
            if (this.activity.remotePlayer.getStatus().equals("playing")) {
                this.activity.remotePlayer.pause();
                this.activity.playButton.setImageResource(R.drawable.tp_btn_play);
            } else if (this.activity.remotePlayer.getStatus().equals("paused")) {
                this.activity.remotePlayer.play();
                this.activity.playButton.setImageResource(R.drawable.tp_btn_pause);
            } else if (this.activity.remotePlayer.getStatus().equals("end")) {
                this.activity.remotePlayer.stop();
                this.activity.playButton.setImageResource(R.drawable.tp_btn_pause);
            } else {
                this.activity.remotePlayer.play();
                this.activity.playButton.setImageResource(R.drawable.tp_btn_pause);
            }
        } else {
            // keep the control bar visible for a while
            this.activity.removeMessages(1011);
            ConsoleActivity.postMessage(this.activity, 1011, 5000);

            TLog.info(TAG, "PlayBtn / onClick() isPlaying=" + this.activity.videoView.isPlaying());

            if (this.activity.videoView.isPlaying()) {
                // Pausing is refused when isBtv() is true; only a prompt appears, and playback,
                // icon and orientation stay as they are.
                if (this.activity.videoView.isBtv()) {
                    String msg = this.activity.getString(R.string.tp_console_prompt_err_pause_not_support);

                    ConsoleActivity.prompt(this.activity, msg);
                } else {
                    this.activity.videoView.pause();
                    String msg = this.activity.getString(R.string.tp_console_prompt_pause);
                    ConsoleActivity.prompt(this.activity, msg);

                    this.activity.playButton.setImageResource(R.drawable.tp_btn_play);

                    // While paused, the orientation is pinned to the current landscape or portrait
                    // as isNotPortrait reports. Resuming below restores the shared
                    // ConsoleActivity.orientationMode, which ScreenLockListener maintains.
                    if (ConsoleActivity.isNotPortrait(this.activity)) {
                        this.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    } else {
                        this.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }
                }

            } else {
                this.activity.setRequestedOrientation(ConsoleActivity.orientationMode);

                if (this.activity.videoView.canSeek()) { // not BTV or RTSP
                    // At progress 9999 or more, the finish handler runs and start() is skipped
                    // along with any pending seek.
                    int progress = this.activity.progressBar.getProgress();
                    // playback already reached the end
                    if (progress >= 9999) {
                        this.activity.notifyFinishOnSeekToEnd();
                        return;
                    }

                    // -1 marks no pending seek. Otherwise the video seeks before start(), and only
                    // when it is seekable.
                    if (this.activity.pendingSeekPosition != -1) {
                        this.activity.videoView.seekTo(this.activity.pendingSeekPosition);
                    }
                }

                this.activity.videoView.start();
                String msg = this.activity.getString(R.string.tp_console_prompt_play);
                ConsoleActivity.prompt(this.activity, msg);

                this.activity.playButton.setImageResource(R.drawable.tp_btn_pause);
            }
        }
    }



}
