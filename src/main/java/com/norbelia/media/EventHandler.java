/*
 * Delivers player events, posted as Messages by TPlayerServer.postEventFromNative, to the
 * PlayerListener registered on the server. Each message's what selects the callback. Error and
 * video-size events carry a Map of Integer values in obj, seek events carry a boxed Integer, and
 * the rest carry no payload. The listener field is read when each message is handled, so events
 * that arrive while it is null are logged and dropped, and buffering updates and unknown codes
 * reach no callback.
 */
package com.norbelia.media;

import android.os.Handler;
import android.os.Message;

import com.norbelia.android.player.media.TLog;

import java.util.Map;

/**
 * Built through Handler's no-argument constructor, so it binds to the Looper of the thread that
 * constructs the TPlayerServer; that thread must have one.
 */
final class EventHandler extends Handler {
	private static final String TAG = "<TPlayerServer>";
	/**
	 * The server supplies the listener and raw path, and player is the object handed to callbacks;
	 * TPlayerServer passes itself for both.
	 */
	final TPlayerServer server;
	private TPlayerServer player;

	public EventHandler(TPlayerServer owner, TPlayerServer mediaPlayer) {
		server = owner;
		player = mediaPlayer;
	}

	@Override
	public final void handleMessage(Message msg) {
		if (server.mProxyListener == null) {
			TLog.warn(TAG, "handleMessage()/mProxyListener is null");
			return;
		} else {
			TLog.warn(TAG, "msg.what = " + msg.what);
		}
		switch (msg.what) {

		case TPlayerServer.MEDIA_DOWNLOAD_ERROR:
			TLog.verbose(TAG, "TPlayerListener recv MEDIA_DOWNLOAD_ERROR");
			// Passes the stream URL stored by setSaveName, which is still null if that method was
			// never called.
			server.mProxyListener.onDownloadError(server.mRawPath);
			break;
		case TPlayerServer.MEDIA_PREPARED:
			TLog.verbose(TAG, "TPlayerListener recv MEDIA_PREPARED");
			server.mProxyListener.onPrepared(player);
			return;

		case TPlayerServer.MEDIA_PLAYBACK_COMPLETE:
			TLog.verbose(TAG,
					"TPlayerListener recv MEDIA_PLAYBACK_COMPLETE");
			server.mProxyListener.onCompletion(player);
			return;
		case TPlayerServer.MEDIA_BUFFERING_UPDATE:
			TLog.verbose(TAG, "TPlayerListener recv MEDIA_BUFFERING_UPDATE");
			return;

		case TPlayerServer.MEDIA_SEEK_COMPLETE:
			TLog.verbose(TAG, "TPlayerListener recv MEDIA_SEEK_COMPLETE");
			if (msg.obj != null) {
				int pos = ((Integer) (msg.obj)).intValue();
				server.mProxyListener.onSeekComplete(player, pos);
			}
			return;

		case TPlayerServer.MEDIA_SET_VIDEO_SIZE:
			TLog.verbose(TAG, "TPlayerListener recv MEDIA_SET_VIDEO_SIZE");
			if (msg.obj != null) {
				// Keys come from postEventFromNative, with width from arg1 and height from arg2;
				// if either key is missing, the callback is skipped.
				@SuppressWarnings("unchecked") Map < String, Integer > map = (Map < String, Integer > )(msg.obj);
				Integer width = map.get("width");
				Integer height = map.get("height");
				TLog.info(TAG, "handleMessage()/width = " + width
						+ ", height = " + height);
				if (width != null && height != null) {
					int iWidth = width.intValue();
					int iHeight = height.intValue();
					server.mProxyListener.onVideoSizeChanged(player, iWidth,
							iHeight);
				}
			}
			return;

		case TPlayerServer.MEDIA_INFO_BUFFERING_START:
			TLog.verbose(TAG,
					"TPlayerListener recv MEDIA_INFO_BUFFERING_START");
			server.mProxyListener.onBufferingStart(player);
			return;

		case TPlayerServer.MEDIA_INFO_BUFFERING_END:
			TLog.verbose(TAG,
					"TPlayerListener recv MEDIA_INFO_BUFFERING_END");
			server.mProxyListener.onBufferingEnd(player);
			return;

		case TPlayerServer.MEDIA_ERROR:
			TLog.warn(TAG, "TPlayerListener recv MEDIA_ERROR");

			if (msg.obj != null) {
				@SuppressWarnings("unchecked") Map < String, Integer > map = (Map < String, Integer > )msg.obj;
				Integer what = map.get("what");
				Integer extra = map.get("extra");
				// onError always receives MEDIA_ERROR as what; the native error code is in extra.
				if (what != null && extra != null) {
					int iWhat = what.intValue();
					int iExtra = extra.intValue();
					server.mProxyListener.onError(player, iWhat, iExtra);
				} else {
					TLog.warn(TAG, "what or extra is null");
				}
			} else {
				TLog.warn(TAG, "msg.obj is null");
			}
			return;

		default:
			return;
		}
	}
}
