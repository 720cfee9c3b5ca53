package com.norbelia.media;

/**
 * Callbacks arrive on the thread of TPlayerServer's EventHandler Looper, after native events are
 * queued.
 */
public interface PlayerListener {
	void onPrepared2(TPlayerServer player);

	void onCompletion(TPlayerServer player);
	void onBufferingStart2(TPlayerServer player);

	void onBufferingEnd2(TPlayerServer player);

	void onDownloadError2(String path);

	void onSeekComplete2(TPlayerServer player,int position);

	void onVideoSizeChanged2(Object player,int width,int height);

	void onError2(TPlayerServer player,int what,int extra);

}
