package com.norbelia.android.player.app.cache;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.norbelia.android.player.index.SnapshotInfo;
import com.norbelia.android.player.index.SnapshotLoader;
import com.norbelia.android.player.media.TLog;
import com.norbelia.android.player.media.VideoStore;
import com.player.snapshot.VideoInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Media cache service: the bucket index of the video folders (bucket id to folder path) and the
 * video info of indexed files (path to snapshot), kept in memory. initCache fills both from the
 * video store and the info cache of the indexed files, then drops entries whose files are gone on a
 * cleanup thread.
 */
public final class CacheService {
	public static final String pathPrefix = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString() + "/";

	public static final Cache indexCache = new Cache();
	public static final Cache fileCache = new Cache();
	public static final Cache thumbnailCache = new Cache();
	public static final Cache dataCache = new Cache();
	public static final Cache imageCache = new Cache();
	public static final CleanupTask cleanupTask = new CleanupTask();

	public static final class Cache extends ConcurrentHashMap<Object, Object> {
		public void close() {
			clear();
		}
	}

	/**
	 * Runs one cleanup at a time in a CacheCleanupThread; stop() interrupts it.
	 */
	public static final class CleanupTask implements Runnable {
		private final AtomicReference threadRef = new AtomicReference();

		void start() {
			CacheCleanupThread thread = new CacheCleanupThread(threadRef, this);
			if (threadRef.compareAndSet(null, thread)) {
				thread.start();
			}
		}

		public void stop() {
			Thread thread = (Thread) threadRef.getAndSet(null);
			if (thread != null) {
				thread.interrupt();
			}
		}

		public void run() {
			for (Iterator it = fileCache.keySet().iterator(); it.hasNext() && !Thread.interrupted();) {
				if (!new File((String) it.next()).isFile()) {
					it.remove();
				}
			}
		}
	}

	/**
	 * Starts initCache on a background thread after a short delay (DelayedCacheInitTask).
	 */
	public static void startCache(Context context) {
		new Thread(new DelayedCacheInitTask(context)).start();
	}

	/**
	 * The video info is read from the info cache on the card; it counts only with source 1 or 2, as
	 * SnapshotUtil.getVideoInfo counts it.
	 */
	public static void initCache(Context context) {
		refreshBuckets();
		for (int i = 0; i < com.norbelia.android.player.index.CacheIndex.getCount(); i++) {
			File file = com.norbelia.android.player.index.CacheIndex.getFile(i);
			if (file == null) {
				continue;
			}
			SnapshotInfo snapshot = new SnapshotInfo(file.getAbsolutePath(), "", "");
			try {
				if (null != SnapshotLoader.loadInfo(snapshot)
						&& (snapshot.hasFlag(1) || snapshot.hasFlag(2))) {
					fileCache.put(file.getAbsolutePath(), snapshot);
				}
			} catch (com.norbelia.android.player.index.MessageException e) {
				TLog.verbose("<CacheService>", "initCache()/" + e);
			} catch (com.norbelia.android.player.index.NoSdCardException2 e) {
				TLog.verbose("<CacheService>", "initCache()/" + e);
			}
		}
		TLog.info("<CacheService>", "initCache() " + indexCache.size() + " buckets, " + fileCache.size() + " files");
		cleanupTask.start();
	}

	public static boolean isBucketCached(long bucketId) {
		return indexCache.containsKey(bucketId);
	}

	public static void refreshBuckets() {
		ArrayList videos = VideoStore.getVideos();
		indexCache.clear();
		if (videos != null) {
			for (int i = 0; i < videos.size(); i++) {
				com.norbelia.android.player.index.VideoInfo video = (com.norbelia.android.player.index.VideoInfo) videos.get(i);
				String folder = video.fileUrl == null ? null : new File(video.fileUrl).getParent();
				if (folder != null) {
					indexCache.put(video.bucketId, folder);
				}
			}
		}
	}

	public static VideoInfo getVideoInfo(String path) {
		SnapshotInfo snapshot = path == null ? null : (SnapshotInfo) fileCache.get(path);
		return snapshot == null ? null : new VideoInfo(snapshot);
	}

	public static String getCachedVideoInfo(File file) {
		SnapshotInfo snapshot = file == null ? null : (SnapshotInfo) fileCache.get(file.getAbsolutePath());
		return snapshot == null ? null : String.valueOf(snapshot);
	}

	/**
	 * The pictures of the indexed folders as arrays: media-store image id, time, size and
	 * orientation in quarter turns each.
	 */
	public static CacheIndex loadIndex(Context context) {
		if (indexCache.isEmpty()) {
			refreshBuckets();
		}
		CacheIndex index = new CacheIndex();
		ArrayList rows = new ArrayList();
		Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_ID,
						MediaStore.Images.Media.DATE_MODIFIED, MediaStore.Images.Media.SIZE,
						MediaStore.Images.Media.ORIENTATION }, null, null, null);
		while (cursor != null && cursor.moveToNext()) {
			if (isBucketCached(cursor.getLong(1))) {
				rows.add(new long[] { cursor.getLong(0), cursor.getLong(2) * 1000L, cursor.getLong(3), cursor.getInt(4) / 90 });
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		if (rows.isEmpty()) {
			return index;
		}
		index.bucketIds = new long[rows.size()];
		index.timestamps = new long[rows.size()];
		index.sizes = new long[rows.size()];
		index.states = new int[rows.size()];
		for (int i = 0; i < rows.size(); i++) {
			long[] row = (long[]) rows.get(i);
			index.bucketIds[i] = row[0];
			index.timestamps[i] = row[1];
			index.sizes[i] = row[2];
			index.states[i] = (int) row[3];
		}
		return index;
	}
}
