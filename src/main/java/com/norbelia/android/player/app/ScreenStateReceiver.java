/*
 * Mirrors screen-on and screen-off broadcasts into the static ConsoleActivity.screenOff flag. The
 * flag is shared by all activity instances, and any other action leaves it unchanged.
 */
package com.norbelia.android.player.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norbelia.android.player.media.TLog;

final class ScreenStateReceiver extends BroadcastReceiver {
	final ConsoleActivity activity;
	ScreenStateReceiver(ConsoleActivity activity) {
		this.activity = activity;
	}
	@Override
	public final void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		if (action.equals(Intent.ACTION_SCREEN_ON)) {
			TLog.info("<ConsoleActivity>", "lockScreen Receiver:ACTION_SCREEN_ON");
			ConsoleActivity.screenOff = false;
		} else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
			TLog.info("<ConsoleActivity>", "lockScreen Receiver:ACTION_SCREEN_OFF");
			ConsoleActivity.screenOff = true;
		}
	}
}
