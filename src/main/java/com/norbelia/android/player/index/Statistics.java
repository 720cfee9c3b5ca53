/*
 * Keeps per-key playback statistics and uses them to choose between two playback engines: eight
 * counters split by engine (android or ffmpeg), by proxy use and by outcome, plus a snapshot of
 * the last play. update records an outcome and marks the object dirty. preferPlayer reads the
 * counters and the snapshot to return player id 1 or 2. parseStatistics and toRecordString convert
 * between the fields and a 15-field comma-separated record. load and save move that record in and
 * out of the "statistics" SharedPreferences under key, and both do nothing while
 * PlayerLauncher.appContext is null, so the usual order is construct, load, update, save.
 */
package com.norbelia.android.player.index;

import android.content.Context;
import android.content.SharedPreferences;

import com.norbelia.android.player.app.PlayerLauncher;
import com.norbelia.android.player.media.FileInfo;
import com.norbelia.android.player.media.TLog;

import java.util.Date;
import java.util.StringTokenizer;

public final class Statistics {
	private static final String TAG = "<Statistics>";
	/**
	 * Preference key under which the record is stored; when null, preferPlayer returns its input
	 * unchanged and getRecord returns null.
	 */
	String key = null;
	public long androidSucceeded = 0;
	public long androidFailed = 0;
	public long ffmpegSucceeded = 0;
	public long ffmpegFailed = 0;
	public long androidSucceededWithProxy = 0;
	public long androidFailedWithProxy = 0;
	public long ffmpegSucceededWithProxy = 0;
	public long ffmpegFailedWithProxy = 0;
	public long lastPlayTime = -1;
	public boolean lastPlayFailed = false;
	public boolean lastPlayUsingAndroid = false;
	public boolean lastPlayWithProxy = false;
	public boolean lastPlayPaused = false;
	public boolean lastPlayCompleted = false;
	public String lastPlayUrl = null;
	/**
	 * Cached serialized form of the fields; null after a reset until update or getRecord rebuilds
	 * it.
	 */
	String record = null;
	/**
	 * Set by update and cleared by save and load, so save writes only when something changed since
	 * the last save or load.
	 */
	boolean dirty = false;

	/**
	 * Starts from the reset state. Stored data is read only when load is called.
	 */
	public Statistics(final String _key) {
		key = _key;
		parseStatistics(null);
	}

	public final String getKey() {
		return key;
	}

	public final String update(final long time, final boolean fail,
			final boolean withAndroid, final boolean withProxy,
			final boolean showPause, final boolean completed,
			final String _url) {
		// Absolute distance, so a time earlier than lastPlayTime also counts as an interval.
		final long intervalInMs = Math.abs(time - lastPlayTime);
		// The last-play snapshot is replaced when there is none yet, when a day or more has
		// passed, or when the new play failed or used android. A successful ffmpeg play within 24
		// hours of the snapshot leaves the snapshot alone but is still counted below.
		if (-1 == lastPlayTime || intervalInMs >= 24 * 3600 * 1000 || fail
				|| withAndroid) {
			lastPlayTime = time;
			lastPlayFailed = fail;
			lastPlayUsingAndroid = withAndroid;
			lastPlayWithProxy = withProxy;
			lastPlayPaused = showPause;
			lastPlayCompleted = completed;
			lastPlayUrl = _url;
			// The logged line is empty after the arrow unless the snapshot has both a time and a
			// non-empty URL.
			final String lastPlay = new StringBuilder(key).append("->update()/")
					.append(
							-1 != lastPlayTime && null != lastPlayUrl
									&& lastPlayUrl.length() != 0 ? new StringBuilder(
											new Date(lastPlayTime).toString())
											.append(",").append(lastPlayUrl)
											.append(",").append(
													lastPlayFailed ? 1 : 0)
											.append(",").append(
													lastPlayUsingAndroid ? 1
															: 0).append(",")
											.append(lastPlayWithProxy ? 1 : 0)
											.append(",").append(
													lastPlayPaused ? 1 : 0)
											.append(",").append(
													lastPlayCompleted ? 1 : 0)
											.toString()
									: "").toString();
			TLog.verbose(TAG, lastPlay);
		}
		// Exactly one of the eight counters is incremented. The returned degree is the new count
		// over the total of that engine-and-proxy bucket. For example, with androidFailed 2 and
		// androidSucceeded 3, an android failure without proxy gives "3/6".
		final boolean failOrSuccess = fail;
		String degree = "";
		if (failOrSuccess) {
			if (withAndroid) {
				if (withProxy) {
					androidFailedWithProxy++;
					degree = new StringBuilder(degree).append(
							androidFailedWithProxy).append("/").append(
							androidFailedWithProxy + androidSucceededWithProxy)
							.toString();
				} else {
					androidFailed++;
					degree = new StringBuilder(degree).append(androidFailed)
							.append("/").append(
									androidFailed + androidSucceeded)
							.toString();
				}
			} else {
				if (withProxy) {
					ffmpegFailedWithProxy++;
					degree = new StringBuilder(degree).append(
							ffmpegFailedWithProxy).append("/").append(
							ffmpegFailedWithProxy + ffmpegSucceededWithProxy)
							.toString();
				} else {
					ffmpegFailed++;
					degree = new StringBuilder(degree).append(ffmpegFailed)
							.append("/").append(
									ffmpegFailed + ffmpegSucceeded).toString();
				}
			}
		} else {
			if (withAndroid) {
				if (withProxy) {
					androidSucceededWithProxy++;
					degree = new StringBuilder(degree).append(
							androidSucceededWithProxy).append("/").append(
							androidFailedWithProxy + androidSucceededWithProxy)
							.toString();
				} else {
					androidSucceeded++;
					degree = new StringBuilder(degree).append(androidSucceeded)
							.append("/").append(
									androidFailed + androidSucceeded)
							.toString();
				}
			} else {
				if (withProxy) {
					ffmpegSucceededWithProxy++;
					degree = new StringBuilder(degree).append(
							ffmpegSucceededWithProxy).append("/").append(
							ffmpegFailedWithProxy + ffmpegSucceededWithProxy)
							.toString();
				} else {
					ffmpegSucceeded++;
					degree = new StringBuilder(degree).append(ffmpegSucceeded)
							.append("/").append(
									ffmpegFailed + ffmpegSucceeded).toString();
				}
			}
		}
		TLog.verbose(TAG, new StringBuilder(key)
				.append("->update()/").append(
						new StringBuilder(androidSucceeded + "").append(",")
								.append(androidFailed).append(",").append(
										ffmpegSucceeded).append(",").append(
										ffmpegFailed).append(",").append(
										androidSucceededWithProxy).append(",")
								.append(androidFailedWithProxy).append(",")
								.append(ffmpegSucceededWithProxy).append(",")
								.append(ffmpegFailedWithProxy).toString())
				.toString());
		// The record is rebuilt and marked dirty so that save persists this update. Until save
		// runs, the change lives only in memory.
		record = toRecordString();
		dirty = true;
		return degree;
	}

	// player ids: 1 = native android player, 2 = jni (ffmpeg) player
	public final int preferPlayer(final int preferPlayer,
			final boolean withProxy) {
		// The decision takes two steps. A last play within 24 hours of now decides alone when it
		// used android: success keeps android (1) and failure switches to ffmpeg (2). Otherwise
		// the failure ratios of the bucket matching withProxy are compared, with a random boost.
		int newPlayer = preferPlayer;
		if (null != key) {
			final long intervalInMs = Math.abs(System.currentTimeMillis()
					- lastPlayTime);
			boolean androidFailINTheLatestDay = false;
			boolean androidSucceedINTheLatestDay = false;
			boolean ffmpegFailINTheLatestDay = false;
			boolean ffmpegSucceedINTheLatestDay = false;
			// lastPlayTime of -1 (never played) gives a huge interval, so it is never treated as
			// recent; the snapshot's proxy flag is not checked here.
			if (intervalInMs < 24 * 3600 * 1000) {
				final boolean failOrSuccess = lastPlayFailed;
				final boolean withAndroid = lastPlayUsingAndroid;
				if (withAndroid) {
					if (failOrSuccess) {
						androidFailINTheLatestDay = true;
					} else {
						androidSucceedINTheLatestDay = true;
					}
				} else {
					if (failOrSuccess) {
						ffmpegFailINTheLatestDay = true;
					} else {
						ffmpegSucceedINTheLatestDay = true;
					}
				}
			}
			final boolean usable = androidFailINTheLatestDay
					|| androidSucceedINTheLatestDay
					|| ffmpegFailINTheLatestDay || ffmpegSucceedINTheLatestDay;
			String guess = "";
			if (androidFailINTheLatestDay)
				guess += "android failed";
			if (androidSucceedINTheLatestDay)
				guess += "android succeeded";
			if (ffmpegFailINTheLatestDay)
				guess += "ffmepg failed";
			if (ffmpegSucceedINTheLatestDay)
				guess += "ffmepg succeeded";
			guess += usable ? " on the latest day ("
					+ FileInfo.formatAge(intervalInMs) + "). "
					: " No record on the latest day. ";
			guess += " " + "last_play_failed=" + lastPlayFailed + ", "
					+ "last_play_using_android=" + lastPlayUsingAndroid + ", "
					+ "last_play_with_proxy=" + lastPlayWithProxy;
			final String guessByDate = new StringBuilder(key).append(
					"->preferPlayer()/").append(guess).toString();
			TLog.info(TAG, guessByDate);
			if (androidSucceedINTheLatestDay) {
				newPlayer = 1;
				TLog.info(TAG, new StringBuilder(key).append(
						"->preferPlayer()/android (by latest), ").append(record)
						.toString());
			} else {
				if (androidFailINTheLatestDay) {
					newPlayer = 2;
					TLog.info(TAG, new StringBuilder(key).append(
							"->preferPlayer()/ffmpeg (by latest), ").append(
							record).toString());
				} else {
					// Degrees stay 0 for an engine with no tries, so an untried ffmpeg competes
					// only through its random boost.
					float androidFailDegree = 0;
					float androidSucceedDegree = 0;
					float ffmpegFailDegree = 0;
					float ffmpegSucceedDegree = 0;
					long androidHistory = 0;
					long ffmpegHistory = 0;
					if (withProxy) {
						{
							final long androidFailed = androidFailedWithProxy;
							final long androidSucceeded = androidSucceededWithProxy;
							final long androidTried = androidFailed
									+ androidSucceeded;
							androidHistory = androidTried;
							final long ffmpegFailed = ffmpegFailedWithProxy;
							final long ffmpegSucceeded = ffmpegSucceededWithProxy;
							final long ffmpegTried = ffmpegFailed
									+ ffmpegSucceeded;
							ffmpegHistory = ffmpegTried;
							if (androidTried > 0) {
								androidFailDegree = 1F * androidFailedWithProxy
										/ androidTried;
								androidSucceedDegree = 1 - androidFailDegree;
							}
							if (ffmpegTried > 0) {
								ffmpegFailDegree = 1F * ffmpegFailedWithProxy
										/ ffmpegTried;
								ffmpegSucceedDegree = 1 - ffmpegFailDegree;
							}
						}
					} else {
						{
							final long androidFailed = this.androidFailed;
							final long androidSucceeded = this.androidSucceeded;
							final long androidTried = androidFailed
									+ androidSucceeded;
							androidHistory = androidTried;
							final long ffmpegFailed = this.ffmpegFailed;
							final long ffmpegSucceeded = this.ffmpegSucceeded;
							final long ffmpegTried = ffmpegFailed
									+ ffmpegSucceeded;
							ffmpegHistory = ffmpegTried;
							if (androidTried > 0) {
								androidFailDegree = 1F * androidFailed
										/ androidTried;
								androidSucceedDegree = 1 - androidFailDegree;
							}
							if (ffmpegTried > 0) {
								ffmpegFailDegree = 1F * ffmpegFailed
										/ ffmpegTried;
								ffmpegSucceedDegree = 1 - ffmpegFailDegree;
							}
						}
					}
					// Each success degree gets up to 0.2 of random jitter, so close cases can go
					// either way from call to call.
					androidSucceedDegree = (float) (androidSucceedDegree + 0.2 * Math.random());
					ffmpegSucceedDegree = (float) (ffmpegSucceedDegree + 0.2 * Math.random());
					final String guessByUsage = String.format(
							"android: %.1f, %.1f, %d; ffmpeg: %.1f, %.1f, %d",
							androidFailDegree, androidSucceedDegree,
							androidHistory, ffmpegFailDegree,
							ffmpegSucceedDegree, ffmpegHistory);
					// ffmpeg is chosen only if android has history, its failure ratio beats
					// ffmpeg's and exceeds 0.2, and its boosted success is lower. Example: android
					// 4 of 5 failed gives 0.8 and 0.2 to 0.4, ffmpeg 1 of 10 failed gives 0.1 and
					// 0.9 to 1.1, so 2 is chosen.
					final boolean noAndroidHistory = (androidHistory <= 0);
					final boolean androidFailDegreeTooHigh = androidFailDegree > ffmpegFailDegree
							&& androidFailDegree > 0.2;
					final boolean androidNotGoodChoice = androidSucceedDegree < ffmpegSucceedDegree;
					if (!noAndroidHistory && androidFailDegreeTooHigh
							&& androidNotGoodChoice) {
						newPlayer = 2;
						TLog.info(TAG, new StringBuilder(key).append(
								"->preferPlayer()/ffmpeg (by usage + random), ")
								.append(guessByUsage).toString());
						TLog.info(TAG, new StringBuilder(key).append(
								"->preferPlayer()/ffmpeg (by usage + random), ")
								.append(record).toString());
					} else {
						// In this branch the result is always 1 or 2, whatever value was passed
						// in.
						newPlayer = 1;
						TLog
								.info(TAG, new StringBuilder(key).append(
										"->preferPlayer()/android (by usage + random), ")
										.append(guessByUsage).toString());
						TLog
								.info(TAG, new StringBuilder(key).append(
										"->preferPlayer()/android (by usage + random), ")
										.append(record).toString());
					}
				}
			}
			// The adjustment is logged only when the choice differs from the caller's preferred
			// player.
			if (newPlayer != preferPlayer)
				TLog.info(TAG, new StringBuilder("adjustByUsage()/")
						.append(key).append(" auto adjust to ").append(
								1 == newPlayer ? "natie"
										: 2 == newPlayer ? "jni"
												: "unknown").append(" engine (")
						.append(withProxy ? "with" : "no").append(" proxy")
						.append(") by usage").toString());
		}
		return newPlayer;
	}

	/**
	 * A null or empty record resets every field to its default and leaves record null. Any other
	 * record is stored as-is in record and then parsed field by field.
	 */
	private void parseStatistics(final String stat) {
		if (null == stat || stat.length() <= 0) {
			record = null;
			androidSucceeded = 0;
			androidFailed = 0;
			ffmpegSucceeded = 0;
			ffmpegFailed = 0;
			androidSucceededWithProxy = 0;
			androidFailedWithProxy = 0;
			ffmpegSucceededWithProxy = 0;
			ffmpegFailedWithProxy = 0;
			lastPlayTime = -1;
			lastPlayFailed = false;
			lastPlayUsingAndroid = false;
			lastPlayWithProxy = false;
			lastPlayPaused = false;
			lastPlayCompleted = false;
			lastPlayUrl = null;
		} else {
			record = stat;
			if (null != stat && stat.length() > 0) {
				TLog.verbose(TAG, new StringBuilder(key).append(
						"->parseStatistics()...").append(stat).toString());
				// StringTokenizer returns no token for an empty field between two commas, so such
				// a gap shifts every later field one place left.
				final StringTokenizer tokenizer = new StringTokenizer(stat, ",");
				final int ITEM_COUNT = 15;
				final int tokenCount = tokenizer.countTokens();
				// A short record is still parsed. Any field it lacks falls back to its default
				// (counters 0, time -1, flags false, URL null), and the two warnings only log how
				// short the record is.
				if (tokenCount < ITEM_COUNT) {
					TLog.warn(TAG, new StringBuilder(key).append(
							"->parseStatistics()/no enought last play record")
							.append(", count=").append(tokenCount).append(
									", stat=").append(stat).toString());
					final int ITEM_COUNT_REDUCED = 8;
					if (tokenCount < ITEM_COUNT_REDUCED) {
						TLog.warn(TAG, new StringBuilder(key).append(
								"->parseStatistics()/no enought statistics data")
								.append(", count=").append(tokenCount).append(
										", stat=").append(stat).toString());
					}
				}
				final String[] items = new String[ITEM_COUNT];
				int parsedCount = 0;
				// At most 15 tokens are read and any extra ones are ignored; each token is trimmed
				// of surrounding whitespace.
				for (int index = 0; tokenizer.hasMoreElements()
						&& index < items.length; index++) {
					items[index] = tokenizer.nextToken();
					if (null != items[index]) {
						items[index] = items[index].trim();
					}
					parsedCount = index + 1;
				}
				TLog.verbose(TAG, new StringBuilder(key).append(
						"->parseStatistics()/countTokens=").append(
						parsedCount).toString());
				final int startIndexOfPrim = 0;
				if (parsedCount <= items.length) {
					final int androidSucceededIndex = 0 + startIndexOfPrim;
					// Each field has its own try block, so one malformed number resets only that
					// field to its default and parsing goes on with the next.
					try {
						if (parsedCount > androidSucceededIndex)
							androidSucceeded = java.lang.Long
									.parseLong(items[androidSucceededIndex]);
						else
							androidSucceeded = 0;
					} catch (final NumberFormatException e) {
						TLog.warn(TAG, new StringBuilder(key).append(
								"->parseStatistics()/")
								.append(e.toString()).toString());
						androidSucceeded = 0;
					}
					final int androidFailedIndex = 1 + startIndexOfPrim;
					try {
						if (parsedCount > androidFailedIndex)
							androidFailed = java.lang.Long
									.parseLong(items[androidFailedIndex]);
						else
							androidFailed = 0;
					} catch (final NumberFormatException e) {
						TLog.warn(TAG, new StringBuilder(key).append(
								"->parseStatistics()/")
								.append(e.toString()).toString());
						androidFailed = 0;
					}
					final int ffmpegSucceededIndex = 2 + startIndexOfPrim;
					try {
						if (parsedCount > ffmpegSucceededIndex)
							ffmpegSucceeded = java.lang.Long
									.parseLong(items[ffmpegSucceededIndex]);
						else
							ffmpegSucceeded = 0;
					} catch (final NumberFormatException e) {
						TLog.warn(TAG, new StringBuilder(key).append(
								"->parseStatistics()/")
								.append(e.toString()).toString());
						ffmpegSucceeded = 0;
					}
					final int ffmpegFailedIndex = 3 + startIndexOfPrim;
					try {
						if (parsedCount > ffmpegFailedIndex)
							ffmpegFailed = java.lang.Long
									.parseLong(items[ffmpegFailedIndex]);
						else
							ffmpegFailed = 0;
					} catch (final NumberFormatException e) {
						TLog.warn(TAG, new StringBuilder(key).append(
								"->parseStatistics()/")
								.append(e.toString()).toString());
						ffmpegFailed = 0;
					}
					final int androidSucceededWithProxyIndex = 4 + startIndexOfPrim;
					try {
						if (parsedCount > androidSucceededWithProxyIndex)
							androidSucceededWithProxy = java.lang.Long
									.parseLong(items[androidSucceededWithProxyIndex]);
						else
							androidSucceededWithProxy = 0;
					} catch (final NumberFormatException e) {
						TLog.warn(TAG, new StringBuilder(key).append(
								"->parseStatistics()/")
								.append(e.toString()).toString());
						androidSucceededWithProxy = 0;
					}
					final int androidFailedWithProxyIndex = 5 + startIndexOfPrim;
					try {
						if (parsedCount > androidFailedWithProxyIndex)
							androidFailedWithProxy = java.lang.Long
									.parseLong(items[androidFailedWithProxyIndex]);
						else
							androidFailedWithProxy = 0;
					} catch (final NumberFormatException e) {
						TLog.warn(TAG, new StringBuilder(key).append(
								"->parseStatistics()/")
								.append(e.toString()).toString());
						androidFailedWithProxy = 0;
					}
					final int ffmpegSucceededWithProxyIndex = 6 + startIndexOfPrim;
					try {
						if (parsedCount > ffmpegSucceededWithProxyIndex)
							ffmpegSucceededWithProxy = java.lang.Long
									.parseLong(items[ffmpegSucceededWithProxyIndex]);
						else
							ffmpegSucceededWithProxy = 0;
					} catch (final NumberFormatException e) {
						TLog.warn(TAG, new StringBuilder(key).append(
								"->parseStatistics()/")
								.append(e.toString()).toString());
						ffmpegSucceededWithProxy = 0;
					}
					final int ffmpegFailedWithProxyIndex = 7 + startIndexOfPrim;
					try {
						if (parsedCount > ffmpegFailedWithProxyIndex)
							ffmpegFailedWithProxy = java.lang.Long
									.parseLong(items[ffmpegFailedWithProxyIndex]);
						else
							ffmpegFailedWithProxy = 0;
					} catch (final NumberFormatException e) {
						TLog.warn(TAG, new StringBuilder(key).append(
								"->parseStatistics()/")
								.append(e.toString()).toString());
						ffmpegFailedWithProxy = 0;
					}
					// Indices 8 to 14 hold the last-play snapshot and follow the eight counters.
					final int startIndexOfAux = 8;
					{
						final int lastPlayTimeIndex = 0 + startIndexOfAux;
						try {
							if (parsedCount > lastPlayTimeIndex)
								lastPlayTime = java.lang.Long
										.parseLong(items[lastPlayTimeIndex]);
							else
								lastPlayTime = -1;
						} catch (final NumberFormatException e) {
							TLog.warn(TAG, new StringBuilder(key).append(
									"->parseStatistics()/").append(
									e.toString()).toString());
							lastPlayTime = -1;
						}
						final int lastPlayFailedIndex = 1 + startIndexOfAux;
						try {
							// A flag is true only when its token parses to exactly 1; for example
							// "2" or "0" reads as false.
							if (parsedCount > lastPlayFailedIndex)
								lastPlayFailed = 1 == java.lang.Long
										.parseLong(items[lastPlayFailedIndex]);
							else
								lastPlayFailed = false;
						} catch (final NumberFormatException e) {
							TLog.warn(TAG, new StringBuilder(key).append(
									"->parseStatistics()/").append(
									e.toString()).toString());
							lastPlayFailed = false;
						}
						final int lastPlayUsingAndroidIndex = 2 + startIndexOfAux;
						try {
							if (parsedCount > lastPlayUsingAndroidIndex)
								lastPlayUsingAndroid = 1 == java.lang.Long
										.parseLong(items[lastPlayUsingAndroidIndex]);
							else
								lastPlayUsingAndroid = false;
						} catch (final NumberFormatException e) {
							TLog.warn(TAG, new StringBuilder(key).append(
									"->parseStatistics()/").append(
									e.toString()).toString());
							lastPlayUsingAndroid = false;
						}
						final int lastPlayWithProxyIndex = 3 + startIndexOfAux;
						try {
							if (parsedCount > lastPlayWithProxyIndex)
								lastPlayWithProxy = 1 == java.lang.Long
										.parseLong(items[lastPlayWithProxyIndex]);
							else
								lastPlayWithProxy = false;
						} catch (final NumberFormatException e) {
							TLog.warn(TAG, new StringBuilder(key).append(
									"->parseStatistics()/").append(
									e.toString()).toString());
							lastPlayWithProxy = false;
						}
						final int lastPlayPausedIndex = 4 + startIndexOfAux;
						try {
							if (parsedCount > lastPlayPausedIndex)
								lastPlayPaused = 1 == java.lang.Long
										.parseLong(items[lastPlayPausedIndex]);
							else
								lastPlayPaused = false;
						} catch (final NumberFormatException e) {
							TLog.warn(TAG, new StringBuilder(key).append(
									"->parseStatistics()/").append(
									e.toString()).toString());
							lastPlayPaused = false;
						}
						final int lastPlayCompletedIndex = 5 + startIndexOfAux;
						try {
							if (parsedCount > lastPlayCompletedIndex)
								lastPlayCompleted = 1 == java.lang.Long
										.parseLong(items[lastPlayCompletedIndex]);
							else
								lastPlayCompleted = false;
						} catch (final NumberFormatException e) {
							TLog.warn(TAG, new StringBuilder(key).append(
									"->parseStatistics()/").append(
									e.toString()).toString());
							lastPlayCompleted = false;
						}
						final int lastPlayUrlIndex = 6 + startIndexOfAux;
						// The URL is taken as text, not parsed. The "null_url" placeholder written
						// by toRecordString comes back as that literal text, not as null.
						if (parsedCount > lastPlayUrlIndex) {
							if (null != items[lastPlayUrlIndex]
									&& items[lastPlayUrlIndex].length() > 0) {
								lastPlayUrl = items[lastPlayUrlIndex];
							} else {
								lastPlayUrl = null;
								TLog.warn(TAG, new StringBuilder(key).append(
										"->parseStatistics()/").append(
										"last_play_url is null").toString());
							}
						} else {
							lastPlayUrl = null;
						}
					}
				}
			}
		}
	}

	/**
	 * The field order here must match the indices read in parseStatistics.
	 */
	private String toRecordString() {
		// Writes 8 counters, the last-play time, five flags as 1 or 0, and the URL (or "null_url")
		// in that order.
		final String url = lastPlayUrl;
		return new StringBuilder(androidSucceeded + "").append(",").append(
				androidFailed).append(",").append(ffmpegSucceeded).append(",")
				.append(ffmpegFailed).append(",").append(
						androidSucceededWithProxy).append(",").append(
						androidFailedWithProxy).append(",").append(
						ffmpegSucceededWithProxy).append(",").append(
						ffmpegFailedWithProxy).append(",").append(lastPlayTime)
				.append(",").append(lastPlayFailed ? 1 : 0).append(",").append(
						lastPlayUsingAndroid ? 1 : 0).append(",").append(
						lastPlayWithProxy ? 1 : 0)
				.append(",").append(lastPlayPaused ? 1 : 0).append(",").append(
						lastPlayCompleted ? 1 : 0).append(",").append(
						null != url ? url : "null_url").toString();
	}

	public final String getRecord() {
		// Builds the record on demand after a reset, for example after loading a missing entry, so
		// save never writes null for a non-null key.
		if (null == record && null != key) {
			record = toRecordString();
		}
		return record;
	}

	public final void save() {
		// Nothing is written while appContext is null or nothing changed, and dirty stays set so a
		// later call can still write. commit writes synchronously before dirty is cleared.
		if (null != PlayerLauncher.appContext && dirty) {
			final SharedPreferences.Editor editor = PlayerLauncher.appContext
					.getSharedPreferences("statistics",
							Context.MODE_PRIVATE).edit();
			editor.putString(key, getRecord());
			editor.commit();
			TLog.verbose(TAG, new StringBuilder(key)
					.append("->save()/").append(getRecord()).toString());
			dirty = false;
		}
	}

	public final void load() {
		// All in-memory fields are replaced by the stored values and dirty is cleared, so any
		// update not yet saved is discarded.
		if (null != PlayerLauncher.appContext) {
			final SharedPreferences pref = PlayerLauncher.appContext
					.getSharedPreferences("statistics",
							Context.MODE_PRIVATE);
			// A missing entry reads as "", which parseStatistics treats as a full reset.
			final String record = pref.getString(key, "");
			TLog.verbose(TAG, new StringBuilder(key).append("->load()/")
					.append(record).toString());
			parseStatistics(record);
			TLog.verbose(TAG, new StringBuilder(key)
					.append("->load()/").append(toRecordString()).toString());
			dirty = false;
		}
	}

	@Override
	public final String toString() {
		// Shows the cached record field directly, which is null before any update or non-empty
		// load.
		return new StringBuilder("Statistics [").append(key).append(" = ")
				.append(record).append("]").toString();
	}
}
