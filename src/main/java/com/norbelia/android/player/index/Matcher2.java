package com.norbelia.android.player.index;

import android.os.Handler;
import android.os.Message;

import com.norbelia.android.player.media.TLog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * One search term over the media index: a regular expression (the filter ranges) or a keyword
 * typed in the search box, matched without regard to case. A keyword that is no valid expression
 * is matched literally. An entry is a result when every term is found in its name, the pinyin key
 * of its name, its folder or the pinyin key of its folder; hits in the name are highlighted.
 * match() runs on a background thread and posts 601 (started), 602 (one HighlightedTitle in obj),
 * 603 (finished) and 604 (no index data) to the handler given to init().
 */
public final class Matcher2 {
	private static final String TAG = "<Matcher>";
	private static final int MSG_MATCH_START = 601;
	private static final int MSG_MATCH_FOUND = 602;
	private static final int MSG_MATCH_FINISHED = 603;
	private static final int MSG_MATCH_NODATA = 604;

	private static Handler handler = null;
	private static Thread worker = null;

	private final Pattern pattern;

	public Matcher2(String regexOrKeyword) {
		Pattern p;
		try {
			p = Pattern.compile(regexOrKeyword, Pattern.CASE_INSENSITIVE);
		} catch (PatternSyntaxException e) {
			p = Pattern.compile(Pattern.quote(regexOrKeyword), Pattern.CASE_INSENSITIVE);
		}
		pattern = p;
	}

	public static void init(Handler h) {
		handler = h;
	}

	/**
	 * Stops the search in progress, if any, and starts a new one over the given terms.
	 */
	public static synchronized void match(Matcher2[] entries) {
		reset();
		worker = new Thread(new TaskRunnable(entries));
		worker.setPriority(Thread.MIN_PRIORITY);
		worker.start();
	}

	/**
	 * Stops the search in progress; it posts nothing more.
	 */
	public static synchronized void reset() {
		if (worker != null) {
			worker.interrupt();
			worker = null;
		}
	}

	/**
	 * Posts for the search in progress only: a worker that reset() or a newer match() has replaced
	 * may still be past its interrupt check, and its rows would join the new result set.
	 */
	private static synchronized void sendMessage(int what, Object obj) {
		if (handler != null && Thread.currentThread() == worker) {
			Message.obtain(handler, what, obj).sendToTarget();
		}
	}

	/**
	 * The search itself, run by TaskRunnable on the worker thread.
	 */
	static void runMatch(Matcher2[] entries) {
		sendMessage(MSG_MATCH_START, null);
		int count = CacheIndex.getCount();
		if (entries == null || count == 0) {
			TLog.warn(TAG, "match()/no data");
			sendMessage(MSG_MATCH_FINISHED, null);
			sendMessage(MSG_MATCH_NODATA, null);
			return;
		}
		int found = 0;
		for (int i = 0; i < count; i++) {
			if (Thread.currentThread().isInterrupted()) {
				TLog.debug(TAG, "match()/interrupted at " + i);
				return;
			}
			// Removed entries keep their slot with a null name.
			if (CacheIndex.getName(i) == null || CacheIndex.getPath(i) == null
					|| !CacheIndex.isAvailable(i)) {
				continue;
			}
			HighlightedTitle title = new HighlightedTitle(i);
			boolean matched = true;
			for (int j = 0; j < entries.length && matched; j++) {
				matched = entries[j].matches(i, title);
			}
			if (matched) {
				found++;
				sendMessage(MSG_MATCH_FOUND, title);
			}
		}
		TLog.debug(TAG, "match()/found " + found + " of " + count);
		sendMessage(MSG_MATCH_FINISHED, null);
	}

	private boolean matches(int index, HighlightedTitle title) {
		boolean found = false;
		Matcher m = pattern.matcher(CacheIndex.getName(index));
		while (m.find()) {
			found = true;
			if (m.end() > m.start()) {
				title.highlightRange(m.start(), m.end());
			}
		}
		return found || find(CacheIndex.getTitle(index)) || find(CacheIndex.getPath(index))
				|| find(CacheIndex.getAlbum(index));
	}

	private boolean find(String text) {
		return text != null && pattern.matcher(text).find();
	}
}
