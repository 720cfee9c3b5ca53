package com.norbelia.android.player.app.media;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.norbelia.android.player.media.DeviceCompat;
import com.norbelia.android.player.media.TLog;

/**
 * The video gallery: the media list of MediaActivity, with its own handler for the storage check
 * (0), the launch intent (1) and the storage scan (2), and the refresh and reload of the index and
 * video store after scans and mounts.
 */
public class Gallery extends MediaActivity {

	private static final String TAG = "Gallery";

	/**
	 * Receives codes 0, 1, 2 and 110, and is the index handler while a refresh or reload runs.
	 */
	final Handler handler = new GalleryHandler(this);

	/**
	 * Another gallery to refresh after a delete. None by default.
	 */
	Gallery refresher = null;

	/**
	 * Code 0: with storage mounted the storage scan (2) follows. Without it the no-card status and
	 * prompt are shown and only the intent (1) is handled.
	 */
	public static void checkStorage(Gallery gallery) {
		if (DeviceCompat.isExternalMounted()) {
			gallery.handler.sendEmptyMessage(2);
		} else {
			TLog.warn(TAG, "checkStorage()/external storage not mounted");
			gallery.dispatchStatusMessage(Message.obtain(gallery.handler, 100));
			gallery.handler.sendEmptyMessage(1);
		}
	}

	/**
	 * Code 1: a PICK, GET_CONTENT or ringtone picker intent turns on pick mode, so a tap returns the
	 * file, and marks the app as started by another app. Code 1 ends each refresh and reload, so the
	 * index then reports to the list again, which is matched against the loaded index, and the media
	 * cache is filled from it.
	 */
	void handleIntent() {
		Intent intent = getIntent();
		String action = (null != intent) ? intent.getAction() : null;
		pickMode = Intent.ACTION_PICK.equals(action)
				|| Intent.ACTION_GET_CONTENT.equals(action)
				|| "android.intent.action.RINGTONE_PICKER".equals(action);
		com.norbelia.android.player.cache.AppConfig.fromThirdApp |= pickMode;
		TLog.debug(TAG, "handleIntent()/action=" + action + ", pickMode=" + pickMode);
		com.norbelia.android.player.index.CacheIndex.setHandler(super.handler);
		refreshList();
		com.norbelia.android.player.app.cache.CacheService.startCache(this);
	}

	/**
	 * Code 2: loads the video store and the index of the mounted storage. While the index is being
	 * built (status 3) or its thumbnails refreshed, it is not loaded again: that work reports to the
	 * list when done, and only the intent is handled.
	 */
	void scanStorage() {
		TLog.debug(TAG, "scanStorage()...");
		if (3 != com.norbelia.android.player.index.CacheIndex.getStatus()
				&& !com.norbelia.android.player.service.cache.SnapshotUtil.isRefreshCacheStatus()) {
			refreshAction();
		} else {
			handler.sendEmptyMessage(1);
		}
	}

	/**
	 * Matches the index again, so the list shows what it now holds.
	 */
	public void refreshList() {
		doSearch();
	}

	/**
	 * Full reload, on a mount or when the media scanner has finished.
	 */
	public void refresh() {
		new Thread(new GalleryReloadRunnable(this)).start();
	}

	/**
	 * Light refresh after a media scan: the index and the video store are loaded again.
	 */
	public void refreshAction() {
		new Thread(new GalleryRefreshRunnable(this)).start();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		handler.sendEmptyMessage(0);
	}
}
