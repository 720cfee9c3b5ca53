/*
 * Turns raw numbers into display text (sizes, bitrates, percentages, resolutions, durations, time
 * differences), parses size and age strings back into numbers, and builds the text for a media
 * info dialog. The time-difference text uses nine localized format strings held in static fields,
 * so init must run with a Context before formatAge, formatTime for another day, or getFileInfo's
 * time line produce any words. Paths are shown relative to storage roots: findSdCardIndex matches
 * a path against the roots from DeviceCompat, and stripSdRoot and getSdPrefixedName then remove
 * the root or add an "SDn: " prefix. showFileInfoDialog picks its text by MIME type: getVideoInfo
 * (cache first, then snapshot), AudioStore for audio, or getFileInfo for any other file.
 */
package com.norbelia.android.player.media;

import android.app.AlertDialog;
import android.content.Context;

import com.norbelia.android.player.app.PlayerLauncher;
import com.norbelia.android.player.app.R;
import com.norbelia.android.player.app.cache.CacheService;
import com.norbelia.android.player.index.SnapshotInfo;
import com.norbelia.android.player.service.cache.SnapshotUtil;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * FileInfo, 文件信息相关操作工具类
 */
public final class FileInfo {
	/**
	 * Becomes true only after init has loaded all nine strings below. Until then formatAge and
	 * formatElapsed return "".
	 */
	private static boolean initialized = false;

	// 缓存本地化文字
	private static String millisecondsUnit = null;
	/**
	 * formatElapsed passes each unit string a single long argument, so each is expected to hold
	 * one numeric placeholder.
	 */
	private static String secondsUnit = null;
	private static String minutesUnit = null;
	private static String hoursUnit = null;
	private static String daysUnit = null;
	private static String monthsUnit = null;
	private static String yearsUnit = null;
	/**
	 * formatAge passes the text from formatElapsed as the only argument to agoText or henceText.
	 */
	private static String agoText = null;
	private static String henceText = null;

	/**
	 * Returns the index of the storage root whose absolute path is a string prefix of
	 * lowerIdxPath. Returns -1 for null or empty input, or when no root matches. Null entries in
	 * sdCards are skipped.
	 */
	private static int findSdCardIndex(File[] sdCards, String lowerIdxPath) {
		int idx = -1;
		String tmpPath = null;

		if (lowerIdxPath == null || sdCards == null || lowerIdxPath.length() == 0 || sdCards.length == 0) {
			return idx;
		}

		if (null != sdCards && 0 != sdCards.length) {

			// With a single root the only possible results are 0 and -1.
			if (sdCards.length == 1) {
				if (null != sdCards[0]) {
					tmpPath = sdCards[0].getAbsolutePath();
				}
				if (null != tmpPath && lowerIdxPath.startsWith(tmpPath)) {
					return 0;
				}
				idx = -1; /* NOT FOUND */
			} else if (sdCards.length > 1) {

				// 注意：file.getAbsolutePath() 返回的字符串可能是动态生成的
				// 所以此处的对比不能用"=="

				// /storage/sdcard0
				// /storage/sdcard1
				// /external_sd/
				// /storage/external_SD/

				for (int i = 0; i < sdCards.length; i++) {
					TLog.verbose("<FileInfo>", "getSDCardPreffix()/SDCards:" + (null != sdCards[i] ? sdCards[i].getAbsolutePath() : null));
				}

				int len_first = 0;
				if (null != sdCards[0] && null != sdCards[0].getAbsolutePath()) {
					len_first = sdCards[0].getAbsolutePath().length();
				} else {
					len_first = 0;
				}
				TLog.verbose("<FileInfo>", "getSDCardPreffix()/len_first=" + len_first + ", first=" + (null != sdCards[0] ? sdCards[0].getAbsolutePath() : null));

				int len_last = 0;
				if (null != sdCards[sdCards.length - 1] && null != sdCards[sdCards.length - 1].getAbsolutePath()) {
					len_last = sdCards[sdCards.length - 1].getAbsolutePath().length();
				} else {
					len_last = 0;
				}
				TLog.verbose("<FileInfo>", "getSDCardPreffix()/len_last=" + len_last + ", last=" + (null != sdCards[sdCards.length - 1] ? sdCards[sdCards.length - 1].getAbsolutePath() : null));

				// 常规设备：卡名字符串长度: 内置存储 > 扩展存储; /external_sdcard/ >
				// /storage/sdcard1/
				if (len_first > len_last) {
					for (int i = 0; i < sdCards.length; i++) {
						tmpPath = null;
						
						if (null != sdCards[i]) {
							tmpPath = sdCards[i].getAbsolutePath();
						}
						if (null != tmpPath && lowerIdxPath.startsWith(tmpPath)) {
							return i;
						}
					}
				} else {
					// 反常规设备：卡名字符串长度: 扩展存储 > 内置存储; /storage/sdcard1/ >
					// /external_sdcard/
					for (int i = sdCards.length - 1; i >= 0; i--) {
						tmpPath = null;
						
						if (null != sdCards[i]) {
							tmpPath = sdCards[i].getAbsolutePath();
						}
						if (null != tmpPath && lowerIdxPath.startsWith(tmpPath)) {
							return i;
						}
					}
				}
			} else {
				idx = -1; /* NOT FOUND */
			}

		} else {
			idx = -1; /* NOT FOUND */
		}

		return idx;
	}

	/**
	 * Takes a fraction and returns a whole percent clamped to 1..100, or "" when the fraction is
	 * zero or negative. For example, 0.004 rounds to 0 and is raised to "1%", 0.456 gives "46%",
	 * and 1.5 gives "100%".
	 */
	public static String formatPercent(float fPercent) {
		String strPercent = "";
		
		if (fPercent <= 0) {
			strPercent = "";
		} else {
			int iPercent = Math.round(fPercent * 100f);
			// 强制要求百分数至少为1%
			if (iPercent <= 0) {
				iPercent = 1;
			}
			//强制要求百分数不超过100%
			if (iPercent > 100) {
				iPercent = 100;
			}
			
			strPercent = iPercent + "%";
		}

		return strPercent;
	}
	
	/**
	 * 格式化码率（格式样例： 128Kbps）
	 * 
	 * @param bitrate
	 * @return
	 */
	public static String formatBitrate(int bitrate) {
		// Units step by powers of 1024 and the result starts with a space. For example, 131072
		// gives " 128Kbps" and 1500000 / 1048576 = 1.43 gives " 1.4Mbps".
		String bps = "";
		if (bitrate <= 0) {
			return bps;
		}
		if (bitrate < 1024) {
			bps = String.format(" %dbps", Integer.valueOf(bitrate));
		} else if (bitrate < 1048576L) {
			bps = String.format(" %dKbps", Integer.valueOf(Math.round((float)bitrate / 1024f)));
		} else if (bitrate < 1073741824L) {
			bps = String.format(" %.1fMbps", Float.valueOf((float)bitrate / 1048576f));
		} else {
			bps = String.format(" %.1fGbps", Float.valueOf((float)bitrate / 1073741824f));
		}
		return bps;
	}

	/**
	 * 格式化视频分辨率（格式样例：1920x1080）
	 * 
	 * @param width
	 * @param height
	 * @return
	 */
	public static String formatResolution(int width, int height) {
		String resolution = "";
		// A zero or negative dimension means the size is unknown, so "" is returned.
		if (width <= 0 || height <= 0) {
			return resolution;
		}
		resolution = String.format("%dx%d", width, height);
		return resolution;
	}
	
	/**
	 * 字节数转为KB/MB
	 * @param size
	 * @return
	 */
	public static String formatSize(long size) {
		// Bands below 1024 carry no unit letter. Below 100K the value is whole K, below 10M it is
		// one-decimal M, and below 1G it is whole M. For example, 1536 gives round(1.5) = "2K",
		// 5000000 gives "4.8M" and 52428800 gives "50M". Negative sizes fall into the first band.
		if (size < 1024) {
			return String.format("%d", size);
		}
		
		if (size < 100L * 1024L) {
			return String.format("%dK", Math.round((float)size / 1024f));
		}
		
		if (size < 10L * 1024L * 1024L) {
			return String.format("%.1fM", (float)size / 1048576f);
		}

		if (size < 1024L * 1024L * 1024L) {
			return String.format("%dM", Math.round((float)size / 1048576f));
		}
		
		if (size < 1024L * 1024L * 1024L * 1024L) {
			return String.format("%.1fG", (float)size / 1073741824f);
		}
		
		// Values of 1024^4 and up are divided by 1024^4 and labelled "E", the same factor
		// parseSize applies to an "e" unit.
		return String.format("%.1fE", (float)size / 1099511627776f);
	}

	/**
	 * 获取视频码率/分辨率（先查CacheService缓存，再查SnapshotUtil）
	 * 
	 * @param file
	 * @return
	 */
	public static String getVideoInfo(File file) {
		String info = "";

		if (null == file) {
			return info;
		}

		TLog.verbose("<FileInfo>", "getVideoInfo()..." + file.getName());

		// 从CacheService缓存中获取视频码率/分辨率。
		String msgPrefix = "getVideoInfo(" + file.getName() + ") from CacheService";
		info = CacheService.getCachedVideoInfo(file);
		// An empty cached string counts as a miss, so the snapshot lookup still runs.
		if (null != info && info.length() > 0) {
			TLog.verbose("<FileInfo>", msgPrefix + " OK");
			return info;
		} else {
			TLog.verbose("<FileInfo>", msgPrefix + " failed");
		}

		// 从视频快照信息中获取视频码率/分辨率。
		msgPrefix = "getVideoInfo(" + file.getName() + ") from SnapshotUtil ";
		String filePath;
		try {
			// If the canonical path can't be resolved, the absolute path is used for the snapshot
			// lookup.
			filePath = file.getCanonicalPath();
		} catch (IOException e) {
			TLog.error("<FileInfo>", e.toString());
			filePath = file.getAbsolutePath();
		}
		
		TLog.verbose("<FileInfo>", msgPrefix + "| canonical:" + filePath);
		SnapshotInfo si = SnapshotUtil.getVideoInfo(filePath);
		if (null != si) {
			TLog.verbose("<FileInfo>", msgPrefix + "OK");
			// The dialog text is whatever SnapshotInfo's toString produces.
			info = String.valueOf(si);
			return info;
		} else {
			TLog.verbose("<FileInfo>", msgPrefix + "failed");
			info = "";
		}
		
		return info;
	}

	/**
	 * 获取文件后缀
	 * 
	 * @param fullPath
	 * @return
	 */
	public static String getFileExtension(String fullPath) {
		String ext = "";

		if (fullPath == null || fullPath.length() == 0) {
			ext = "";
			return ext;
		}

		// An extension is taken only when the last dot comes after the last "/" and is not the
		// final character. So "/x/movie.mkv" gives "mkv", while "/a.b/c" and "clip." give "".
		// Letter case is kept.
		int separator = fullPath.lastIndexOf("/");
		int dot = fullPath.lastIndexOf(".");
		if (separator < dot && dot + 1 < fullPath.length()) {
			ext = fullPath.substring(dot + 1, fullPath.length());
		}

		return ext;
	}

	/**
	 * 加SD卡前缀标记
	 * 
	 * @param fullPath
	 * @param sdCardsAtHandle
	 *            null表示使用DeviceCompat的返回
	 * @return
	 */
	public static String getSdPrefixedName(String fullPath, File[] sdCardsAtHandle) {
		String realName = null;
		String preffix = null;

		if (fullPath == null || fullPath.length() == 0) {
			return "";
		}

		// 去目录路径，保留文件名
		int idxOfFileSeparator = fullPath.lastIndexOf("/");
		// A path that ends in "/" or has no "/" is kept whole as the name.
		if (idxOfFileSeparator < 0 || idxOfFileSeparator >= fullPath.length() - 1) {
			realName = fullPath;
		} else {
			realName = fullPath.substring(idxOfFileSeparator + 1);
		}

		File[] tmpSdCards = null;
		// A null sdCardsAtHandle means the current roots from DeviceCompat are used.
		if (null == sdCardsAtHandle) {
			tmpSdCards = DeviceCompat.getStorageDirs();
		} else {
			tmpSdCards = sdCardsAtHandle;
		}

		if (null != tmpSdCards && 0 != tmpSdCards.length) {

			// 组合成带SDx: 前缀的文件名

			String lowerIdxPath = fullPath;
			int idxSd = findSdCardIndex(tmpSdCards, lowerIdxPath);

			if (idxSd < 0 || idxSd >= tmpSdCards.length) {
				// 忽略
			} else {
				// The prefix is added only when there is more than one root, and n is the 1-based
				// root index. With roots [sdcard0, sdcard1], "/storage/sdcard1/Movies/a.mp4"
				// becomes "SD2: a.mp4".
				if (tmpSdCards.length != 1) {
					preffix = "SD" + (idxSd + 1) + ": "; /* SDCARD-PREFFIX */
					realName = preffix + realName;
				}
			}

		}

		return realName;
	}

	/**
	 * 初始化缓存的本地化文字
	 * 
	 */
	public static void init(Context context) {
		// A null context clears the ready flag even if earlier loading succeeded.
		if (null == context) {
			TLog.warn("<FileInfo>", "init() failed: sContext is null");
			initialized = false;
			return;
		}

		// Once loaded, the strings are not reloaded, so a later call with a different Context
		// changes nothing.
		if (initialized) {
			return;
		}

		millisecondsUnit = context.getString(R.string.tp_util_fileinfo_milliseconds);
		// Strings load in a fixed order and loading stops at the first empty one. Strings already
		// assigned stay in their fields, but the ready flag remains false.
		if (null == millisecondsUnit || millisecondsUnit.length() == 0) {
			TLog.warn("<FileInfo>", "load util_fileinfo_milliseconds failed");
			initialized = false;
			return;
		}

		secondsUnit = context.getString(R.string.tp_util_fileinfo_seconds);
		if (null == secondsUnit || secondsUnit.length() == 0) {
			TLog.warn("<FileInfo>", "load util_fileinfo_seconds failed");
			initialized = false;
			return;
		}

		minutesUnit = context.getString(R.string.tp_util_fileinfo_minutes);
		if (null == minutesUnit || minutesUnit.length() == 0) {
			TLog.warn("<FileInfo>", "load util_fileinfo_minutes failed");
			initialized = false;
			return;
		}
		hoursUnit = context.getString(R.string.tp_util_fileinfo_hours);
		if (null == hoursUnit || hoursUnit.length() == 0) {
			TLog.warn("<FileInfo>", "load util_fileinfo_hours failed");
			initialized = false;
			return;
		}
		daysUnit = context.getString(R.string.tp_util_fileinfo_days);
		if (null == daysUnit || daysUnit.length() == 0) {
			TLog.warn("<FileInfo>", "load xx failed");
			initialized = false;
			return;
		}
		monthsUnit = context.getString(R.string.tp_util_fileinfo_months);
		if (null == monthsUnit || monthsUnit.length() == 0) {
			TLog.warn("<FileInfo>", "load util_fileinfo_days failed");
			initialized = false;
			return;
		}
		yearsUnit = context.getString(R.string.tp_util_fileinfo_years);
		if (null == yearsUnit || yearsUnit.length() == 0) {
			TLog.warn("<FileInfo>", "load util_fileinfo_years failed");
			initialized = false;
			return;
		}

		agoText = context.getString(R.string.tp_util_fileinfo_ago);
		if (null == agoText || agoText.length() == 0) {
			TLog.warn("<FileInfo>", "load util_fileinfo_ago failed");
			initialized = false;
			return;
		}

		henceText = context.getString(R.string.tp_util_fileinfo_hence);
		if (null == henceText || henceText.length() == 0) {
			TLog.warn("<FileInfo>", "load util_fileinfo_hence failed");
			initialized = false;
			return;
		}

		initialized = true;
		return;
	}

	public static void showFileInfoDialog(Context context, File file) {
		TLog.verbose("<FileInfo>", "fileInfoDialog()...");

		String info = "";
		// getMimeType returns "*.*" for unknown extensions, which routes such files to
		// getFileInfo. The file must be non-null because getName is called on it directly.
		String mimeType = getMimeType(file.getName());
		if (mimeType.startsWith("video/")) {
			info = getVideoInfo(file);
		} else if (mimeType.startsWith("audio/")) {
			info = AudioStore.getAudioInfo(context, file);
		} else {
			info = getFileInfo(context, file);
		}

		// The OK button has no listener, so it only dismisses the dialog.
		new AlertDialog.Builder(context).setTitle(R.string.tp_dialog_media_info_title).setIcon(android.R.drawable.ic_dialog_info).setPositiveButton(R.string.tp_dialog_ok, null)
				.setMessage(info).show();
	}

	/**
	 * 返回文件长度（长度未知时返回本地化提示文字）
	 * 
	 * @param length
	 * @return
	 */
	public static String formatLength(long length) {
		// A length of zero or less is treated as unknown. It shows the localized "unknown length"
		// text, or "" when PlayerLauncher.appContext is not set.
		if (length > 0) {
			return formatSize(length);
		} else {
			if (null != PlayerLauncher.appContext) {
				return PlayerLauncher.appContext.getString(R.string.tp_download_unknown_length);
			} else {
				return "";
			}
		}
	}

	/**
	 * 获取音频文件信息
	 * 
	 * @param context
	 * @param AVFile
	 * @return
	 */
	public static String getAudioInfo(Context context, File AVFile) {
		return AudioStore.getAudioInfo(context, AVFile);
	}

	/**
	 * 根据文件后缀获取MIME类型
	 * 
	 * @param fullpath
	 * @return
	 */
	public static String getMimeType(String fullpath) {
		// A missing or unregistered extension yields "*.*" rather than null, so callers can call
		// startsWith on the result.
		String type = "*.*";
		final String extension = getFileExtension(fullpath);
		final MimeTypeRegistry mimeReg = MimeTypeRegistry.getInstance();
		type = mimeReg.getMimeType(extension);
		if (type == null) {
			type = "*.*";
		}
		return type;
	}

	/**
	 * 支持解析 "10", "32B", "24.0KB", "2.0MB", "3.1GB", "9.1EB"
	 * 
	 * @param text
	 * @return
	 * @throws ParseException
	 */
	public static long parseSize(String text) throws ParseException {
		// The whole string must be a number, optionally negative with a decimal part, followed by
		// up to two letters with no spaces. Units are b/k/kb/m/mb/g/gb/e/eb in any case; anything
		// else, such as "3TB" or "10 KB", throws ParseException at offset 0. "2.0MB" gives 2 *
		// 1048576 = 2097152.
		Pattern pa = Pattern.compile("(-?\\d+\\.?\\d*)([\\w]{0,2})", Pattern.CASE_INSENSITIVE);
		Matcher ma = pa.matcher(text);

		if (ma.matches()) {
			double size = Double.parseDouble(ma.group(1));
			String unit = ma.group(2).toLowerCase();
			// Casting to long truncates fractions toward zero, so "1.7" gives 1.
			if (unit.equals("b") || unit.length() == 0) {
				return (long) size;
			} else if (unit.equals("k") || unit.equals("kb")) {
				return (long) (size * 1024D);
			} else if (unit.equals("m") || unit.equals("mb")) {
				return (long) (size * 1024D * 1024D);
			} else if (unit.equals("g") || unit.equals("gb")) {
				return (long) (size * 1024D * 1024D * 1024D);
			} else if (unit.equals("e") || unit.equals("eb")) {
				return (long) (size * 1024D * 1024D * 1024D * 1024D);
			}
		}

		throw new ParseException(text, 0);
	}

	/**
	 * 格式化时间戳（用于显示当前年月的时间）
	 * 
	 * @param timestamp
	 * @return 同一天： 11:46 ; 不同天：5.2h ago / 2.4d ago
	 */
	public static String formatTime(long timestamp) {
		String ts = null;

		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
		Date t1 = new Date(timestamp);
		long now = System.currentTimeMillis();
		Date t2 = new Date(now);
		// The deprecated Date getters compare year, month and day in the default time zone. Any
		// time on today's date, even a future one, shows as "HH:mm". Otherwise the difference goes
		// to formatAge: earlier times give ago text and later times give hence text.
		if (t1.getYear() == t2.getYear() && t1.getMonth() == t2.getMonth() && t1.getDate() == t2.getDate()) {
			ts = sdf.format(t1);
		} else {
			ts = formatAge(now - timestamp);
		}

		return ts;
	}

	public static String getFileInfo(Context context, File file) {
		TLog.verbose("<FileInfo>", "getFileInfo()...");

		String info = "";

		if (null == context) {
			return info;
		}

		// Directories and missing files give "", just like a null context.
		if (null == file || !file.isFile()) {
			return info;
		}

		String fileName = file.getName(); /* 文件名称 */
		String filePath = file.getParent();/* 文件所在目录路径 */
		String fileSize = formatSize(file.length());/* 文件大小 */
		// The age is now minus lastModified, so a modification time in the future yields the hence
		// form.
		long lastModified = System.currentTimeMillis() - file.lastModified(); /* 距最后修改的时长 */
		String fileTime = formatAge(lastModified);

		if (null != fileName) {
			fileName = fileName.trim();
			// Each part is appended with a leading "\n", so any non-empty result begins with a
			// newline.
			info += "\n" + context.getString(R.string.tp_snapshot_filename, fileName);
		}
		if (null != filePath) {
			filePath = FileInfo.stripSdRoot(filePath.trim()); /* 去除filePath中的sd根路径 */
			info += "\n" + context.getString(R.string.tp_snapshot_filepath, filePath);
		}
		if (null != fileSize) {
			fileSize = fileSize.trim();
			info += "\n" + context.getString(R.string.tp_snapshot_filesize, fileSize);
		}
		if (null != fileTime) {
			fileTime = fileTime.trim();
			info += "\n" + context.getString(R.string.tp_snapshot_filetime, fileTime);
		}

		return info;
	}

	/**
	 * 支持解析格式 "10", "32D", "90M", "2.0Y"
	 * 
	 * @param text
	 * @return
	 * @throws ParseException
	 */
	public static long parseAge(String text) throws ParseException {
		// Accepts one optional unit letter: none or d for days, h, w, m, or y. "m" means a 30-day
		// month, not minutes, and "y" means 360 days. For example, "90M" gives 90 * 2592000000 =
		// 233280000000 ms and "2.0Y" gives 62208000000 ms.
		Pattern pa = Pattern.compile("(-?\\d+\\.?\\d*)([\\w]{0,1})", Pattern.CASE_INSENSITIVE);
		Matcher ma = pa.matcher(text);

		if (ma.matches()) {
			double span = Double.parseDouble(ma.group(1));
			String unit = ma.group(2).toLowerCase();
			if (unit.equals("d") || unit.length() == 0) {
				return (long) (span * 1000 * 3600d * 24d);
			} else if (unit.equals("h")) {
				return (long) (span * 1000 * 3600d);
			} else if (unit.equals("w")) {
				return (long) (span * 1000 * 3600d * 24d * 7d);
			} else if (unit.equals("m")) {
				return (long) (span * 1000 * 3600d * 24d * 30d);
			} else if (unit.equals("y")) {
				return (long) (span * 1000 * 3600d * 24d * 360d);
			}
		}

		throw new ParseException(text, 0);
	}

	/**
	 * 格式化时间差(单位: 毫秒,正数表示ago, 其余表示hence)
	 * 
	 * @param span
	 * @return
	 */
	public static String formatAge(long span) {
		// 检查初始化
		if (!initialized) {
			return "";
		}

		// Only positive spans use the ago text. Zero and negative spans use the hence text with
		// the sign flipped. For example, 7200000 becomes a 2 in the hours unit, wrapped in
		// agoText.
		if (span > 0) {
			// <time ago>
			return String.format(agoText, formatElapsed(span));
		} else {
			// <time hence>
			return String.format(henceText, formatElapsed(-span));
		}
	}

	/**
	 * "总时长" (ms)
	 * 
	 * @param ms
	 * @return
	 */
	public static String formatTotalDuration(long ms) {
		String lenOfDisplay = "";

		// Milliseconds are truncated to whole seconds. Below 1 s, and at 24 h or more, the result
		// is "". Non-empty results end with a space. PlayerLauncher.appContext must be set. For
		// example, 3725000 ms gives 3725 s, which is 1 hour and (3725 / 60) % 60 = 2 minutes.
		long seconds = ms / 1000;

		if (seconds < 1) {
			// 不足 1 秒返回空串
			return "";
		}

		if (seconds < 60) {
			lenOfDisplay = String.format(PlayerLauncher.appContext.getString(R.string.tp_util_fileinfo_total_seconds), seconds) + " ";
		} else if (seconds < 60 * 60) {
			lenOfDisplay = String.format(PlayerLauncher.appContext.getString(R.string.tp_util_fileinfo_total_minutes_seconds), seconds / 60, seconds % 60) + " ";
		} else if (seconds < 60 * 60 * 24) {
			lenOfDisplay = String.format(PlayerLauncher.appContext.getString(R.string.tp_util_fileinfo_total_hours_minutes), seconds / (60 * 60), (seconds / 60) % 60) + " ";
		} else {
			return "";
		}

		return lenOfDisplay;
	}
	
	/**
	 * 去除路径中的SD卡根名（多卡时替换为 "SDx: " 前缀）
	 * 
	 * @return
	 */
	public static String stripSdRoot(String fullPath) {
		
		String stripedPath = null;

		if (null == fullPath || 0 == fullPath.length()) {
			stripedPath = "";
			return stripedPath;
		}
		
		File[] tmpSdCards = DeviceCompat.getStorageDirs();
		if (null != tmpSdCards && 0 != tmpSdCards.length) {

			// 去除SDCards的Path
			String lowerIdxPath = fullPath;
			// The same root matching as getSdPrefixedName is used, but here the root text is
			// replaced inside the full path instead of the path being cut to its last segment.
			int idxSd = findSdCardIndex(tmpSdCards, lowerIdxPath);

			if (idxSd < 0 || idxSd >= tmpSdCards.length) {
				stripedPath = fullPath;
			} else {
				String sdRootPath = null;
				sdRootPath = tmpSdCards[idxSd].getAbsolutePath();

				// With one root the root text is removed, so "/storage/sdcard0/Movies" becomes
				// "/Movies". With several roots it becomes "SD2: /Movies" for the second root.
				// String.replace acts on every occurrence of the root text.
				if (tmpSdCards.length == 1) {
					stripedPath = fullPath.replace(sdRootPath, "");
				} else {
					stripedPath = fullPath.replace(sdRootPath, "SD" + (idxSd + 1) + ": "); /* SDCARD-PREFFIX */
				}
			}
		} else {
			/* 获取卡信息失败（忽略） */
			stripedPath = fullPath;
		}

		return stripedPath;
	}
	
	/**
	 * 格式化时间差
	 * 
	 * @param span
	 * @return
	 */
	private static String formatElapsed(long span) {

		// 检查初始化
		if (!initialized) {
			return "";
		}

		// Bands use truncating division with 30-day months and 360-day years. For example, 90000
		// ms is in the minute band and gives 1. The later bands cast to long because
		// 30*24*60*60*1000 = 2592000000 exceeds Integer.MAX_VALUE, while 24*60*60*1000 = 86400000
		// still fits in an int.
		if (span < 1000) {
			return String.format(millisecondsUnit, span);
		} else if (span < 60 * 1000) {
			return String.format(secondsUnit, span / 1000);
		} else if (span < 60 * 60 * 1000) {
			return String.format(minutesUnit, span / (1000 * 60));
		} else if (span < 24 * 60 * 60 * 1000) {
			return String.format(hoursUnit, span / (1000 * 60 * 60));
		} else if (span < (long) 30 * 24 * 60 * 60 * 1000) {
			return String.format(daysUnit, span / ((long) 24 * 60 * 60 * 1000));
		} else if (span < (long) 12 * 30 * 24 * 60 * 60 * 1000) {
			return String.format(monthsUnit, span / ((long) 30 * 24 * 60 * 60 * 1000));
		} else {
			return String.format(yearsUnit, span / ((long) 12 * 30 * 24 * 60 * 60 * 1000));
		}
	}

	// 目录名显示名称转换
	public static String getDisplayPath(String path) {
		// Returns the last path segment, with an "SDn: " prefix when several storage roots exist.
		return getSdPrefixedName(path, null /* 使用 DeviceCompat.getStorageDirs() */);
	}
}
