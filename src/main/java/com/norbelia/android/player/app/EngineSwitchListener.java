/*
 * Switches a local video between AppConfig.playerType 1 and 2, but only when the video view and
 * the playing media model are set. It saves screen settings and may refuse the switch. Otherwise
 * it records or clears the resume position, updates statistics and stops playback. Finally it
 * flips the type, sets engineReady false and switchingEngine true, and posts message 1052 to the
 * activity with a delay of 500.
 */
package com.norbelia.android.player.app;

import android.view.View;

import com.norbelia.android.player.cache.AppConfig;
import com.norbelia.android.player.media.DeviceCompat;
import com.norbelia.android.player.media.TLog;
import com.norbelia.android.player.media.UrlUtil;

/**
 * switch between the two playback engines
 * 
 */
final class EngineSwitchListener implements View.OnClickListener {

    private static final String TAG = "<ConsoleActivity>";

    final ConsoleActivity activity;

    /**
     * constructor
     */
    private EngineSwitchListener(ConsoleActivity activity) {
        this.activity = activity;
    }

    EngineSwitchListener(ConsoleActivity activity, byte marker) {
        this(activity);
    }

    @Override
    public void onClick(View v) {
        if (!this.activity.isLocalSource()) {
            return ;
        }

        if (this.activity.videoView!=null && ConsoleActivity.playingMediaModel!=null) {

            TLog.debug(TAG, "EngineSwitchBtn.onClick()/saveScreenSettings");

            this.activity.saveScreenSettings();

            // The switch is refused for a network m3u8 stream when playerType is 2 and
            // DeviceCompat.shouldPlayM3u8ByJni agrees. The return comes before stopPlayback, so
            // playback continues, although saveScreenSettings has already run.
            if (AppConfig.isFromNet && ConsoleActivity.playingMediaModel!=null && ConsoleActivity.playingMediaModel.getPath()!=null) {
                String localLink = ConsoleActivity.playingMediaModel.getPath();
                if (UrlUtil.isM3u8Stream(AppConfig.siteType, localLink)
                        && 2 == AppConfig.playerType
                        && DeviceCompat.shouldPlayM3u8ByJni(AppConfig.siteType)) {
                    // the native engine can't play this stream
                    ConsoleActivity.prompt(this.activity,
                            this.activity.getString(R.string.tp_console_prompt_err_native_engine_not_suitable));
                    return ;
                }
            }

            // A position is saved only when the video is seekable and 0 is at most the position,
            // which is below the duration. A position of 30 with a duration of 120 is saved and
            // positionSaved becomes true; 120 of 120 is not, so the downloaded value is reset to 0
            // and positionSaved is false.
            if (this.activity.videoView.canSeek() && this.activity.videoView.getLastSecondPosition()>=0
                    && this.activity.videoView.getLastSecondPosition()<this.activity.videoView.getDuration()) {

                TLog.info(TAG, "EngineSwitchBtn.OnClick()/save position = "
                        + this.activity.videoView.getLastSecondPosition() + "/"
                        + this.activity.videoView.getDuration());

                this.activity.savePlayHistory(System.currentTimeMillis(), this.activity.videoView.getLastSecondPosition(),
                        this.activity.videoView.getDuration());

                AppConfig.positionSaved = true;
            } else {
                ConsoleActivity.playingMediaModel.setDownloaded(0L);
                AppConfig.positionSaved = false;
            }

            if (AppConfig.statistics!=null && AppConfig.statistics.getRecord()!=null) {
                // Runs before the flip below, so 1 == playerType reports the engine being left.
                AppConfig.statistics.update(System.currentTimeMillis(), false,
                        1 == AppConfig.playerType, AppConfig.useProxy,
                        AppConfig.isFromNet, AppConfig.fromThirdApp, this.activity.videoView.mUri);
                AppConfig.statistics.save();
            }

            this.activity.videoView.stopPlayback();
            TLog.info(TAG, "EngineSwitchBtn.OnClick()/stopPlayback() OK");

            // update status
            if (1 == AppConfig.playerType) {
                AppConfig.playerType = 2;
            } else {
                AppConfig.playerType = 1;
            }

            AppConfig.engineReady = false;
            AppConfig.switchingEngine = true;

            ConsoleActivity.postMessageDelayed(this.activity, 1052, 500L);
        }
    }

}
