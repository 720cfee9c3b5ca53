/*
 * Marks a proxied download as failed when the player reports a download error for its URL.
 * onDownloadError looks the URL up in DownloadService.proxyTasks. It advances the player's
 * recorded downloaded length to the current position if that lies within the media length. It then
 * sets status 5 and asks the service to refresh the notification for that player.
 */
package com.norbelia.android.player.app;

import com.norbelia.android.player.media.TLog;
import com.norbelia.media.PlayerListener;
import com.norbelia.media.TPlayerServer;

/**
 * Only onDownloadError acts; every other player callback is empty.
 */
final class DownloadPlayerListener implements PlayerListener {

	final DownloadService service;

	private DownloadPlayerListener(final DownloadService theService) {
		this.service = theService;
	}

	DownloadPlayerListener(final DownloadService theService, byte unused) {
		this(theService);
	}

	@Override
	public final void onCompletion(com.norbelia.media.TPlayerServer player) {
	}

	@Override
	public final void onDownloadError(String mediaUrl) {
		TLog.warn("<DownloadService>", "onDownloadError(" + mediaUrl + ")");

		// proxyTasks is a static map held by DownloadService; a null map or an unknown URL ends
		// the call with no change.
		if (null == DownloadService.proxyTasks) {
			TLog.warn("<DownloadService>", "map is null");
			return;
		}
		TPlayerServer player = (TPlayerServer) DownloadService.proxyTasks
				.get(mediaUrl);
		if (null == player) {
			// target URL not in downloading list
		} else {
			// The part already fetched stays counted: the 1 s check reads no position once failed.
			long position = player.getCurrentPosition();
			// Example: downLen 400, position 700, length 1000 gives downLen 700; position 1200 or
			// 300 leaves it at 400.
			if (position > player.getDownLen() && position <= player.getLength()) {
				player.setDownLen(position);
			}
			// 5 is the same failure code DownloadHandler assigns on its failure message.
			player.setStatus(5);
			TLog.warn("<DownloadService>", "onDownloadError(" + mediaUrl 
					+ ") / " + "DOWN_FAIL");
			this.service.updateNotification(player);
			TLog.warn("<DownloadService>", "onDownloadError(" + mediaUrl 
					+ ") / " + this.service.getString(R.string.tp_notify_download_failed_to_connect_server, player.name));
		}
	}

	@Override
	public final void onSeekComplete(com.norbelia.media.TPlayerServer player,
			int position) {
	}

	@Override
	public final void onError(com.norbelia.media.TPlayerServer player,
			int what, int extra) {
	}

	@Override
	public final void onVideoSizeChanged(Object player, int width, int height) {
	}

	@Override
	public final void onBufferingEnd(
			com.norbelia.media.TPlayerServer player) {
	}

	@Override
	public final void onBufferingStart(
			com.norbelia.media.TPlayerServer player) {
	}

	@Override
	public final void onPrepared(com.norbelia.media.TPlayerServer player) {
	}

}
