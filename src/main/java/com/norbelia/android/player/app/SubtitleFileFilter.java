package com.norbelia.android.player.app;

import java.io.File;
import java.io.FilenameFilter;

final class SubtitleFileFilter implements FilenameFilter {
	
	private final String baseName;
	
	SubtitleFileFilter(String baseName) {
		this.baseName = baseName;
	}
	
	@Override
	public final boolean accept(File dir, String filename) {
		// The length check rejects a bare ".srt".
		if (null != filename && filename.length() > 4 && 
				(filename.toLowerCase().endsWith(".srt") || 
				filename.toLowerCase().endsWith(".ass"))) {
			String name = filename.substring(0, filename.length() - 4);
			// For base "Movie", both "Movie.en.SRT" and "Movie.ass" pass; a directory named like a
			// subtitle fails the isFile check.
			if (null != name && name.contains(baseName) && 
					new File(dir, filename).isFile()) {
				return true;
			}
		}
		return false;
	}

}
