/*
 * Decides which entries of a folder listing are passed to the index loader, skipping what is
 * already known. It skips folders recorded as leaf folders in the FolderSet and files whose paths
 * VideoStore already contains. Otherwise it defers to the loader's scannable and playable checks.
 */
package com.norbelia.android.player.index;

import com.norbelia.android.player.media.TLog;
import com.norbelia.android.player.media.VideoStore;

import java.io.File;
import java.io.FileFilter;

final class IndexFileFilter implements FileFilter {
	
	@Override
	public final boolean accept(final File file) {
		boolean ret = false;

		if (file.isDirectory()) {
			// With no FolderSet, every folder is judged only by the loader's isScannable check.
			if (store == null || !store.isLeaf(file.getAbsolutePath())) { 
				if (this.loader.isScannable(file))
					ret = true;
			} else {
				TLog.verbose(TAG, "reload() " + file.getAbsolutePath()
						+ " ignored. (exists in VideStore  as leaf folder)");
			}
		} else {
			if (VideoStore.containsPath(file.getAbsolutePath())) {
				TLog.verbose(TAG, "reload() / " + file.getAbsolutePath()
						+ " ignored. (exists in VideoStore)");
			} else if (this.loader.isPlayableMedia(file)) {
				TLog.verbose(TAG, "reload() " + file.getAbsolutePath()
						+ " accepted");
				ret = true;
			}
		}
		return ret;
	}

	IndexFileFilter(final IndexLoader loader, final FolderSet store) {
		this.loader = loader;
		this.store = store;
	}
	final IndexLoader loader;
	private final FolderSet store;
	
	private static final String TAG = "<IndexLoader>";
}
