package com.norbelia.android.player.media;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 播放时间格式化
 * */
public final class TimeFormatter {
	/**数值格式化类*/
	public static DecimalFormat decimalFormat = null;
	/** 日期格式化类 */
	private static SimpleDateFormat dateFormat = null;
	
	/**
	 * 格式化播放时间长度<br>
	 * 小于1秒或不小于24小时的时间长度视为无效，返回"00:00"<br>
	 * 不足1秒的部分进位为1秒<br>
	 * 不足1小时的格式为 mm:ss，否则为 h:mm:ss 或 hh:mm:ss
	 * 
	 * @param duration
	 *            时间长度，单位为毫秒
	 * @return String 格式化的播放长度时间
	 */
	public static String formatDuration(long duration) {
		//处理无效的时间长度
		if (duration < 1000 || duration >= 86400000) {//非法时间值(无效时间值)
			return "00:00";
		}
		
		String strDuration = null;

		// Rounds any partial second up: 1001 ms becomes 2000, giving "00:02"; 3599500 ms becomes
		// 3600499, giving "1:00:00" rather than "59:59".
		duration += 999;// 不足1秒的部分进位为1秒
		long sec = (duration / 1000) % 60;// 秒
		long min = (duration / 60000) % 60;// 分钟
		// The range check keeps hour at most 24 after rounding up.
		long hour = duration / 3600000;// 小时
		
		//先转化最大单位
		if (hour > 9) {// 两位小时
			strDuration = String.format("%02d:%02d:%02d", hour, min, sec);
		} else if (hour > 0) {// 一位小时
			// Hours 1 to 9 print as one digit, e.g. "1:05:09".
			strDuration = String.format("%01d:%02d:%02d", hour, min, sec);
		} else {//0位小时、分到秒之间
			strDuration = String.format("%02d:%02d", min, sec);
		}

		return strDuration;
	}
	
	/**
	 * 格式化当前日期<br>
	 * 日期格式对象只在首次调用时按参数创建，之后的调用沿用该格式
	 * @param sPattern 日期格式
	 * */
	public static String formatDate(String sPattern) {
		if (dateFormat == null) {
			dateFormat = new SimpleDateFormat(sPattern);
		}

		return dateFormat.format(new Date());
	}
}
