package com.norbelia.android.player.service.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.norbelia.android.player.app.media.Gallery;
import com.norbelia.android.player.cache.AppConfig;
import com.norbelia.android.player.media.TLog;

/**
 * Storage and clock broadcasts for the gallery in front (a mount or a finished media scan reaches
 * it through BootReceiver). A lost card makes it check the storage, and a clock change redraws its
 * list, whose dates and ages depend on the time.
 */
public class SystemReceiver extends BroadcastReceiver {

	public static IntentFilter createSystemFilter() {
		IntentFilter f = new IntentFilter();
		f.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		f.addAction(Intent.ACTION_MEDIA_REMOVED);
		f.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
		f.addDataScheme("file");
		return f;
	}

	public static IntentFilter createTimeFilter() {
		IntentFilter f = new IntentFilter();
		f.addAction(Intent.ACTION_TIME_CHANGED);
		f.addAction(Intent.ACTION_TIMEZONE_CHANGED);
		f.addAction(Intent.ACTION_DATE_CHANGED);
		return f;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		TLog.info("<SystemReceiver>", "receive system broadcast: " + action);
		if (!(AppConfig.currentActivity instanceof Gallery)) {
			return;
		}
		Gallery gallery = (Gallery) AppConfig.currentActivity;
		if (Intent.ACTION_MEDIA_UNMOUNTED.equals(action)
				|| Intent.ACTION_MEDIA_REMOVED.equals(action)
				|| Intent.ACTION_MEDIA_BAD_REMOVAL.equals(action)) {
			Gallery.checkStorage(gallery);
		} else {
			gallery.refreshList();
		}
	}
}
