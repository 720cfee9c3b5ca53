/*
 * Rebuilds the media index on a background thread and publishes it. It interrupts CacheIndex,
 * reloads at minimum priority, prepares and saves the new data, and only then installs it with its
 * FolderSet and sends message 110. Then, if a SnapshotUtil is present and no refresh is running,
 * it cleans the cache and refreshes it. Each known failure sets status 0 and sends its own
 * message, and 151 is sent in every case.
 */
package com.norbelia.android.player.index;

import com.norbelia.android.player.media.ScanException;
import com.norbelia.android.player.media.TLog;
import com.norbelia.android.player.service.cache.SnapshotUtil;

final class IndexReloader implements Runnable {
	/**
	 * Picks CacheIndex.cleanAll over cleanObsolete after a successful reload.
	 */
	private final boolean cleanAll;

	IndexReloader(boolean cleanAll) {
		this.cleanAll = cleanAll;
	}

	@Override
	public final void run() {
		TLog.info("<Index>", "reloadEntriesAsync()...");
		CacheIndex.interrupt();

		IndexLoader loader = new IndexLoader();
		// set once a known failure has been reported, so the success log is skipped
		boolean failed = false;
		try {
			Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
			IndexData loaded = loader.reload();
			TLog.debug("<Index>", "reloadEntriesAsync()/reload OK");
			try {
				Thread.sleep(0L);
			} catch (InterruptedException e) {
			}

			// A null result publishes nothing, yet still counts as a success in the final log.
			if (loaded != null) {
				loaded.initSnapshots();
				loaded.rebuildIndex();
				IndexLoader.serialize(loaded);
				TLog.debug("<Index>", "reloadEntriesAsync()/serialize OK");

				// Published only after serialize returned, so a failed write keeps the previous
				// index.
				CacheIndex.data = loaded;
				CacheIndex.folderSet = new FolderSet(loaded);

				Prefs.setIndexObsolete(false);

				CacheIndex.status = 2;
				CacheIndex.sendMessage(110, 0, 0, null);

				try {
					Thread.sleep(0L);
				} catch (InterruptedException e) {
				}
				if (CacheIndex.snapUtil != null) {
					if (SnapshotUtil.isRefreshCacheStatus())
						TLog.debug("<Index>", "cache is refreshing, so skip");
					else {
						// The flag is cleared in the finally block, so a failing clean or refresh
						// does not block later refreshes.
						SnapshotUtil.setRefreshCacheStatus(true);
						try {
							if (cleanAll) {
								SnapshotUtil.setCleanAllRunning(true);
								try {
									CacheIndex.cleanAll();
								} finally {
									SnapshotUtil.setCleanAllRunning(false);
								}
							} else {
								CacheIndex.cleanObsolete();
							}

							CacheIndex.refreshCache();
						} finally {
							SnapshotUtil.setRefreshCacheStatus(false);
						}
					}
				}
			}
		} catch (NoSdCardException e) {
			CacheIndex.status = 0;
			CacheIndex.sendMessage(100, 0, 0, null);
			failed = true;
		} catch (ScanException e) {
			CacheIndex.status = 0;
			CacheIndex.sendMessage(101, 0, 0, null);
			failed = true;
		} catch (SerializationException e) {
			CacheIndex.status = 0;
			CacheIndex.sendMessage(121, 0, 0, null);
			failed = true;
		} finally {
			CacheIndex.sendMessage(151, 0, 0, null);
			if (!failed)
				TLog.info("<Index>", "reloadEntriesAsync() OK");
		}
	}
}
