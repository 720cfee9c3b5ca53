/*
 * Callbacks that EventHandler invokes on its handler thread for prepare, completion, buffering,
 * seek, video size, download and error events.
 */
package com.norbelia.media;

public interface PlayerListener {
	void onPrepared(TPlayerServer player);

	void onCompletion(TPlayerServer player);
	void onBufferingStart(TPlayerServer player);

	void onBufferingEnd(TPlayerServer player);

	void onDownloadError(String path);

	void onSeekComplete(TPlayerServer player,int position);

	void onVideoSizeChanged(Object player,int width,int height);

	void onError(TPlayerServer player,int what,int extra);

}
