/*
 * Toggles the screen orientation lock for a local source. A paused video only gets a prompt, and
 * on the two devices DeviceCompat flags, with API level 14 or higher, the lock is forced on.
 * Otherwise the current configuration orientation decides: landscape or portrait flip the static
 * ConsoleActivity.screenLocked, and other orientations fall back to the sensor. The chosen mode is
 * applied and stored in ConsoleActivity.orientationMode only when it differs from the stored one.
 */
package com.norbelia.android.player.app;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.view.View;

import com.norbelia.android.player.media.DeviceCompat;
import com.norbelia.android.player.media.TLog;

/**
 * Suppresses deprecation warnings for Configuration.ORIENTATION_SQUARE used below.
 */
@SuppressWarnings("deprecation")
final class ScreenLockListener implements View.OnClickListener {

    private static final String TAG = "<ConsoleActivity>";

    final ConsoleActivity activity;

    /**
     * constructor
     */
    private ScreenLockListener(ConsoleActivity activity) {
        this.activity = activity;
    }

    /**
     * The byte argument is not read; this constructor only delegates to the private one.
     */
    ScreenLockListener(ConsoleActivity activity, byte marker) {
        this(activity);
    }

    @Override
    public void onClick(View v) {
        if (!this.activity.isLocalSource()) {
            return ;
        }

        // lock or unlock the orientation of the screen
        int orientationMode;

        // A null videoView skips this branch, so it is then handled like a playing video.
        if (this.activity.videoView!=null && !this.activity.videoView.isPlaying()) {
            TLog.debug(TAG, "Keep locked while pause");
            ConsoleActivity.prompt(this.activity, this.activity.getString(R.string.tp_console_prompt_rotation_program_paused));
        } else if ((DeviceCompat.isHuaweiMediaPad() || DeviceCompat.isHuaweiMediaPad10Fhd())
                && Build.VERSION.SDK_INT>=14) {
            // rotation is not supported on these devices, so they stay locked
            ConsoleActivity.screenLocked = true;

            TLog.debug(TAG, "Keep MediaPad locked");
            ConsoleActivity.prompt(this.activity, this.activity.getString(R.string.tp_console_prompt_rotation_not_supported));

            // screenLocked was just set to true, so this always shows the lock icon.
            if (this.activity.screenLockButton!=null) {
                this.activity.screenLockButton.setImageResource(ConsoleActivity.screenLocked ? R.drawable.tp_btn_screen_lock
                        : R.drawable.tp_btn_screen_unlock);
            }
        } else {
            switch (this.activity.getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                // Flips the lock: in landscape, unlocked becomes locked to LANDSCAPE, and locked
                // becomes SENSOR with the unlock icon and prompt.
                ConsoleActivity.screenLocked = ConsoleActivity.screenLocked ? false : true;
                orientationMode = ConsoleActivity.screenLocked ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                        : ActivityInfo.SCREEN_ORIENTATION_SENSOR;

                if (this.activity.screenLockButton!=null) {
                    this.activity.screenLockButton.setImageResource(ConsoleActivity.screenLocked ? R.drawable.tp_btn_screen_lock
                            : R.drawable.tp_btn_screen_unlock);
                }

                ConsoleActivity.prompt(this.activity, this.activity.getString(ConsoleActivity.screenLocked ? R.string.tp_console_prompt_orientation_locked
                        : R.string.tp_console_prompt_orientation_unlocked));

                if (ConsoleActivity.screenLocked) {
                    TLog.debug(TAG, "lock landscape");
                } else {
                    TLog.debug(TAG, "unlock landscape");
                }

                break;
            case Configuration.ORIENTATION_PORTRAIT:
                // Same toggle for portrait, locking to PORTRAIT instead.
                ConsoleActivity.screenLocked = ConsoleActivity.screenLocked ? false : true;
                orientationMode = ConsoleActivity.screenLocked ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                        : ActivityInfo.SCREEN_ORIENTATION_SENSOR;

                if (this.activity.screenLockButton!=null) {
                    this.activity.screenLockButton.setImageResource(ConsoleActivity.screenLocked ? R.drawable.tp_btn_screen_lock
                            : R.drawable.tp_btn_screen_unlock);
                }

                ConsoleActivity.prompt(this.activity, this.activity.getString(ConsoleActivity.screenLocked ? R.string.tp_console_prompt_orientation_locked
                        : R.string.tp_console_prompt_orientation_unlocked));

                if (ConsoleActivity.screenLocked) {
                    TLog.debug(TAG, "lock portrait");
                } else {
                    TLog.debug(TAG, "unlock portrait");
                }

                break;
            // These cases choose SENSOR without changing screenLocked or the icon, and show no
            // prompt.
            case Configuration.ORIENTATION_SQUARE:
                orientationMode = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
                TLog.debug(TAG, "unlock square");
                break;
            case Configuration.ORIENTATION_UNDEFINED:
                orientationMode = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
                TLog.debug(TAG, "unlock undefined");
                break;
            default: // unlock unknown
                orientationMode = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
                TLog.debug(TAG, "unlock unknown: " + this.activity.getResources().getConfiguration().orientation);
                break;
            }

            // set screen-orientation when necessary
            if (orientationMode != ConsoleActivity.orientationMode) {
                // Storing the mode matters beyond this click, because PlayButtonListener reapplies
                // ConsoleActivity.orientationMode when playback resumes. For example, unlocking in
                // landscape gives SENSOR, which differs from LANDSCAPE, so it is stored and
                // requested.
                ConsoleActivity.orientationMode = orientationMode;
                this.activity.setRequestedOrientation(orientationMode);
            }
        }

    }

}
