/*
 * Plain mutable record describing a media file: a type code, path, file name, start time, total
 * and downloaded counters, and size. fromFile fills the path-derived fields and size from a
 * regular file and leaves startTime, total and downloaded at zero for setters to fill. The copy
 * constructor duplicates every field, and toString renders them for logging.
 */
package com.norbelia.android.player.model;

import com.norbelia.android.player.media.FileInfo;
import com.norbelia.android.player.media.TLog;
import com.norbelia.android.player.media.UrlUtil;

import java.io.File;
import java.io.IOException;

public final class MediaModel {
	
	private int type;
	private String path;
	private String fileName;
	private long startTime;
	private long total;
	private long downloaded;
	private long size;
	
	public MediaModel() {
	}
	
	/**
	 * Copies all seven fields; a null origin yields the same zero and null defaults as the
	 * no-argument constructor.
	 */
	public MediaModel(MediaModel origin) {
		if (origin != null) {
			type = origin.type;
			path = origin.path;
			fileName = origin.fileName;
			startTime = origin.startTime;
			downloaded = origin.downloaded;
			total = origin.total;
			size = origin.size;
		}
	}

	/**
	 * Returns null unless the file is a regular file. The path is the canonical path, falling back
	 * to the absolute path when resolving it throws IOException, and the type is
	 * UrlUtil.getUrlHash of that same path string.
	 */
	public static MediaModel fromFile(final File file) {
		if (file == null || !file.isFile())
			return null;
		String uri = null;
		try {
			uri = file.getCanonicalPath();
		} catch (IOException e) {
			TLog.error("<MM>", e.toString());
			uri = file.getAbsolutePath();
		}
		final MediaModel self = new MediaModel();
		self.type = UrlUtil.getUrlHash(uri, null);
		self.path = uri;
		self.fileName = file.getName();
		self.size = file.length();
		return self;
	}

	/**
	 * @return type
	 */
	public final int getType() {
		return type;
	}

	/**
	 * @param type 要设置的 type
	 */
	public final void setType(int type) {
		this.type = type;
	}

	/**
	 * @param downloaded 要设置的 downloaded
	 */
	public final void setDownloaded(long downloaded) {
		this.downloaded = downloaded;
	}

	/**
	 * @param size 要设置的 size
	 */
	public final void setSize(long size) {
		this.size = size;
	}

	/**
	 * @return total
	 */
	public final long getTotal() {
		return total;
	}

	/**
	 * @param total 要设置的 total
	 */
	public final void setTotal(long total) {
		this.total = total;
	}

	/**
	 * @return path
	 */
	public final String getPath() {
		return path;
	}

	/**
	 * @param path 要设置的 path
	 */
	public final void setPath(String path) {
		this.path = path;
	}

	/**
	 * @return fileName
	 */
	public final String getFileName() {
		return fileName;
	}

	/**
	 * @param fileName 要设置的 fileName
	 */
	public final void setFileName(String fileName) {
		this.fileName = fileName;
	}
	
	/**
	 * @return downloaded
	 */
	public final long getDownloaded() {
		return downloaded;
	}

	/**
	 * @return startTime
	 */
	public final long getStartTime() {
		return startTime;
	}

	/**
	 * @param startTime 要设置的 startTime
	 */
	public final void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	@Override
	public final String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("MediaModel");
		builder.append(" [");
		builder.append(total).append('/').append(downloaded);
		// Age is now minus startTime, so a startTime left at 0 reports the time since the epoch;
		// output looks like MediaModel [total/downloaded, age, fileName, path, size=N].
		builder.append(", ").append(FileInfo.formatAge(System.currentTimeMillis() - startTime));
		builder.append(", ");
		builder.append(fileName);
		builder.append(", ");
		builder.append(path);
		builder.append(", ");
		builder.append("size=").append(size);
		builder.append("]");
		return builder.toString();
	}

}
