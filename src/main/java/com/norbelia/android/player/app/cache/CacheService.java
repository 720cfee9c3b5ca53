package com.norbelia.android.player.app.cache;

import android.content.Context;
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
	public static final String pathPrefix = MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString() + "/";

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
	 * SnapshotUtil.getVideoInfo3 counts it.
	 */
	public static void initCache(Context context) {
		refreshBuckets();
		for (int i = 0; i < com.norbelia.android.player.index.CacheIndex.getCount(); i++) {
			File file = com.norbelia.android.player.index.CacheIndex.getFile(i);
			SnapshotInfo snapshot = file == null ? null : new SnapshotInfo(file.getAbsolutePath(), "", "");
			try {
				if (snapshot != null && null != SnapshotLoader.loadInfo(snapshot)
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
	 * The bucket index as arrays: bucket ids, newest file time, file count and state 0 each.
	 */
	public static CacheIndex loadIndex(Context context) {
		if (indexCache.isEmpty()) {
			refreshBuckets();
		}
		CacheIndex index = new CacheIndex();
		int count = indexCache.size();
		if (count == 0) {
			return index;
		}
		index.bucketIds = new long[count];
		index.timestamps = new long[count];
		index.sizes = new long[count];
		index.states = new int[count];
		int i = 0;
		for (Iterator it = indexCache.entrySet().iterator(); it.hasNext() && i < count; i++) {
			java.util.Map.Entry bucket = (java.util.Map.Entry) it.next();
			index.bucketIds[i] = (Long) bucket.getKey();
			File[] files = new File((String) bucket.getValue()).listFiles();
			for (int j = 0; files != null && j < files.length; j++) {
				index.timestamps[i] = Math.max(index.timestamps[i], files[j].lastModified());
			}
			index.sizes[i] = files == null ? 0 : files.length;
		}
		return index;
	}
}
