package com.norbelia.android.player.media;

import com.norbelia.android.player.cache.DownloadSettings;

/**
 * Files the platform player handles itself, told by their extension (DownloadSettings.videoExtensions).
 */
public final class AVFileUtil {

	public static boolean isAndroidAVFile(String path) {
		if (null == path) {
			return false;
		}
		String lower = path.toLowerCase();
		for (int i = 0; i < DownloadSettings.videoExtensions.length; i++) {
			if (lower.endsWith(DownloadSettings.videoExtensions[i])) {
				return true;
			}
		}
		return false;
	}
}
