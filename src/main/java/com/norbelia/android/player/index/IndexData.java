/*
 * Holds a media index as parallel per-entry arrays and maps each entry's full path to its array
 * position. readFrom fills the arrays from a stream and writeTo saves them back in the same
 * layout, leaving out removed entries. After loading, initSnapshots and rebuildIndex prepare the
 * snapshot slots and the path map. rename, removePath and updateSnapshot then find an entry
 * through the map and change its slot in place.
 */
package com.norbelia.android.player.index;

import com.norbelia.android.player.app.PlayerLauncher;
import com.norbelia.android.player.app.R;
import com.norbelia.android.player.media.DeviceCompat;
import com.norbelia.android.player.media.PinyinConverter;
import com.norbelia.android.player.media.ScanException;
import com.norbelia.android.player.media.TLog;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;

public final class IndexData {
	/**
	 * Entry i is described by position i across these arrays; a null file name marks a removed
	 * entry, and the key arrays hold Pinyin forms of the names and directories.
	 */
	String[] fileNames = null;
	String[] directories = null;
	String[] fileNameKeys = null;
	String[] directoryKeys = null;
	long[] sizes = null;
	long[] modifiedTimes = null;
	/**
	 * Stays -1 until read from a stream, and is set to the current time on each rename or remove.
	 */
	long lastUpdateTime = -1L;
	long timestamp = 0;
	/**
	 * Stays null until initSnapshots runs, and until then updateSnapshot returns false.
	 */
	SnapshotInfo[] snapshots = null;

	/**
	 * Maps full path "directory/name" to an Integer array position, as filled in by rebuildIndex.
	 */
	private ConcurrentHashMap indexMap = new ConcurrentHashMap();

	public final File getFile(int i) {
		return isEntryValid(i) ? new File(directories[i] + "/" + fileNames[i])
				: null;
	}

	public final ConcurrentHashMap getIndexMap() {
		return this.indexMap;
	}

	final void readFrom(DataInputStream dis) throws IndexVersionException,
			IOException {
		// Only format 1 is accepted; anything else aborts before any array is replaced.
		int prefix = dis.readInt();
		if (prefix != 1) {
			throw new IndexVersionException(this);
		}
		lastUpdateTime = dis.readLong();
		timestamp = dis.readLong();
		int i = dis.readInt();
		fileNames = new String[i];
		directories = new String[i];
		fileNameKeys = new String[i];
		directoryKeys = new String[i];
		sizes = new long[i];
		modifiedTimes = new long[i];
		String lastDirectory = null;
		for (int j = 0; j < i; j++) {
			fileNames[j] = dis.readUTF();
			// A true flag means this entry's directory is the same as the one before it, so no
			// directory string follows in the stream.
			boolean sameAsLast = dis.readBoolean();
			if (!sameAsLast) {
				directories[j] = dis.readUTF();
				lastDirectory = directories[j];
			} else {
				directories[j] = lastDirectory;
			}
			// Keys are not stored in the stream and are rebuilt from the names on each read.
			fileNameKeys[j] = PinyinConverter.toPinyin(fileNames[j]);
			directoryKeys[j] = PinyinConverter.toPinyin(directories[j]);
			sizes[j] = dis.readLong();
			modifiedTimes[j] = dis.readLong();
		}
		TLog.verbose("<IndexData>", "read() / totals: " + i);
	}

	final void writeTo(DataOutputStream dos) throws ScanException, IOException {
		// rough estimate of the serialized size: header plus every entry
		long szRequired = 24L;
		long szAvailable = DeviceCompat.getAvailableSpace(DeviceCompat
				.getBestStorageDir());
		if (fileNames != null) {
			for (int j = 0; j < fileNames.length; j++) {
				int i = fileNames[j] == null ? 0 : fileNames[j].length();
				szRequired += 8L + i;
				i = fileNames[j] == null ? 0 : directories[j].length();
				szRequired = szRequired + 8L + i + 8L + 8L;
			}
		}
		// Checked before anything is written, so a shortage leaves the stream untouched.
		if (szAvailable < szRequired) {
			throw new ScanException(PlayerLauncher.appContext
					.getString(R.string.tp_err_sdcard_no_enough_space));
		}

		dos.writeInt(1);
		dos.writeLong(lastUpdateTime);
		dos.writeLong(timestamp);
		// The header counts the records written: removed (null) slots are skipped below.
		int i = 0;
		for (int j = 0; j < count(); j++)
			if (fileNames[j] != null)
				i++;

		dos.writeInt(i);
		String lastDirectory = null;
		for (int j = 0; j < count(); j++)
			if (fileNames[j] != null) {
				dos.writeUTF(fileNames[j]);
				// Mirrors the flag that readFrom expects: the directory is written only when it
				// differs from the last one written.
				if (directories[j] == lastDirectory)
					dos.writeBoolean(true);
				else {
					dos.writeBoolean(false);
					dos.writeUTF(directories[j]);
					lastDirectory = directories[j];
				}
				dos.writeLong(sizes[j]);
				dos.writeLong(modifiedTimes[j]);
			}
		TLog.verbose("<IndexData>", "write() / totals: " + i);
	}

	public final boolean containsPath(String path) {
		return (indexMap != null) && (indexMap.containsKey(path));
	}

	public final boolean updateSnapshot(String path, SnapshotInfo snapInfo) {
		if ((path == null) || (snapInfo == null)) {
			return false;
		}
		if ((indexMap == null) || (!indexMap.containsKey(path))) {
			return false;
		}
		int pos = ((Integer) indexMap.get(path)).intValue();
		if ((snapshots == null) || (pos < 0) || (pos >= snapshots.length)) {
			return false;
		}
		TLog.verbose("<IndexData>", "updateSnapInfo(" + path + ")");
		snapshots[pos] = snapInfo;
		return true;
	}

	/**
	 * The new path comes first; the entry keeps its position and sizes, and only its name,
	 * directory and keys change, so "/sdcard/b.mp3" gives name "b.mp3" and directory "/sdcard".
	 */
	public final boolean rename(String newPath, String oldPath) {
		if ((oldPath == null) || (newPath == null) || (indexMap == null)
				|| (!indexMap.containsKey(oldPath))) {
			return false;
		}

		int pos = ((Integer) indexMap.get(oldPath)).intValue();
		if ((pos < 0) || (pos >= count())) {
			return false;
		}
		TLog.verbose("<IndexData>", "rename(" + newPath + "," + oldPath + ")");

		File file = new File(newPath);
		fileNames[pos] = file.getName();
		directories[pos] = file.getParent();
		fileNameKeys[pos] = PinyinConverter.toPinyin(fileNames[pos]);
		directoryKeys[pos] = PinyinConverter.toPinyin(directories[pos]);
		lastUpdateTime = System.currentTimeMillis();
		indexMap.remove(oldPath);
		indexMap.put(newPath, Integer.valueOf(pos));
		return true;
	}

	/**
	 * Only paths not yet in the map are added, so existing keys keep the positions they already
	 * have.
	 */
	public final void rebuildIndex() {
		int cnt = count();
		for (int i = 0; i < cnt; i++)
			if (isEntryValid(i)) {
				String fullPath = directories[i] + "/" + fileNames[i];
				if ((indexMap != null) && (!indexMap.containsKey(fullPath)))
					indexMap.put(fullPath, Integer.valueOf(i));
			}
	}

	public final boolean isEntryValid(int pos) {
		return (fileNames != null)
				&& (directories != null)
				&& (pos >= 0)
				&& (pos < fileNames.length)
				&& (fileNames.length == directories.length)
				&& (fileNames[pos] != null) && (directories[pos] != null);
	}

	/**
	 * The slot is only nulled, not shifted out, so count and other entries' positions stay valid
	 * until the next write and read.
	 */
	public final boolean removePath(String path) {
		if ((indexMap == null) || (!indexMap.containsKey(path))) {
			return false;
		}
		int pos = ((Integer) indexMap.get(path)).intValue();
		if ((pos < 0) || (pos >= count())) {
			return false;
		}
		TLog.verbose("<IndexData>", "remove(" + path + ")");
		fileNames[pos] = null;
		directories[pos] = null;
		lastUpdateTime = System.currentTimeMillis();
		indexMap.remove(path);
		return true;
	}

	/**
	 * Each call replaces any earlier snapshots with empty slots; an empty index keeps the old
	 * value.
	 */
	final void initSnapshots() {
		if ((fileNames == null) || (fileNames.length == 0)) {
			return;
		}

		snapshots = new SnapshotInfo[fileNames.length];
		TLog.verbose("<IndexData>", "initializeSnapshot OK");
	}

	/**
	 * Removed slots are still counted.
	 */
	final int count() {
		return fileNames == null ? 0 : fileNames.length;
	}
}
