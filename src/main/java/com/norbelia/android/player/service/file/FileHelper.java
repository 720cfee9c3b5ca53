/*
 * Static file utilities for the download code: appending bytes to an open RandomAccessFile,
 * creating a file with its directories, choosing a default directory by extension, deleting files
 * and reading sizes. loadProperties reads key:value pairs from the raw system resource, and
 * loadDataBaseInit reads non-comment lines from the database_init.properties asset. Both keep
 * their streams in the three public static fields and release them through closeStreams, so one
 * load must finish before another starts. When a write cannot happen, checkSpace turns missing or
 * full storage into MediaException or ScanException.
 */
package com.norbelia.android.player.service.file;

import android.content.Context;

import com.norbelia.android.player.app.PlayerLauncher;
import com.norbelia.android.player.app.R;
import com.norbelia.android.player.media.DeviceCompat;
import com.norbelia.android.player.media.MediaException;
import com.norbelia.android.player.media.ScanException;
import com.norbelia.android.player.media.TLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class FileHelper {
	/**
	 * These are set while a loader reads and reset to null by closeStreams. A field stays non-null
	 * only if its own close threw.
	 */
	public static InputStream inputStream = null;
	public static Reader reader = null;
	public static BufferedReader bufferedReader = null;
	/**
	 * getDirForFile uses index 1 for ordinary names and index 2 for .apk names. Each entry ends
	 * with a slash because createFile joins dir and name directly.
	 */
	public final static String[] defaultDirs = {
		"/sdcard/TTDownload/image/",
		"/sdcard/TTDownload/multimedia/",
		"/sdcard/TTDownload/installapk/",
		"/sdcard/TTDownload/other/"
	};
	
	// 追加写入.
	public static int appendToFile(RandomAccessFile file, byte[] data) throws ScanException, MediaException {
		// Returns data.length on success, 0 for null data, and -1 when the file is null or the
		// seek or write fails. In both -1 cases checkSpace runs first and may throw instead, which
		// is how callers learn whether storage was missing or full.
		int written = 0;
		if (data != null) {
			if (file != null) {
				try {
					// Seeking to the current length before each write makes every call append,
					// even if the file pointer was moved elsewhere.
					file.seek(file.length());
					file.write(data);
				} catch (IOException e) {
					TLog.warn("<FileHelper>", "writeFile() / seek() or write failed: " + e.toString());
					checkSpace(data);
					return -1;
				}
				written = data.length;
			} else {
				checkSpace(data);
				written = -1;
			}
		}
		return written;
	}

	/**
	 * dir and name are concatenated with no separator added, so dir must end with one.
	 * createNewFile is tried only when the directory was missing or the file absent. Its failure
	 * is only logged, so the returned File may not exist.
	 */
	public static File createFile(String dir, String name) {
		File dirFile = new File(dir);
		File file = new File(dir + name);
		boolean create = false;
		
		if (!dirFile.isDirectory()) {// 判断是否创建过文件夹.
			dirFile.mkdirs();
			create = true;
		} else if (!file.exists()) {
			create = true;
		}
		
		if (create) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				TLog.warn("<FileHelper>", "createNewFile()" + name + " failed: " + e.toString());
			}
		}
		return file;
	}

	public static String getDirForFile(String fileName) {
		String dir;
		
		if (fileName.endsWith(".apk")) {
			dir = defaultDirs[2];
		} else {
			dir = defaultDirs[1];
		}
		return dir;
	}

	public static HashMap loadSystemProperties() {
		HashMap map;

		// Falls back to an empty map when the application context is not set yet.
		if (PlayerLauncher.appContext != null) {
			map = loadProperties(PlayerLauncher.appContext);
		} else {
			map = new HashMap();
		}
		return map;
	}
	
	public static HashMap loadProperties(Context context) {
		HashMap map = new HashMap();
		try {
			if (context != null) {
				inputStream = context.getResources().openRawResource(R.raw.system);
				reader = new InputStreamReader(inputStream);
				bufferedReader = new BufferedReader(reader);
				String line;
				int separator;
				
				// Blank lines and lines starting with # are skipped. Every other line is split at
				// its first colon, so "a:b:c" maps a to "b:c", and lines without a colon are
				// dropped. Key and value are not trimmed around the colon, and a repeated key
				// keeps its last value.
				while ((line = bufferedReader.readLine()) != null) {
					line = line.trim();
					if (!(line.equals("") || line.charAt(0) == '#')) {
						separator = line.indexOf(':');
						if (separator != -1) {
							map.put(line.substring(0, separator),line.substring(separator + 1));
						}
					}
				}
			} else {
				TLog.warn("<FileHelper>", "context is null");
			}
		} catch (IOException e) {
			TLog.warn("<FileHelper>", "loadProperties() /  failed: " + e.toString());
		} finally {
			// This runs whether reading succeeded or not, so the shared stream fields are closed
			// and cleared before the next loader uses them.
			closeStreams();
		}
		return map;
	}
	
	/**
	 * Throws MediaException when external storage is not mounted. Otherwise it throws
	 * ScanException when data.length is at least the free space of the best storage dir. When
	 * there is room it returns quietly, and appendToFile then just reports -1.
	 */
	private static void checkSpace(byte[] data) throws ScanException, MediaException {
		if (!DeviceCompat.isExternalMounted()) {
			throw new MediaException(
					PlayerLauncher.appContext.getString(R.string.tp_err_sdcard_unavailable));
		} else {
			if (data.length >= DeviceCompat.getAvailableSpace(DeviceCompat.getBestStorageDir())) {
				throw new ScanException(PlayerLauncher.appContext.getString(R.string.tp_err_sdcard_no_enough_space));
			}
		}
	}
	
	public static List loadDataBaseInit() {
		List lines = new ArrayList(150);
		try {
			// The asset is opened through the static application context, so that context must be
			// set before this call. Only IOException is caught.
			inputStream = PlayerLauncher.appContext.getAssets().open("database_init.properties");
			reader = new InputStreamReader(inputStream);
			bufferedReader = new BufferedReader(reader);
			String line;
			while ((line = bufferedReader.readLine()) != null) {
				line = line.trim();
				if (!(line.equals("") || line.charAt(0) == '#')) {
					lines.add(line);
				}
			}
		} catch (IOException e) {
			TLog.warn("<FileHelper>", "loadDataBaseInit() /  failed: " + e.toString());
		} finally {
			closeStreams();
		}
		return lines;
	}

	public static boolean deleteFile(String path) {
		File file = new File(path);
		if (file.exists()) {
			// A path that does not exist counts as success.
			return file.delete();
		}
		return true;
	}

	public static long getFileSize(String path) {
		long fileSize = 0;
		File file = new File(path);
		// Directories and missing paths give 0, since only regular files report a length.
		if (file.isFile()) {
			fileSize = file.length();
		}
		return fileSize;
	}
	
	/**
	 * Closes the outermost reader first. Each field is set to null only after its own close
	 * succeeds.
	 */
	private static void closeStreams() {
		if (bufferedReader != null) {
			try {
				bufferedReader.close();
				bufferedReader = null;
			} catch (IOException e) {
				TLog.warn("<FileHelper>","closeStream() / bufferedReader.close(); failed: " + e.toString());
			}
		}
		if (reader != null) {
			try {
				reader.close();
				reader = null;
			} catch (IOException e) {
				TLog.warn("<FileHelper>","closeStream() / reader.close() failed: " + e.toString());
			}
		}
		if (inputStream != null) {
			try {
				inputStream.close();
				inputStream = null;
			} catch (IOException e) {
				TLog.warn("<FileHelper>","closeStream() / inputStream.close() failed: " + e.toString());
			}
		}
	}
}
