/*
 * Pauses playback when the phone rings and resumes it when the call ends. It reads the call state
 * from TelephonyManager rather than from the intent, and keeps resumeOnIdle between broadcasts to
 * remember whether video was playing when ringing began.
 */
package com.norbelia.android.player.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.norbelia.android.player.media.TLog;

final class PhoneStateReceiver extends BroadcastReceiver {
	final ConsoleActivity activity;
	/**
	 * Set on ringing only if video was playing, and cleared on every idle, so a later idle without
	 * a new ring never restarts playback.
	 */
	private boolean resumeOnIdle;
	PhoneStateReceiver(ConsoleActivity activity) {
		this.activity = activity;
	}
	@Override
	public final void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (!TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action)) {
			return;
		}
    	TelephonyManager manager = (TelephonyManager)context.
    			getSystemService(Context.TELEPHONY_SERVICE);
        if (null != manager) {
        	int state = manager.getCallState();
            switch(state) {
            // Idle starts the video again only when it was playing before the call paused it.
            case TelephonyManager.CALL_STATE_IDLE:
            	TLog.info("<ConsoleActivity>", 
            			"inComingPhoneReceiver:CALL_STATE_IDLE(" + state + ")");
            	if (null != activity.videoView && resumeOnIdle) {
            		activity.videoView.start();
            	}
            	resumeOnIdle = false;
                break;
            // Off-hook only logs, so a video paused at ringing stays paused until the state
            // returns to idle.
            case TelephonyManager.CALL_STATE_OFFHOOK:
            	TLog.info("<ConsoleActivity>", 
            			"inComingPhoneReceiver:CALL_STATE_OFFHOOK(" + state + ")");
                break;
            case TelephonyManager.CALL_STATE_RINGING:
            	TLog.info("<ConsoleActivity>", 
            			"inComingPhoneReceiver:CALL_STATE_RINGING(" + state + ")");
            	ConsoleActivity.setIncomingPhone();
            	if (null != activity.videoView) {
            		// Pause is called either way, but only a playing video sets the flag; a video
            		// already paused before the ring stays paused after the call.
            		if (activity.videoView.isPlaying()) {
            			resumeOnIdle = true;
            		}
            		activity.videoView.pause();
            	}
                break;
            default:
            	TLog.info("<ConsoleActivity>", 
            			"inComingPhoneReceiver:" + state);
                break;
            }
        }
	}
}
