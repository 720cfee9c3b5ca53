/*
 * Reacts to media-storage broadcasts. A finished scan or a mount refreshes the Gallery if it is
 * the current activity. A scanned file whose bucket is not cached triggers a bucket refresh. An
 * eject closes the three media caches and both CacheService caches, then stops the cleanup task.
 * createIntentFilter builds a filter for thirteen actions, and most of them reach onReceive only
 * to be logged.
 */
package com.norbelia.android.player.app.cache;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.gallery.data.BucketIdResolver;
import com.gallery.data.MediaCaches;
import com.norbelia.android.player.app.media.Gallery;
import com.norbelia.android.player.cache.AppConfig;
import com.norbelia.android.player.media.TLog;
import com.norbelia.android.player.media.VideoStore;

import java.io.File;

public class BootReceiver extends BroadcastReceiver {
	public static IntentFilter createIntentFilter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_BOOT_COMPLETED);
		filter.addAction(Intent.ACTION_MEDIA_REMOVED);
		filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_CHECKING);
		filter.addAction(Intent.ACTION_MEDIA_NOFS);
		filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_SHARED);
		filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
		filter.addAction(Intent.ACTION_MEDIA_UNMOUNTABLE);
		filter.addAction(Intent.ACTION_MEDIA_EJECT);
		filter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
		filter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		filter.addAction(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		return filter;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// just see intent.getAction(), may be null
		String action = intent.getAction();
		// intent.getData(), may be null
		Uri uri = action != null ? intent.getData() : null;

		TLog.info("BootReceiver", "Got intent with action=" + action + ", uri"
				+ "=" + uri);

		if (Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(action)) {
			// The instanceof check is also false when currentActivity is null, so in that case
			// nothing is refreshed.
			if (AppConfig.currentActivity instanceof Gallery) {
				TLog.info("BootReceiver", "try refresh");
				((Gallery) AppConfig.currentActivity).refresh();
			}
		} else if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
			if (AppConfig.currentActivity instanceof Gallery) {
				TLog.info("BootReceiver", "try refresh");
				((Gallery) AppConfig.currentActivity).refresh();
			}
		} else if (action.equals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE) && uri != null) {
			// a new media file has been scanned
			String path = Uri.decode(uri.getEncodedPath());
			// An id of -1 from VideoStore marks a file not yet in the store. That case only adds a
			// log line, and the bucket check below runs either way.
			if (path != null && path.length() > 0
					&& -1L == VideoStore.getVideoId(new File(path))) {
				TLog.info("BootReceiver", uri + " is a new file");
			}

			long bucketId = BucketIdResolver.resolve(context.getContentResolver(), uri);

			// Only a bucket id that is not cached triggers refreshBuckets, so repeated scans
			// inside known buckets cost just the resolve call.
			if (!CacheService.isBucketCached(bucketId)) {
				TLog.info("BootReceiver", uri + " is a new bucket "
						+ bucketId);
				CacheService.refreshBuckets();
			}
		} else if (action.equals(Intent.ACTION_MEDIA_EJECT)) {
			TLog.info("BootReceiver", "close all cache");
			// These caches are closed only on an eject; the removal and unmount actions in the
			// filter do not reach this branch.
			MediaCaches.thumbnailCache.close();
			MediaCaches.snapshotCache.close();
			MediaCaches.subtitleCache.close();

			CacheService.indexCache.close();
			CacheService.fileCache.close();

			CacheService.cleanupTask.stop();
		}
	}

}
