/*
 * Lets browser broadcasts drive playback of network streams, but only when the play UI is enabled.
 * A seek action jumps to a given time, while pause and play map directly onto the video view; any
 * other action is ignored.
 */
package com.norbelia.android.player.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.norbelia.android.player.cache.AppConfig;
import com.norbelia.android.player.media.TLog;

final class BrowserControlReceiver extends BroadcastReceiver {
	final ConsoleActivity activity;
	BrowserControlReceiver(ConsoleActivity activity) {
		this.activity = activity;
	}
	@Override
	public final void onReceive(Context context, Intent intent) {
		if (!AppConfig.isFromNet || !AppConfig.usePlayUI) {
			return;
		}
		String action = intent.getAction();
		if ("browser.seek".equals(action)) {
			Bundle bundle = intent.getExtras();
			// The time extra is multiplied by 1000 before seekTo, so 90 becomes 90000.
			int time = bundle.getInt("time");
			TLog.verbose("<ConsoleActivity>", "onReceive...browser.seek to " + time);
			// The video view may not exist yet, so each branch checks it before use.
			if (null != activity.videoView) {
				activity.videoView.seekTo(time * 1000);
			}
		} else if ("browser.pause".equals(action)) {
			TLog.verbose("<ConsoleActivity>", "onReceive...browser.pause");
			if (null != activity.videoView) {
				activity.videoView.pause();
			}
		} else if ("browser.play".equals(action)) {   
			TLog.verbose("<ConsoleActivity>", "onReceive...browser.play");
			if (null != activity.videoView) {
				activity.videoView.start();
			}
		}
	}
}
