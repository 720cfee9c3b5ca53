/*
 * Keeps the shared AppConfig.networkAvailable flag in step with connectivity broadcasts:
 * createFilter builds the filter to register this receiver with, and onReceive copies the
 * availability from the broadcast's network info into the flag.
 */
package com.norbelia.android.player.service.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.norbelia.android.player.app.PlayerLauncher;
import com.norbelia.android.player.cache.AppConfig;
import com.norbelia.android.player.media.TLog;

public class NetworkReceiver extends BroadcastReceiver {
	/**
	 * Matches only the connectivity-change action, so with this filter onReceive sees no other
	 * broadcasts.
	 */
	public static IntentFilter createFilter() {
		IntentFilter f = new IntentFilter();
		f.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

		return f;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		TLog.info("<NetworkReceiver>", "receive system broadcast----");
		String action = intent.getAction();
		// Broadcasts that arrive before PlayerLauncher.appContext is set are logged but leave the
		// flag unchanged.
		if (PlayerLauncher.appContext != null) {
			if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
				NetworkInfo info = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
				AppConfig.networkAvailable = info.isAvailable();
				TLog.info("<NetworkReceiver>", "SystemReceiver--------------" + AppConfig.networkAvailable);
			}
		}
	}

}
