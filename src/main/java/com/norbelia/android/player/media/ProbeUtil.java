package com.norbelia.android.player.media;

/**
 * Whether a stream of an unknown site must be probed before the engine is chosen: an m3u8
 * stream, as UrlUtil tells it from the URL alone.
 */
public final class ProbeUtil {

	public static boolean isJniProbeNeeded(String url) {
		return UrlUtil.isM3u8Stream(null, url);
	}
}
