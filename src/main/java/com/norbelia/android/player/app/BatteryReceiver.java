/*
 * Turns battery broadcasts into a 0–100 percentage. The value reaches the activity only when it
 * differs from the last one stored in batteryLevel, so repeated broadcasts at the same level cause
 * no UI update.
 */
package com.norbelia.android.player.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.norbelia.android.player.media.TLog;

final class BatteryReceiver extends BroadcastReceiver {
	
	final ConsoleActivity activity;
	
	BatteryReceiver(ConsoleActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onReceive(Context context, Intent intent) {
		if (null != activity.batteryText) {
			int level = 0, scale = 0, percent = 100;
			level = intent.getExtras().getInt("level");
			scale = intent.getExtras().getInt("scale");
			// One device model is forced to a scale of 1000, so a reported level of 550 becomes
			// 55%.
			if ("SCH-W899".equals(Build.MODEL)) {
				scale = 1000;
			}
			if (scale > 0 && level <= scale) { //正常情况
				percent = level * 100 / scale;
			} else if (level <= 100) { //不正常的情况
				percent = (level < 0) ? 0 : level;
			} 
			if (activity.batteryLevel != percent) {
				TLog.verbose("<ConsoleActivity>", Build.MODEL + 
						" batteryInfo: " + level + " / " + scale + 
						", " + percent + "%");
				ConsoleActivity.updateBatteryLevel(activity, percent);
				activity.batteryLevel = percent;
			}
		}
	}
}
