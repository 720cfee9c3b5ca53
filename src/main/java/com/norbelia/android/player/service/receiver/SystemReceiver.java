package com.norbelia.android.player.service.receiver;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.norbelia.android.player.app.cache.BootReceiver;
import com.norbelia.android.player.app.media.Gallery;
import com.norbelia.android.player.cache.AppConfig;

/**
 * The gallery's own receiver on BootReceiver's storage filter, for what BootReceiver leaves out: a
 * lost card makes the gallery in front check the storage, and a clock change redraws its list,
 * whose dates and ages depend on the time. The other storage broadcasts reach the manifest's
 * BootReceiver.
 */
public class SystemReceiver extends BootReceiver {

	public static IntentFilter createSystemFilter() {
		IntentFilter f = createIntentFilter();
		f.addDataScheme("file");
		return f;
	}

	public static IntentFilter createTimeFilter() {
		IntentFilter f = new IntentFilter(Intent.ACTION_TIME_CHANGED);
		f.addAction(Intent.ACTION_TIMEZONE_CHANGED);
		f.addAction(Intent.ACTION_DATE_CHANGED);
		return f;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!(AppConfig.currentActivity instanceof Gallery)) {
			return;
		}
		Gallery gallery = (Gallery) AppConfig.currentActivity;
		String action = intent.getAction();
		if (Intent.ACTION_MEDIA_UNMOUNTED.equals(action)
				|| Intent.ACTION_MEDIA_REMOVED.equals(action)
				|| Intent.ACTION_MEDIA_BAD_REMOVAL.equals(action)) {
			Gallery.checkStorage(gallery);
		} else if (createTimeFilter().hasAction(action)) {
			gallery.refreshList();
		}
	}
}
