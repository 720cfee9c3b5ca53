package com.norbelia.android.player.cache;

import android.app.ProgressDialog;
import android.os.Build;

import com.norbelia.android.player.app.R;

public final class DownloadSettings {

	public static int thumbWidth = 152;
	public static int thumbHeight = 88;

	/**
	 * DownloadService.estimateTrafficCost reads the fields below as its durations in seconds
	 * (sessionTimeout default, retryDelay minimum) and rates in bytes per second (bufferSizeLarge
	 * default per frameBytes of picture, read/write/copyBufferSize for ipad m3u8/mp4/flv,
	 * scaledBufferSize for 3g, bufferSizeSmall minimum); the streaming download keeps minFreeSpace
	 * free and assumes maxCacheSize when the size is unknown.
	 */
	public static long sessionTimeout = 5400L;
	public static long retryDelay = 30;
	public static long bufferSizeLarge = 80 * 1024;
	public static long bufferSizeSmall = 8 * 1024;
	/**
	 * One 240x320 frame at 3 bytes per pixel is 230,400 bytes.
	 */
	public static long frameBytes = 240 * 320 * 3;
	/**
	 * These three copy bufferSizeLarge once at class init. Later changes to bufferSizeLarge do not
	 * reach them.
	 */
	public static long readBufferSize = bufferSizeLarge;
	public static long writeBufferSize = bufferSizeLarge;
	public static long copyBufferSize = bufferSizeLarge;
	/**
	 * Uses long arithmetic, so there is no overflow. 81,920 * 153,600 / 230,400 = 54,613 after
	 * integer division. It must stay below frameBytes, since static fields initialise in textual
	 * order.
	 */
	public static long scaledBufferSize = bufferSizeLarge * 480 * 320 / frameBytes;
	public static long minFreeSpace = 100 * 1024 * 1024;
	public static long maxCacheSize = 50 * 1024 * 1024;

	public final static String[] imageExtensions = { ".png", ".gif", ".jpg", ".bmp", ".jpeg" };
	public final static String[] audioExtensions = { ".mp3" };
	public final static String[] videoExtensions = { ".3gp", ".mp4", ".m3u", ".m3u8" };
	public final static String[] mediaExtensions = { ".png", ".gif", ".jpg", ".bmp", ".jpeg", ".apk", ".mp3", ".3gp",
			".mp4", ".m3u", ".m3u8" };
	public final static String[] packageExtensions = { ".apk", ".sis", ".jar" };
	public final static String[] mimeTypes = { "application/x-bmp", "image/jpeg", "audio/mp3", "video/mpeg4",
			"image/png" };
	public final static String[] mimeSubtypes = { "bmp", "jpeg", "mp3", "mp4", "png" };
	public static final String sdkVersion = Build.VERSION.SDK;

	public static ProgressDialog progressDialog = null;
	public static int downloadNotificationLayout = R.layout.tp_notification_download;
	public static int playerNotificationLayout = R.layout.tp_notification_player;

	/**
	 * The player's pause notification id, and the top-right bar's item height as a fraction of
	 * its width.
	 */
	public static int notificationId = 1000;
	public static int barNumerator = 2;
	public static int barDenominator = 3;
}
