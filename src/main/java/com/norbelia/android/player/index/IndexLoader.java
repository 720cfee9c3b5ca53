/*
 * Saves, loads and checks a media index kept as media.idx under a .tplayer folder on the chosen
 * storage directory, and rebuilds it by scanning storage. reload() gathers parallel per-file lists
 * from VideoStore and FileScanner into an IndexData, and serialize() writes it through a temporary
 * file while keeping the previous index as a backup. load() reads the file back, falling back to
 * that backup when the main file is missing. isReloadNeeded() decides whether a loaded index is
 * stale, by comparing used storage and by rescanning each indexed folder with isPlayableMedia().
 * The static excludedPaths set is filled only by the constructor and is read by isScannable().
 */
package com.norbelia.android.player.index;

import com.norbelia.android.player.app.PlayerLauncher;
import com.norbelia.android.player.app.R;
import com.norbelia.android.player.media.DeviceCompat;
import com.norbelia.android.player.media.FileInfo;
import com.norbelia.android.player.media.FileScanner;
import com.norbelia.android.player.media.ScanException;
import com.norbelia.android.player.media.TLog;
import com.norbelia.android.player.media.VideoStore;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class IndexLoader {
	/**
	 * Lower-cased absolute paths of system folders under each storage root; as a set, repeated
	 * constructor calls add no duplicates.
	 */
	private static final HashSet excludedPaths = new HashSet();
	
	public IndexLoader() {
		initExcludedPaths();
	}
	
	/**
	 * Replaces media.idx by moving it to media_old.idx, writing media_new.idx, renaming that into
	 * place, and then, in the finally block, restoring the backup if no media.idx is left and
	 * deleting both spare files. A ScanException is rethrown with the localized not-enough-space
	 * message, and any other failure becomes a SerializationException.
	 */
	public static void serialize(IndexData indexData) throws NoSdCardException, SerializationException, ScanException {
		if (!DeviceCompat.isExternalMounted()) {
			throw new NoSdCardException();
		} else {			
			File dir = DeviceCompat.getBestStorageDir();
			if ((dir == null) || (!dir.isDirectory())) {
				throw new NoSdCardException();
			}
			TLog.debug("<IndexLoader>", "serialize()...");
			File oldFileF = null;
			File newFileF = null;
			File fileF = null;
			DataOutputStream os = null;
			try {
				File dirFile = new File(dir.getAbsolutePath() + "/.tplayer");
				if (!dirFile.isDirectory()) {
					dirFile.mkdirs();
				}
				fileF = new File(dir.getAbsolutePath() + "/.tplayer/media.idx");
				boolean canRename = true;
				if (fileF.isFile()) {
					// Keep the current index as a backup while the new one is written.
					oldFileF = new File(dir.getAbsolutePath() + "/.tplayer/media_old.idx");
					// A stale backup is deleted first, because renameTo onto an existing file can
					// fail.
					boolean canDel = false;
					if (!oldFileF.isFile()) {
						canDel = true;					
					} else if (oldFileF.delete()) {
						TLog.debug("<IndexLoader>", oldFileF.getName() + "found, delete OK");
						canDel = true;
					} else {
						TLog.warn("<IndexLoader>", oldFileF.getName() + " found, but fail to delete");
					}
					if (canDel) {
						if (!fileF.renameTo(oldFileF)) {
							TLog.warn("<IndexLoader>", "rename " + fileF.getName() + " to " + oldFileF.getName() + " Failed");
						} else {
							TLog.debug("<IndexLoader>", "rename " + fileF.getName() + " to " + oldFileF.getName() + " OK");
						}
					}
					
				}				
				newFileF = new File(dir.getAbsolutePath() + "/.tplayer/media_new.idx");	
				os = new DataOutputStream(new FileOutputStream(newFileF));
				indexData.writeTo(os);
				TLog.debug("<IndexLoader>", "write to new file OK");
				// Still true if the earlier rename to the backup failed, so the old file must be
				// deleted before the new one can take its name.
				if (fileF.isFile()) {
					if (!fileF.delete()) {
						TLog.warn("<IndexLoader>", fileF.getName() + " found, but fail to delete");
						canRename = false;
					} else {
						TLog.debug("<IndexLoader>", fileF.getName() + "found, delete OK");
					}
				}
				// This return still runs the finally block: media.idx is left in place and the
				// newly written file is deleted.
				if (!canRename) {
					return;
				}
				if (!newFileF.renameTo(fileF)) {
					TLog.warn("<IndexLoader>", "rename " + newFileF.getName() + " to " + fileF.getName() + " Failed");
				} else {
					TLog.debug("<IndexLoader>", "rename " + newFileF.getName() + " to " + fileF.getName() + " OK");
				}
				return;
			} catch (ScanException ex) {
				TLog.error("<IndexLoader>", ex.toString());
				throw new ScanException(PlayerLauncher.appContext.getString(R.string.tp_err_sdcard_no_enough_space));
			} catch (Exception ex) {
				TLog.error("<IndexLoader>", ex.toString());
				throw new SerializationException();
			} finally {
				try {
					if (os != null) {
						os.close();
					}
				} catch (IOException ex) {
					TLog.error("<IndexLoader>", ex.toString());
				} finally {
					try {
						// Restore the backup if the new index did not take its place, then remove leftovers.
						if ((!fileF.isFile()) && (oldFileF != null) && (oldFileF.isFile())) {
							if (oldFileF.renameTo(fileF)) {
								TLog.warn("<IndexLoader>", oldFileF.getName() + " rename to " + fileF.getName() + " OK");
							} else {
								TLog.error("<IndexLoader>", oldFileF.getName() + " rename to " + fileF.getName() + " Failed");
							}
						}
						if ((oldFileF != null) && (oldFileF.isFile())) {
							if (oldFileF.delete()) {
								TLog.debug("<IndexLoader>", "delete " + oldFileF.getName() + " OK");
							} else {
								TLog.warn("<IndexLoader>", "delete " + oldFileF.getName() + " Failed");
							}
						}
						if ((newFileF != null) && (newFileF.isFile())) {
							if (newFileF.delete()) {
								TLog.debug("<IndexLoader>", "delete " + newFileF.getName() + " OK");
							} else {
								TLog.warn("<IndexLoader>", "delete " + newFileF.getName() + " Failed");
							}
						}
					} catch (Exception ex) {
						TLog.error("<IndexLoader>", ex.toString());
					}
				}
			}
			
		}
	}
	
	/**
	 * Rejects "." and "..", hidden entries unless Prefs.indexDotprefix is set, the excluded system
	 * paths unless Prefs.indexSystem is set, and any folder that holds a .nomedia file. Path
	 * matching is by lower-cased absolute path, so "/SDCARD/Android" matches "/sdcard/android".
	 */
	public static boolean isScannable(File fileF) {
		return (!fileF.getName().equals(".")) 
				&& (!fileF.getName().equals("..")) 
				&& ((Prefs.indexDotprefix) || (!fileF.isHidden())) 
				&& ((Prefs.indexSystem) || 
						(!excludedPaths.contains(fileF.getAbsolutePath().toLowerCase())))&& 
						(!new File(fileF.getAbsolutePath(), ".nomedia").isFile());
	}
	
	/**
	 * Read order matters: readFrom fills the fields, and only then are initSnapshots and
	 * rebuildIndex run on them. An IOException from reading propagates after both streams are
	 * closed.
	 */
	public static IndexData load() throws NoSdCardException, IndexVersionException, IOException {
		if (!DeviceCompat.isExternalMounted()) {
			throw new NoSdCardException();
		} else {			
			File dir = DeviceCompat.getBestStorageDir();
			if ((dir == null) || (!dir.isDirectory())) {
				throw new NoSdCardException();
			}
			File fileF = new File(dir.getAbsolutePath() + "/.tplayer/media.idx");
			// With no main index, media_old.idx left by an interrupted serialize() is renamed into
			// place and read instead.
			if (!fileF.isFile()) {
				TLog.warn("<IndexLoader>", "file not found");
				File oldFileF = new File(dir.getAbsolutePath() + "/.tplayer/media_old.idx");
				if (!oldFileF.isFile()) {
					throw new FileNotFoundException();
				}
				TLog.verbose("<IndexLoader>", "found backup file");
				if (!oldFileF.renameTo(fileF)) {
					TLog.error("<IndexLoader>", "can't restore from backup");
					throw new FileNotFoundException();
				}
				TLog.warn("<IndexLoader>", "restore from backup");
			}	
			FileInputStream fin = null;
			DataInputStream in = null;
			try {
				fin = new FileInputStream(fileF.getAbsolutePath());
				in = new DataInputStream(fin);
				IndexData indexData = new IndexData();
				indexData.readFrom(in);
				indexData.initSnapshots();
				indexData.rebuildIndex();
				if (indexData.getIndexMap() != null) {
					TLog.verbose("<IndexLoader>", "initIndexMap" + indexData.getIndexMap());
				}					
				return indexData;	
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException ex) {
						TLog.error("<IndexLoader>", ex.toString());
					}
				}
				if (fin != null) {
					try {
						fin.close();
					} catch (IOException ex) {
						TLog.error("<IndexLoader>", ex.toString());
					}
				}
			}
			
		}
	}

	/**
	 * A null index returns false, so callers that have not loaded anything are never asked to
	 * reload.
	 */
	public static boolean isReloadNeeded(IndexData indexData) {
		if (indexData == null) {
			TLog.warn("<IndexLoader>", "Index not load");
			return false;
		}
		// timestamp holds the used-space figure recorded by reload(), so this is the change in
		// used storage, not a time. The limit 10485760 is 10 × 1024 × 1024 bytes, so a change from
		// 2,000,000,000 to 2,012,000,000 bytes (12,000,000) forces a reload.
		long dtt = Math.abs(DeviceCompat.getUsedSpace() - indexData.timestamp);
		if (dtt > 10485760L) {
			TLog.debug("<IndexLoader>", "Index needed be reload, " + FileInfo.formatSize(dtt) + " has changed (>" + FileInfo.formatSize(10485760L) + ")");
			return true;
		} 
		// A small change in used space can still hide renamed or replaced files, so each indexed
		// folder is rechecked.
		if (!isIndexValid(indexData)) {
			TLog.debug("<IndexLoader>", "Index needed be reload, isIndexValid() = false");
			return true;
		}		
		return false;
	}
	
	/**
	 * Hidden files count only when Prefs.indexDotprefix is set. Video must be at least 51200 bytes
	 * (50 KiB); audio is accepted only when Prefs.indexAllType is set and must be at least 5120
	 * bytes (5 KiB), so a 30,000-byte video is skipped.
	 */
	public static boolean isPlayableMedia(File fileF) {
		if ((Prefs.indexDotprefix) || (!fileF.isHidden())) {
			String mime = FileInfo.getMimeType(fileF.getName());
			if (Prefs.indexAllType) {
				return ((mime.startsWith("video/")) && 
						(fileF.length() >= 51200L)) || 
						((mime.startsWith("audio/")) && 
						(fileF.length() >= 5120L));
			}
			return (mime.startsWith("video/")) && 
					(fileF.length() >= 51200L);
		}
		return false;
	}
	
	/**
	 * Adds six folders under each storage root, lower-cased so that the lookup in isScannable is
	 * not case-sensitive.
	 */
	private static void initExcludedPaths() {
		String sdCardName = "";
		File[] storages = DeviceCompat.getStorageDirs();
		if (storages != null) {
			for (int i = 0; i < storages.length; i++) {
				sdCardName = storages[i].getAbsolutePath().toLowerCase();
				excludedPaths.add(sdCardName + "/lost.dir");
				excludedPaths.add(sdCardName + "/android");
				excludedPaths.add(sdCardName + "/brut.googlemaps");
				excludedPaths.add(sdCardName + "/navione");
				excludedPaths.add(sdCardName + "/picstore");
				excludedPaths.add(sdCardName + "/dbank/log");
			}
		}
	}
	
	/**
	 * Groups entries by directory, with an entry count and summed size for each, then rescans each
	 * directory and returns false if it is missing or empty, or if its playable file count or
	 * total length differs. For example, /a indexed with 100000- and 200000-byte files but now
	 * holding one 100000-byte file fails on the count, 1 against 2.
	 */
	private static boolean isIndexValid(IndexData indexData) {
		TLog.debug("<IndexLoader>", "checking if index is valid...");
		Map indexPaths = new HashMap();
		Map dirVolSize = new HashMap();
		// The loop bound comes from CacheIndex, not from the length of the arrays.
		int total = CacheIndex.getCount();
		TLog.debug("<IndexLoader>", "total index item: " + Integer.valueOf(total));
		int fileCount = 0;
		for (int i = 0; i < total; i++) {
			String s = indexData.directories[i];
			if ((s != null) && (s.length() != 0)) {
				if (indexPaths.containsKey(s)) {		
					indexPaths.put(s, Integer.valueOf(((Integer) indexPaths.get(s)).intValue() + 1));
					dirVolSize.put(s, Long.valueOf(((Long) dirVolSize.get(s)).longValue() + indexData.sizes[i]));
				} else {
					indexPaths.put(s, Integer.valueOf(1));
					dirVolSize.put(s, Long.valueOf(indexData.sizes[i]));					
					// Despite its name, this counts distinct directories, since it grows only when
					// a directory is first seen.
					fileCount++;
				}
			}
		}
		// With total 0 the map is empty and the index counts as valid. Entries that exist but all
		// have null or empty directories make it invalid.
		if ((total == 0) || (fileCount != 0)) {
			Iterator it = indexPaths.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry obj = (Map.Entry) it.next();
				String s = (String) obj.getKey();
				Integer tc = (Integer) obj.getValue();
				File dir = new File(s);
				if (!dir.isDirectory()) {
					TLog.warn("<IndexLoader>", dir + "/ not exists");
					return false;
				}
				
				File[] dirFiles = dir.listFiles();
				if ((dirFiles == null) || (dirFiles.length == 0)) {
					TLog.warn("<IndexLoader>", dir + "/ is empty (no files)");
					return false;
				}
				long dirVol = 0L;
				int fc = 0;
				for (File dirFile : dirFiles) {
					// Subfolders are skipped, so only files directly in the folder are compared,
					// using the same rule as isPlayableMedia.
					if ((!dirFile.isDirectory()) && (isPlayableMedia(dirFile))) {
						fc++;
						dirVol += dirFile.length();		
					}
				}
				if (fc != tc.intValue()) {
					TLog.warn("<IndexLoader>", "total amounts changed");
					return false;
				}
				if (dirVol != ((Long) dirVolSize.get(s)).longValue()) {
					TLog.warn("<IndexLoader>", "totle size changed");
					return false;
				}
			}
		} else {
			TLog.warn("<IndexLoader>", "Index need re-scan: no valid path found");
			return false;
		}
		return true;
	}

	/**
	 * Fills six parallel lists, where position i in each describes the same file. VideoStore
	 * entries come first, then a FileScanner pass over each storage root using the folder set from
	 * VideoStore. An error, or a StackOverflowError from deep trees, is only logged, so whatever
	 * was collected up to then still becomes the index.
	 */
	public final IndexData reload() throws NoSdCardException {
		File[] dfs = DeviceCompat.getStorageDirs();
		if (dfs == null) {
			throw new NoSdCardException();
		}
		TLog.debug("<IndexLoader>", "reload() begin");
		IndexData indexData = new IndexData();
		ArrayList fileNames = new ArrayList();
		ArrayList dirNames = new ArrayList();
		ArrayList fileKeys = new ArrayList();
		ArrayList dirKeys = new ArrayList();
		ArrayList fileSizes = new ArrayList();
		ArrayList fileTimestamps = new ArrayList();
		try {
			TLog.warn("<IndexLoader>", "reload() / total=" + Integer.valueOf(fileNames.size()) + " before VideoStore.append().");
			VideoStore.appendVideoInfo(fileNames, dirNames, fileKeys, dirKeys, fileSizes, fileTimestamps);
			TLog.warn("<IndexLoader>", "reload() / total=" + Integer.valueOf(fileNames.size()) + " after VideoStore.append().");
			FolderSet folderSet = VideoStore.getFolderSet();
			TLog.verbose("<IndexLoader>", "reload() / VideoStore.getFolderSet()=" + folderSet);
			IndexFileFilter filter = new IndexFileFilter(this, folderSet);
			for (int i = 0; i < dfs.length; i++) {
				File df = dfs[i];
				TLog.warn("<IndexLoader>", "reload() / dfs: " + df.getAbsolutePath());
				FileScanner.scanDirectory(fileNames, dirNames, fileKeys, dirKeys, fileSizes, fileTimestamps, df, filter);
				TLog.warn("<IndexLoader>", "reload() / total=" + Integer.valueOf(fileNames.size()) + " after dfs: " + df.getAbsolutePath());
			}
		} catch (StackOverflowError e) {
			TLog.debug("<IndexLoader>", "reload() Overflow: " + e.toString());
		} catch (Exception e) {
			TLog.debug("<IndexLoader>", "reload() error: " + e.toString());
		}
		// Every array is sized from the file-name count, so the other lists must have the same
		// length and hold Long values for sizes and times.
		int size = fileNames.size();
		indexData.lastUpdateTime = System.currentTimeMillis();
		// Records used storage space, which isReloadNeeded later compares against.
		indexData.timestamp = DeviceCompat.getUsedSpace();
		indexData.fileNames = ((String[]) fileNames.toArray(new String[size]));
		indexData.directories = ((String[]) dirNames.toArray(new String[size]));
		indexData.fileNameKeys = ((String[]) fileKeys.toArray(new String[size]));
		indexData.directoryKeys = ((String[]) dirKeys.toArray(new String[size]));
		indexData.sizes = new long[size];
		for (int i = 0; i < size; i++) {
			indexData.sizes[i] = ((Long)fileSizes.get(i)).longValue();			
		}
		indexData.modifiedTimes = new long[size];
		for (int i = 0; i < size; i++) {
			indexData.modifiedTimes[i] = ((Long)fileTimestamps.get(i)).longValue();
		}
		TLog.verbose("<IndexLoader>", "reload() / finished");
		return indexData;
	}

}
