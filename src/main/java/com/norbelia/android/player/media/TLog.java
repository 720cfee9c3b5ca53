/*
 * Sends log calls to android.util.Log under the single tag "tplayer", prefixing each message with
 * "J" and the caller's tag in angle brackets. Verbose, debug and info output stay off until
 * enableAll is called. Warn and error output are governed by separate flags that start on and are
 * never changed in this class.
 */
package com.norbelia.android.player.media;

import android.util.Log;

/**
 * TLog, 日志工具类
 */
public final class TLog {
	
	private static boolean errorEnabled = true;
	
	private static boolean isLoggingEnabled = true;

	// 默认不打印 INFO/DEBUG/VERBOSE 级别信息
	private static boolean infoEnabled = false;
	private static boolean debugEnabled = false;
	private static boolean verboseEnabled = false;

	private static String tag = "tplayer";

	/**
	 * 开启 VERBOSE、DEBUG、INFO 级别日志
	 */
	public static void enableAll() {
		verboseEnabled = true;
		debugEnabled = true;
		infoEnabled = true;
	}

	/**
	 * Reports only the three levels that enableAll switches on; warn and error are not counted.
	 */
	public static boolean isAnyEnabled() {
		return verboseEnabled || debugEnabled || infoEnabled;
	}

	public static void verbose(String logTag, String msg) {
		if (verboseEnabled) {
			Log.v(tag, formatMessage(logTag, msg), null);
		}
	}

	public static void debug(String logTag, String msg) {
		if (debugEnabled) {
			Log.d(tag, formatMessage(logTag, msg), null);
		}
	}

	public static void info(String logTag, String msg) {
		if (infoEnabled) {
			Log.i(tag, formatMessage(logTag, msg), null);
		}
	}

	public static void warn(String logTag, String msg) {
		warnWithCause(logTag, msg, null);
	}

	public static void error(String logTag, String msg) {
		errorWithCause(logTag, msg, null);
	}

	public static void warnWithCause(String logTag, String msg, Throwable cause) {
		if (isLoggingEnabled) {
			Log.w(tag, formatMessage(logTag, msg), cause);
		}
	}

	public static void errorWithCause(String logTag, String msg, Throwable cause) {
		if (errorEnabled) {
			Log.e(tag, formatMessage(logTag, msg), cause);
		}
	}
	
	private static String formatMessage(String logTag, String msg) {
		// "<FileInfo>" with "x" gives "J<FileInfo> - x", and "Net" gives "J<Net> - x". logTag must
		// be non-null because startsWith is called on it.
		StringBuffer sb = new StringBuffer();
		
		sb.append("J");
		
		if (!logTag.startsWith("<")) {
			sb.append("<");
		}
		sb.append(logTag);
		
		if (!logTag.endsWith(">")) {
			sb.append(">");
		}
		
		sb.append(" - ").append(msg);
		
		return sb.toString();
	}
}
