/*
 * Loads the player's native libraries for the running Android version and CPU, and tracks which of
 * four loads failed. The constructor records the private data and native lib directories in static
 * fields. reload then picks a name set for the API level, loads the jniav, ffmpeg, retriever and
 * http libraries in that order, and records each outcome in loadFailures. The ffmpeg library is
 * looked up through several directories, including those of separately installed codec packages,
 * and the package it came from is remembered. The remaining methods read that shared static state
 * to report status, architecture names, installed codec packages and download targets.
 */
package com.norbelia.media;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.norbelia.android.player.app.AppVersion;
import com.norbelia.android.player.app.PlayerLauncher;
import com.norbelia.android.player.appmanager.AppManager;
import com.norbelia.android.player.crash.CrashReporter;
import com.norbelia.android.player.media.DeviceCompat;
import com.norbelia.android.player.media.TLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

public final class CodecLoader
{
	/**
	 * Log tag passed to every TLog call in this class.
	 */
	private static final String TAG = "<MyLibs>";
	/**
	 * Each set holds four library names indexed by the IDX_ constants; the ffmpeg slot is null in
	 * every set and is filled in by reload with whatever loadFfmpeg returns, so the chosen array
	 * is written to.
	 */
	private static final String[] libSetV4;
	private static final String[] libSetV5;
	private static final String[] libSetV8;
	private static final String[] libSetV9;
	private static final String[] libSetV11;
	private static final String[] libSetV14;
	private static final String[] libSetV16;
	/**
	 * Slot indexes shared by the name sets and by loadFailures, so a given index names both a
	 * library and its failure flag.
	 */
	private static final int IDX_JNIAV = 0;
	private static final int IDX_HTTPPC = 1;
	private static final int IDX_FFMPEG = 2;
	private static final int IDX_FFMPEG_RETRIEVER = 3;
	/**
	 * Non-null once reload has run at least once; isLoaded reads only this, not whether the
	 * libraries actually loaded.
	 */
	private static CodecLoader instance = null;
	/**
	 * Absolute directory ending in "/lib/" for this app's own native libraries, or null, in which
	 * case loads fall back to the system library search path.
	 */
	private static String nativeLibDir = null;
	private static String androidDataDir = null;
	/**
	 * Name set chosen by reload for the current API level; null until reload has picked one.
	 */
	private static String[] activeLibNames = null;
	/**
	 * One flag per IDX_ slot; true means that library is not loaded, either because its load
	 * failed or because it has not been attempted since markAllFailed.
	 */
	private static boolean[] loadFailures = new boolean[4];
	private static boolean initialized = false;
	/**
	 * Package name of the installed codec whose directory supplied the ffmpeg library, taken from
	 * the loaded path; stays null when ffmpeg came from the app itself.
	 */
	private static String externalCodecPackage = null;
	/**
	 * Prefixes scanned only by getOutdatedCodecs; packages found under them are reported as
	 * outdated.
	 */
	public static String[] codecPackagePrefixes;
	/**
	 * Wanted codec package prefix, version name and code; defaults below, each replaceable through
	 * parseProperties.
	 */
	public static String codecPackagePrefix;
	public static String codecVersionName;
	public static int codecVersionCode;
	/**
	 * Optional second prefix and version accepted besides the wanted one; a non-empty tolerable
	 * prefix adds a third directory to the ffmpeg search.
	 */
	public static String tolerablePackagePrefix;
	public static String tolerableVersionName;
	public static int tolerableVersionCode;
	/**
	 * Version of the codec actually in use, written only by refreshCodecVersion.
	 */
	public static String installedCodecName;
	public static int installedCodecCode;

	static {
		// The sets differ mainly in the jniav name per API range; only the API 16 set also changes
		// the http name, and the retriever name is the same in all of them.
		libSetV4 = new String[] { "jniav_1.6", "tplayer_2_3", null, "ttplayer_2.3" };
		libSetV5 = new String[] { "jniav_2.1", "tplayer_2_3", null, "ttplayer_2.3" };
		libSetV8 = new String[] { "jniav_2.2", "tplayer_2_3", null, "ttplayer_2.3" };
		libSetV9 = new String[] { "jniav_2.3", "tplayer_2_3", null, "ttplayer_2.3" };
		libSetV11 = new String[] { "jniav_3.0", "tplayer_2_3", null, "ttplayer_2.3" };
		libSetV14 = new String[] { "jniav_4.0", "tplayer_2_3", null, "ttplayer_2.3" };
		libSetV16 = new String[] { "jniav_4.1", "tplayer_4_1", null, "ttplayer_2.3" };

		codecPackagePrefixes = new String[] {
				"com.norbelia.ffmpeg.",
				"com.norbelia.codec.arm"
		};
		codecPackagePrefix = "com.norbelia.codec.";
		codecVersionName = "1.0.11.1";
		codecVersionCode = 4;
		tolerablePackagePrefix = null;
		tolerableVersionName = null;
		tolerableVersionCode = 4;
		installedCodecName = "";
		installedCodecCode = 0;
	}

	/**
	 * construct, set Android environment
	 */
	public CodecLoader() {
		// Both static directories are only assigned when the app context and data directory are
		// available; otherwise they keep any value set by an earlier construction.
		File sdcard;
		android.content.Context appContext = PlayerLauncher.appContext;
		if (appContext != null) {
			sdcard = DeviceCompat.getDataDirectory();
			if (sdcard != null && sdcard.isDirectory()) {
				androidDataDir = sdcard.getAbsolutePath() + "/data/";
				TLog.warn(TAG, "androidDataDirectory=" + androidDataDir);
				String pname = appContext.getPackageName();
				if (pname != null) {
					// For example, a data directory of "/d" and package "a.b" give "/d/data/" and
					// then "/d/data/a.b/lib/".
					nativeLibDir = androidDataDir + pname + "/lib/";
					TLog.warn(TAG, "nativeLibDirectory=" + nativeLibDir);
				}
			}
		}
	}

	/**
	 * Loads by absolute path when the app's lib directory is known, otherwise by short name, where
	 * the runtime adds the "lib" prefix and ".so" suffix itself; it shares the class lock with
	 * reload.
	 */
	private static synchronized void loadNativeLibrary(String libName) {
		if (nativeLibDir != null) {
			System.load(nativeLibDir + "lib" + libName + ".so");
		} else {
			System.loadLibrary(libName);
		}
	}

	/**
	 * Tries one ffmpeg load and leaves the outcome in loadFailures[IDX_FFMPEG], which callers read
	 * afterwards; the flag is cleared first, so a null libName leaves it false without loading
	 * anything.
	 */
	private static void tryLoadFfmpegFromPath(String libName, String libDir) {
		TLog.info(TAG, "tryLoadFfmpegFromPath(" + libName + ", " + libDir + ")");
		loadFailures[IDX_FFMPEG] = false;
		if (libName != null) {
			try {
				if (libDir != null) {
					String absPathName = libDir + "lib" + libName + ".so";
					File fs = new File(absPathName);
					// Checking the file first turns a missing file into a logged failure instead
					// of an UnsatisfiedLinkError.
					if (!fs.isFile()) {
						TLog.warn(TAG, "tryLoadFfmpegFromPath()/not found: " + absPathName);
						loadFailures[IDX_FFMPEG] = true;
						return;
					}
					TLog.info(TAG, "tryLoadFfmpegFromPath()/try load " + absPathName);
					System.load(absPathName);
					TLog.info(TAG, "tryLoadFfmpegFromPath()/load " + absPathName + " OK.");
					// Derives the codec package from the loaded directory: with data dir
					// "/d/data/" and libDir "/d/data/a.b.v7neon/lib/", stripping gives
					// "a.b.v7neon/lib/" and the text before the first slash, "a.b.v7neon", is
					// stored.
					if (androidDataDir != null) {
						libDir = libDir.replace(androidDataDir, "");
					}
					if (libDir != null && libDir.length() > 0) {
						int pos = libDir.indexOf("/");
						// A slash at position 0 or none at all means the path was not under the
						// data directory in the expected form, so the previous package name is
						// kept.
						if (pos > 0) {
							String pname = libDir.substring(0, pos);
							if (pname != null) {
								externalCodecPackage = pname;
							}
						}
					} else {
						TLog.warn(TAG, "tryLoadFfmpegFromPath()/pname=null");
					}
					TLog.verbose(TAG, "tryLoadFfmpegFromPath()/current_external_codec_pname is " + externalCodecPackage);
				} else {
					// With no directory given, the app's own lib directory is used when known;
					// when it is not, the load goes straight to the system search path with no
					// existence check.
					if (nativeLibDir != null) {
						String absPathName = nativeLibDir + "lib" + libName + ".so";
						File fs = new File(absPathName);
						if (!fs.isFile()) {
							TLog.warn(TAG, "tryLoadFfmpegFromPath()/not found: " + absPathName);
							loadFailures[IDX_FFMPEG] = true;
							return;
						}
					}
					TLog.info(TAG, "tryLoadFfmpegFromPath()/try load " + libName);
					loadNativeLibrary(libName);
					TLog.info(TAG, "tryLoadFfmpegFromPath()/load " + libName + " OK.");
				}
			} catch (UnsatisfiedLinkError e) {
				loadFailures[IDX_FFMPEG] = true;
				reportFault("tryLoadFfmpegFromPath()/" + e.toString());
			} catch (ExceptionInInitializerError e) {
				loadFailures[IDX_FFMPEG] = true;
				reportFault("tryLoadFfmpegFromPath()/" + e.toString());
			} catch (Exception e) {
				loadFailures[IDX_FFMPEG] = true;
				reportFault("tryLoadFfmpegFromPath()/" + e.toString());
			}
		}
	}

	/**
	 * Tries the app's own libraries, then the wanted codec package directory, then the tolerable
	 * one, stopping at the first success; the result is left in the ffmpeg failure flag.
	 */
	private static void tryLoadFfmpegWithFallbacks(String libName, String primaryDir, String fallbackDir) {
		tryLoadFfmpegFromPath(libName, null);
		if (loadFailures[IDX_FFMPEG]) {
			tryLoadFfmpegFromPath(libName, primaryDir);
			if (loadFailures[IDX_FFMPEG]) {
				tryLoadFfmpegFromPath(libName, fallbackDir);
				if (!loadFailures[IDX_FFMPEG]) {
					return;
				}
			}
		}
	}

	/**
	 * Overrides the wanted and tolerable codec settings from a map of String values; a missing,
	 * empty or blank key keeps the current value, so "  " trims to "" and the default stays.
	 */
	public static void parseProperties(Map aMap) {
		if (aMap != null) {
			String propName, propValue;

			propName = "codec_package_name_prefix_wanted";
			propValue = (String) aMap.get(propName);
			if (propValue != null && propValue.length() > 0) {
				propValue = propValue.trim();
			}
			if (propValue != null && propValue.length() > 0) {
				codecPackagePrefix = propValue;
				TLog.warn(TAG, "parseProperties() / " + propName + ": " + codecPackagePrefix);
			} else {
				TLog.warn(TAG, "parseProperties() / " + propName + ": " + codecPackagePrefix + "(default)");
			}

			propName = "codec_version_name_wanted";
			propValue = (String) aMap.get(propName);
			if (propValue != null && propValue.length() > 0) {
				propValue = propValue.trim();
			}
			if (propValue != null && propValue.length() > 0) {
				codecVersionName = propValue;
				TLog.warn(TAG, "parseProperties() / " + propName + ": " + codecVersionName);
			} else {
				TLog.warn(TAG, "parseProperties() / " + propName + ": " + codecVersionName + "(default)");
			}

			propName = "codec_version_code_wanted";
			propValue = (String) aMap.get(propName);
			if (propValue != null && propValue.length() > 0) {
				propValue = propValue.trim();
			}
			if (propValue != null && propValue.length() > 0) {
				// A non-numeric value makes Integer.parseInt throw, which leaves this method, so
				// later keys are not read; " 5 " is trimmed first and parses to 5.
				codecVersionCode = Integer.parseInt(propValue);
				TLog.warn(TAG, "parseProperties() / " + propName + ": " + codecVersionCode);
			} else {
				TLog.warn(TAG, "parseProperties() / " + propName + ": " + codecVersionCode + "(default)");
			}

			propName = "codec_package_name_prefix_tolerable";
			propValue = (String) aMap.get(propName);
			if (propValue != null && propValue.length() > 0) {
				propValue = propValue.trim();
			}
			if (propValue != null && propValue.length() > 0) {
				tolerablePackagePrefix = propValue;
				TLog.warn(TAG, "parseProperties() / " + propName + ": " + tolerablePackagePrefix);
			} else {
				TLog.warn(TAG, "parseProperties() / " + propName + ": " + tolerablePackagePrefix + "(default)");
			}

			propName = "codec_version_name_tolerable";
			propValue = (String) aMap.get(propName);
			if (propValue != null && propValue.length() > 0) {
				propValue = propValue.trim();
			}
			if (propValue != null && propValue.length() > 0) {
				tolerableVersionName = propValue;
				TLog.warn(TAG, "parseProperties() / " + propName + ": " + tolerableVersionName);
			} else {
				TLog.warn(TAG, "parseProperties() / " + propName + ": " + tolerableVersionName + "(default)");
			}

			propName = "codec_version_code_tolerable";
			propValue = (String) aMap.get(propName);
			if (propValue != null && propValue.length() > 0) {
				propValue = propValue.trim();
			}
			if (propValue != null && propValue.length() > 0) {
				tolerableVersionCode = Integer.parseInt(propValue);
				TLog.warn(TAG, "parseProperties() / " + propName + ": " + tolerableVersionCode);
			} else {
				TLog.warn(TAG, "parseProperties() / " + propName + ": " + tolerableVersionCode + "(default)");
			}
		}
	}

	/**
	 * With reload false, the work is done only when no instance exists yet; true forces a fresh
	 * run that re-reads directories and reloads all four libraries.
	 */
	public static synchronized void reload(boolean reload) {
		if (!isLoaded() || reload) {
			instance = new CodecLoader();
			// Below API 4 no name set applies, so every library is marked failed and nothing is
			// loaded.
			if (Build.VERSION.SDK_INT < 4) {
				TLog.error(TAG, "not match version: " + Build.VERSION.SDK_INT);
				markAllFailed();
			} else {
				TLog.info(TAG, "load()/SDK_INT=" + Build.VERSION.SDK_INT);
				// pick the native library set for this API level
				switch (Build.VERSION.SDK_INT) {
				case 4:
					activeLibNames = libSetV4;
					break;
				case 5:
				case 6:
				case 7:
					activeLibNames = libSetV5;
					break;
				case 8:
					activeLibNames = libSetV8;
					break;
				case 9:
				case 10:
					activeLibNames = libSetV9;
					break;
				case 11:
				case 12:
				case 13:
					activeLibNames = libSetV11;
					break;
				case 14:
				case 15:
					activeLibNames = libSetV14;
					break;
				default:
					// Values from 16 upward use the newest set; the remaining branch keeps
					// activeLibNames from any earlier run.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						activeLibNames = libSetV16;
					} else if (Build.VERSION.SDK_INT < 4) {
						activeLibNames = libSetV4;
					}
					break;
				}

				// Marking all four failed first means any library this run does not reach still
				// reads as not loaded.
				markAllFailed();

				String jniavLibName;

				loadFailures[IDX_JNIAV] = false;
				// Resolved after activeLibNames is set so the name matches the current API level.
				jniavLibName = getJniavLibName();
				try {
					if (nativeLibDir != null) {
						String jniavAbsPathName = nativeLibDir + "lib" + jniavLibName + ".so";
						File jniavFs = new File(jniavAbsPathName);
						if (!jniavFs.isFile()) {
							TLog.warn(TAG, "tryLoadJniav()/not found: " + jniavAbsPathName);
							loadFailures[IDX_JNIAV] = true;
						} else {
							TLog.info(TAG, "tryLoadJniav()/try load " + jniavLibName);
							loadNativeLibrary(jniavLibName);
							TLog.info(TAG, "tryLoadJniav()/load " + jniavLibName + " OK.");
						}
					} else {
						TLog.info(TAG, "tryLoadJniav()/try load " + jniavLibName);
						loadNativeLibrary(jniavLibName);
						TLog.info(TAG, "tryLoadJniav()/load " + jniavLibName + " OK.");
					}
				} catch (UnsatisfiedLinkError e) {
					loadFailures[IDX_JNIAV] = true;
					reportFault("tryLoadJniav()/" + e.toString());
				} catch (ExceptionInInitializerError e) {
					loadFailures[IDX_JNIAV] = true;
					reportFault("tryLoadJniav()/" + e.toString());
				} catch (Exception e) {
					loadFailures[IDX_JNIAV] = true;
					reportFault("tryLoadJniav()/" + e.toString());
				}

				// loadFfmpeg returns null when no CPU variant loads, and that null is written into
				// the chosen set, where getFfmpegArch later looks for it.
				activeLibNames[IDX_FFMPEG] = loadFfmpeg();

				String libName;

				if (activeLibNames != null && activeLibNames[IDX_FFMPEG_RETRIEVER] != null) {
					libName = activeLibNames[IDX_FFMPEG_RETRIEVER];
				} else {
					libName = libSetV9[IDX_FFMPEG_RETRIEVER];
				}
				// Any enabled logging selects a separate build of the library whose name ends in
				// "_d", for example "ttplayer_2.3_d".
				if (TLog.isAnyEnabled()) {
					libName += "_d";
				}
				loadFailures[IDX_FFMPEG_RETRIEVER] = false;
				try {
					if (nativeLibDir != null) {
						String libAbsPathName = nativeLibDir + "lib" + libName + ".so";
						File fs = new File(libAbsPathName);
						if (!fs.isFile()) {
							TLog.warn(TAG, "tryLoadTtplayerRetriever()/not found: " + libAbsPathName);
							loadFailures[IDX_FFMPEG_RETRIEVER] = true;
						} else {
							TLog.info(TAG, "tryLoadTtplayerRetriever()/try load " + libName);
							loadNativeLibrary(libName);
							TLog.info(TAG, "tryLoadTtplayerRetriever()/load " + libName + " OK.");
						}
					} else {
						TLog.info(TAG, "tryLoadTtplayerRetriever()/try load " + libName);
						loadNativeLibrary(libName);
						TLog.info(TAG, "tryLoadTtplayerRetriever()/load " + libName + " OK.");
					}
				} catch (UnsatisfiedLinkError e) {
					loadFailures[IDX_FFMPEG_RETRIEVER] = true;
					reportFault("tryLoadTtplayerRetriever()/" + e.toString());
				} catch (ExceptionInInitializerError e) {
					loadFailures[IDX_FFMPEG_RETRIEVER] = true;
					reportFault("tryLoadTtplayerRetriever()/" + e.toString());
				} catch (Exception e) {
					loadFailures[IDX_FFMPEG_RETRIEVER] = true;
					reportFault("tryLoadTtplayerRetriever()/" + e.toString());
				}
				if (activeLibNames != null && activeLibNames[IDX_HTTPPC] != null) {
					libName = activeLibNames[IDX_HTTPPC];
				} else {
					libName = libSetV9[IDX_HTTPPC];
				}
				if (TLog.isAnyEnabled()) {
					libName += "_d";
				}
				loadFailures[IDX_HTTPPC] = false;
				try {
					if (nativeLibDir != null) {
						String libAbsPathName = nativeLibDir + "lib" + libName + ".so";
						File fs = new File(libAbsPathName);
						if (!fs.isFile()) {
							TLog.warn(TAG, "tryLoadHttp()/not found: " + libAbsPathName);
							loadFailures[IDX_HTTPPC] = true;
						} else {
							TLog.info(TAG, "tryLoadHttp()/try load " + libName);
							loadNativeLibrary(libName);
							TLog.info(TAG, "tryLoadHttp()/load " + libName + " OK.");
						}
					} else {
						TLog.info(TAG, "tryLoadHttp()/try load " + libName);
						loadNativeLibrary(libName);
						TLog.info(TAG, "tryLoadHttp()/load " + libName + " OK.");
					}
				} catch (UnsatisfiedLinkError e) {
					loadFailures[IDX_HTTPPC] = true;
					reportFault("tryLoadHttp()/" + e.toString());
				} catch (ExceptionInInitializerError e) {
					loadFailures[IDX_HTTPPC] = true;
					reportFault("tryLoadHttp()/" + e.toString());
				} catch (Exception e) {
					loadFailures[IDX_HTTPPC] = true;
					reportFault("tryLoadHttp()/" + e.toString());
				}

				// The native side is told the file names only when all four libraries loaded, for
				// example "libffmpeg_v7_neon.so" with the jniav file name.
				if (!hasLoadFailure()) {
					String libffmpeg_path = "lib" + activeLibNames[IDX_FFMPEG] + ".so";
					String libav_path = "lib" + getJniavLibName() + ".so";
					FFMpeg.native_setlibffmpeg_version(libffmpeg_path, libav_path);
					TLog.debug(TAG, "load()/setlibffmpeg_version(" + libffmpeg_path + ", " + libav_path);
				} else {
					TLog.warn(TAG, "load()/library has not been loaded: " + describeLoadStatus());
				}
			}
			// Both scans run on every reload, even below API 4; they log what they find and their
			// returned lists are not kept.
			getOutdatedCodecs();
			getInactiveCodecs();
		}
	}

	public static boolean isLoaded() {
		return instance != null;
	}

	/**
	 * Returns true when the given codec is older than wanted: code 3 against wanted 4 is true;
	 * code 4 with names equal after trimming is false; code 4 with a null given name is true
	 * unless the wanted name is also null.
	 */
	public static boolean needsCodecUpdate(String targetVersionName, int targetVersionCode) {
		boolean rv = false;
		if (targetVersionCode < codecVersionCode) {
			rv = true;
		} else if (targetVersionName != null && codecVersionName != null) {
			if (codecVersionName.trim().equals((targetVersionName.trim())) == false) {
				rv = true;
			}
		} else if (codecVersionName == null) {
			rv = false;
		} else {
			rv = true;
		}
		return rv;
	}

	/**
	 * Triggers a first load if none has happened; later calls do nothing, even after failures.
	 */
	public static synchronized void ensureLoaded() {
		reload(false);
	}

	/**
	 * Always logs the message with device details, but builds a crash report only when the channel
	 * code is exactly three characters starting with "00", such as "001"; "0012" and "100" do not
	 * qualify.
	 */
	private static void reportFault(String msg) {
		if (msg == null) {
			msg = "";
		}
		msg += " - onFault()..." + DeviceCompat.getDeviceInfo();
		TLog.error(TAG, msg);
		String cc = AppVersion.getChannelCode();
		if (cc != null && cc.startsWith("00")) {
			if (3 == cc.length()) {
				TLog.verbose(TAG, "onFault()/try send fault report");
				PlayerException e = new PlayerException(msg);
				CrashReporter.getInstance().handleException(e);
			}
		}
	}

	/**
	 * Two-step version of the fallback search: the app's own libraries, then the wanted codec
	 * package directory.
	 */
	private static void tryLoadFfmpegDirs(String libName, String libPath) {
		tryLoadFfmpegFromPath(libName, null);
		if (loadFailures[IDX_FFMPEG]) {
			tryLoadFfmpegFromPath(libName, libPath);
			if (!loadFailures[IDX_FFMPEG]) {
				return;
			}
		}
	}

	/**
	 * Gives "1" for a loaded library and "0" for a failed one, in http, jniav, ffmpeg, retriever
	 * order; "P/1 J/1 F/0 T/1" means only ffmpeg failed.
	 */
	public static String describeLoadStatus() {
		StringBuilder sb = new StringBuilder();
		sb.append("P/").append(loadFailures[IDX_HTTPPC] ? "0" : "1");
		sb.append(" J/").append(loadFailures[IDX_JNIAV] ? "0" : "1");
		sb.append(" F/").append(loadFailures[IDX_FFMPEG] ? "0" : "1");
		sb.append(" T/").append(loadFailures[IDX_FFMPEG_RETRIEVER] ? "0" : "1");
		return sb.toString();
	}

	public static boolean isNeonFfmpeg() {
		// Compares against the exact name loadFfmpeg returns for the NEON variant.
		if (activeLibNames != null && "ffmpeg_v7_neon".equals(activeLibNames[IDX_FFMPEG])) {
			return true;
		}
		return false;
	}

	/**
	 * hasLoadFailure and hasAnyFailure both return true when any of the four flags is set.
	 */
	public static boolean hasLoadFailure() {
		return loadFailures[IDX_JNIAV]
				|| loadFailures[IDX_FFMPEG]
				|| loadFailures[IDX_FFMPEG_RETRIEVER]
				|| loadFailures[IDX_HTTPPC];
	}

	public static boolean hasAnyFailure() {
		return loadFailures[IDX_JNIAV]
				|| loadFailures[IDX_FFMPEG]
				|| loadFailures[IDX_FFMPEG_RETRIEVER]
				|| loadFailures[IDX_HTTPPC];
	}

	/**
	 * Only the two ffmpeg-related flags; the http and jniav results do not affect this.
	 */
	public static boolean hasFfmpegOrRetrieverFailure() {
		return loadFailures[IDX_FFMPEG] || loadFailures[IDX_FFMPEG_RETRIEVER];
	}

	public static boolean isHttpFailed() {
		return loadFailures[IDX_HTTPPC];
	}

	public static boolean isJniavFailed() {
		return loadFailures[IDX_JNIAV];
	}

	public static boolean isFfmpegFailed() {
		return loadFailures[IDX_FFMPEG];
	}

	public static boolean isRetrieverFailed() {
		return loadFailures[IDX_FFMPEG_RETRIEVER];
	}

	public static boolean hasExternalCodec() {
		return externalCodecPackage != null;
	}

	public static String getExternalCodecPackage() {
		return externalCodecPackage;
	}

	/**
	 * Returns the architecture of the loaded ffmpeg library, loading or reloading first when no
	 * name set exists, or null when none can be loaded or the name matches no known pattern.
	 */
	public static String getFfmpegArch() {
		String ffmpegArch = null;
		TLog.warn(TAG, "getCurrentFfmpegVersion()...");

		if (activeLibNames == null) {
			TLog.warn(TAG, "LIBS is null, call MyLibs.load()");
			if (!isLoaded()) {
				TLog.info(TAG, "getCurrentFfmpegVersion()/try MyLibs.load()");
				ensureLoaded();
				TLog.info(TAG, "getCurrentFfmpegVersion()/MyLibs.load() end");
			} else if (hasLoadFailure()) {
				TLog.info(TAG, "getCurrentFfmpegVersion()/try MyLibs.reload(true)");
				reload(true);
				TLog.info(TAG, "getCurrentFfmpegVersion()/MyLibs.reload(true) end");
			}
			if (activeLibNames == null) {
				TLog.warn(TAG, "LIBS is null, load() failed");
				return ffmpegArch;
			}
		}

		// A missing ffmpeg name triggers another loadFfmpeg search; the ffmpeg flag is updated and
		// the result written into the active set.
		if (activeLibNames[IDX_FFMPEG] == null) {
			TLog.warn(TAG, "LIBS[IDX_FFMPEG] is null, call MyLibs.tryLoadFfmpeg()");
			activeLibNames[IDX_FFMPEG] = loadFfmpeg();
			if (activeLibNames[IDX_FFMPEG] == null) {
				TLog.warn(TAG, "LIBS[IDX_FFMPEG] is null, tryLoadFfmpeg() failed");
				return ffmpegArch;
			}
		}

		String libName = activeLibNames[IDX_FFMPEG];
		TLog.debug(TAG, "library name is " + libName);
		ffmpegArch = null;
		String archVer = null;
		// indexOf must be above 0, so a match at the very start of the name is ignored;
		// "ffmpeg_v7_neon" gives "ARMv7".
		if (libName.indexOf("v7") > 0) {
			archVer = "ARMv7";
		} else if (libName.indexOf("v6") > 0) {
			archVer = "ARMv6";
		} else if (libName.indexOf("v5") > 0) {
			archVer = "ARMv5";
		}

		String intsVer = null;
		if (libName.indexOf("neon") > 0) {
			intsVer = "NEON";
		} else if (libName.indexOf("vfpv3") > 0) {
			intsVer = "VFPv3";
		} else if (libName.indexOf("vfp") > 0) {
			intsVer = "VFP";
		}

		if (archVer != null && intsVer != null) {
			ffmpegArch = archVer + "/" + intsVer;
		} else {
			ffmpegArch = archVer;
		}

		return ffmpegArch;
	}

	/**
	 * Checks CPU capabilities from most to least capable and returns the first match, or "Unknown"
	 * when none apply.
	 */
	public static String getCpuArchName() {
		String cpuNme = null;
		if (DeviceCompat.isV7Neon()) {
			cpuNme = "ARMv7/NEON";
		} else if (DeviceCompat.isV7Vfpv3()) {
			cpuNme = "ARMv7/VFPv3";
		} else if (DeviceCompat.isV7Vfp()) {
			cpuNme = "ARMv7/VFP";
		} else if (DeviceCompat.isV6Vfp()) {
			cpuNme = "ARMv6/VFP";
		} else if (DeviceCompat.isV5Vfp()) {
			cpuNme = "ARMv5/VFP";
		} else if (DeviceCompat.isV6()) {
			cpuNme = "ARMv6";
		} else if (DeviceCompat.isV5()) {
			cpuNme = "ARMv5";
		} else {
			cpuNme = "Unknown";
		}
		return cpuNme;
	}

	/**
	 * Builds the codec package name for this CPU from the wanted prefix, falling back to the
	 * default prefix when it is empty; returns null when no CPU check matches.
	 */
	public static String getCodecPackageName() {
		String codecPackName = null;
		String pfk = CodecLoader.codecPackagePrefix;
		if (pfk == null || pfk.length() == 0) {
			pfk = "com.norbelia.codec.";
		}
		if (DeviceCompat.isV7Neon()) {
			codecPackName = pfk + "v7neon";
		} else if (DeviceCompat.isV7Vfpv3()) {
			codecPackName = pfk + "v7vfpv3";
		} else if (DeviceCompat.isV7Vfp()) {
			codecPackName = pfk + "v7vfp";
		} else if (DeviceCompat.isV6Vfp()) {
			codecPackName = pfk + "v6vfp";
		} else if (DeviceCompat.isV5Vfp()) {
			codecPackName = pfk + "v5vfp";
		} else if (DeviceCompat.isV6()) {
			codecPackName = pfk + "v6";
		} else if (DeviceCompat.isV5()) {
			codecPackName = pfk + "v5";
		}
		return codecPackName;
	}

	/**
	 * Checks the seven CPU suffixes under each prefix, so two prefixes give up to fourteen
	 * results; an empty result becomes null rather than an empty list.
	 */
	public static ArrayList getOutdatedCodecs() {
		ArrayList<String> nArr = null;
		if (!(codecPackagePrefixes == null || codecPackagePrefixes.length == 0)) {
			nArr = new ArrayList();
			for (String pfk : codecPackagePrefixes) {
				if (pfk != null && pfk.length() > 0) {
					String name = pfk + "v7neon";
					if (AppManager.getInstance().isPackageInstalled(name)) {
						TLog.warn(TAG, "outdated " + name + " detected.");
						nArr.add(name);
					}
					name = pfk + "v7vfpv3";
					if (AppManager.getInstance().isPackageInstalled(name)) {
						TLog.warn(TAG, "outdated " + name + " detected.");
						nArr.add(name);
					}
					name = pfk + "v7vfp";
					if (AppManager.getInstance().isPackageInstalled(name)) {
						TLog.warn(TAG, "outdated " + name + " detected.");
						nArr.add(name);
					}
					name = pfk + "v6vfp";
					if (AppManager.getInstance().isPackageInstalled(name)) {
						TLog.warn(TAG, "outdated " + name + " detected.");
						nArr.add(name);
					}
					name = pfk + "v5vfp";
					if (AppManager.getInstance().isPackageInstalled(name)) {
						TLog.warn(TAG, "outdated " + name + " detected.");
						nArr.add(name);
					}
					name = pfk + "v6";
					if (AppManager.getInstance().isPackageInstalled(name)) {
						TLog.warn(TAG, "outdated " + name + " detected.");
						nArr.add(name);
					}
					name = pfk + "v5";
					if (AppManager.getInstance().isPackageInstalled(name)) {
						TLog.warn(TAG, "outdated " + name + " detected.");
						nArr.add(name);
					}
				}
			}
			if (nArr.size() <= 0) {
				nArr = null;
			}
		}
		return nArr;
	}

	/**
	 * Lists codec packages installed under the wanted or tolerable prefix other than the one
	 * supplying ffmpeg, or null when there are none or both prefixes are empty.
	 */
	public static ArrayList getInactiveCodecs() {
		ArrayList<String> nArr = null;

		ArrayList<String> packagePrefixList = new ArrayList();
		if (codecPackagePrefix != null && codecPackagePrefix.length() > 0) {
			packagePrefixList.add(codecPackagePrefix);
		}
		if (tolerablePackagePrefix != null && tolerablePackagePrefix.length() > 0) {
			packagePrefixList.add(tolerablePackagePrefix);
		}

		if (packagePrefixList.size() == 0) {
			return nArr;
		}

		nArr = new ArrayList();
		String activePname = CodecLoader.externalCodecPackage;
		if (activePname != null) {
			TLog.debug(TAG, "Active external codec (" + activePname + ") found");
		} else {
			TLog.debug(TAG, "No active external codec found");
		}

		for (String pfk : packagePrefixList) {
			if (pfk != null && pfk.length() > 0) {
				String name = pfk + "v7neon";
				// When no external codec is active, equals(null) is false for every name, so every
				// installed package counts as inactive.
				if (name.equals(activePname) == false) {
					if (AppManager.getInstance().isPackageInstalled(name)) {
						TLog.warn(TAG, "inactive " + name + " detected.");
						nArr.add(name);
					}
				}
				name = pfk + "v7vfpv3";
				if (name.equals(activePname) == false) {
					if (AppManager.getInstance().isPackageInstalled(name)) {
						TLog.warn(TAG, "inactive " + name + " detected.");
						nArr.add(name);
					}
				}
				name = pfk + "v7vfp";
				if (name.equals(activePname) == false) {
					if (AppManager.getInstance().isPackageInstalled(name)) {
						TLog.warn(TAG, "inactive " + name + " detected.");
						nArr.add(name);
					}
				}
				name = pfk + "v6vfp";
				if (name.equals(activePname) == false) {
					if (AppManager.getInstance().isPackageInstalled(name)) {
						TLog.warn(TAG, "inactive " + name + " detected.");
						nArr.add(name);
					}
				}
				name = pfk + "v5vfp";
				if (name.equals(activePname) == false) {
					if (AppManager.getInstance().isPackageInstalled(name)) {
						TLog.warn(TAG, "inactive " + name + " detected.");
						nArr.add(name);
					}
				}
				name = pfk + "v6";
				if (name.equals(activePname) == false) {
					if (AppManager.getInstance().isPackageInstalled(name)) {
						TLog.warn(TAG, "inactive " + name + " detected.");
						nArr.add(name);
					}
				}
				name = pfk + "v5";
				if (name.equals(activePname) == false) {
					if (AppManager.getInstance().isPackageInstalled(name)) {
						TLog.warn(TAG, "inactive " + name + " detected.");
						nArr.add(name);
					}
				}
			}
		}

		if (nArr.size() <= 0) {
			nArr = null;
		}

		return nArr;
	}

	public static String getCodecDownloadUrl() {
		String appid = "tplayer";
		String downloadUrlPrefix = "https://www.codec-downloads.example/clientsetup/";
		if (codecVersionName == null || codecVersionName.length() == 0) {
			downloadUrlPrefix += appid + "_codec_";
		} else {
			downloadUrlPrefix += codecVersionName + "/" + appid + "_codec_";
		}

		String downloadUrl = null;

		// Uses the same CPU order as the other lookups; returns null when none match.
		if (DeviceCompat.isV7Neon()) {
			downloadUrl = downloadUrlPrefix + "v7neon" + ".apk";
		} else if (DeviceCompat.isV7Vfpv3()) {
			downloadUrl = downloadUrlPrefix + "v7vfpv3" + ".apk";
		} else if (DeviceCompat.isV7Vfp()) {
			downloadUrl = downloadUrlPrefix + "v7vfp" + ".apk";
		} else if (DeviceCompat.isV6Vfp()) {
			downloadUrl = downloadUrlPrefix + "v6vfp" + ".apk";
		} else if (DeviceCompat.isV5Vfp()) {
			downloadUrl = downloadUrlPrefix + "v5vfp" + ".apk";
		} else if (DeviceCompat.isV6()) {
			downloadUrl = downloadUrlPrefix + "v6" + ".apk";
		} else if (DeviceCompat.isV5()) {
			downloadUrl = downloadUrlPrefix + "v5" + ".apk";
		}
		return downloadUrl;
	}

	/**
	 * Takes version data from the external codec package when one supplied ffmpeg; otherwise
	 * reports the wanted version only if all four libraries loaded, else null and 0.
	 */
	public static void refreshCodecVersion() {
		TLog.info(TAG, "getCurrentCodecVersion()............");
		String name = null;
		int code = 0;
		if (CodecLoader.externalCodecPackage != null) {
			PackageManager pm = PlayerLauncher.appContext.getPackageManager();
			PackageInfo pi;
			try {
				pi = pm.getPackageInfo(CodecLoader.externalCodecPackage, 0);
				if (pi != null) {
					// The name is trimmed and lowercased, and a non-positive code is kept as 0.
					if (pi.versionName != null && pi.versionName.length() > 0) {
						name = pi.versionName.trim().toLowerCase();
					}
					if (pi.versionCode > 0) {
						code = pi.versionCode;
					}
				}
			} catch (PackageManager.NameNotFoundException e) {
				TLog.warn(TAG, e.toString());
			}
		} else if (!hasAnyFailure()) {
			name = CodecLoader.codecVersionName;
			code = CodecLoader.codecVersionCode;
		}
		TLog.debug(TAG, "getCurrentCodecVersionInfo() name=" + name + ", code=" + code);
		installedCodecName = name;
		installedCodecCode = code;
	}

	/**
	 * Sets every flag, so a library counts as loaded only after its own attempt clears its flag.
	 */
	private static void markAllFailed() {
		for (int i = 0; i < loadFailures.length; i++) {
			loadFailures[i] = true;
		}
	}

	/**
	 * Falls back to the API 9 name when no set is active, and adds "_mz" when the DeviceCompat
	 * vendor check below reports true, for example "jniav_4.1_mz".
	 */
	private static String getJniavLibName() {
		String jniavLibName = null;
		if (activeLibNames != null && activeLibNames[IDX_JNIAV] != null) {
			jniavLibName = activeLibNames[IDX_JNIAV];
		} else {
			jniavLibName = libSetV9[IDX_JNIAV];
		}
		if (DeviceCompat.isMeizuFlyme()) {
			jniavLibName += "_mz";
		}
		return jniavLibName;
	}

	/**
	 * Tries each ffmpeg build the CPU supports, from NEON down to plain ARMv5, and returns the
	 * name of the first that loads, or null if none do.
	 */
	private static String loadFfmpeg() {
		String libPath = null;
		String defaultLibPath;
		String extraLibPath, libPrefix, dataDir;

		defaultLibPath = null;
		extraLibPath = null;
		libPrefix = null;
		// Directories are only built when the data directory is known; otherwise both stay null
		// and "null" would form part of any codec path tried.
		dataDir = CodecLoader.androidDataDir;
		if (dataDir != null) {
			// With data dir "/d/data/" and prefix "a.b.", the NEON search path becomes
			// "/d/data/a.b.v7neon/lib/".
			if (codecPackagePrefix != null && codecPackagePrefix.length() > 0) {
				libPrefix = dataDir + codecPackagePrefix;
			} else {
				libPrefix = dataDir + "com.norbelia.codec.";
			}
			if (tolerablePackagePrefix != null && tolerablePackagePrefix.length() > 0) {
				extraLibPath = dataDir + tolerablePackagePrefix;
			}
		}

		if (DeviceCompat.isV7Neon()) {
			defaultLibPath = "ffmpeg_v7_neon";
			// A tolerable prefix adds its own package directory as the last place to look.
			if (extraLibPath != null) {
				tryLoadFfmpegWithFallbacks(defaultLibPath, libPrefix + "v7neon/lib/", extraLibPath + "v7neon/lib/");
			} else {
				tryLoadFfmpegDirs(defaultLibPath, libPrefix + "v7neon/lib/");
			}
			// Read right after the search, because each tryLoadFfmpegFromPath call resets this
			// flag.
			if (!loadFailures[IDX_FFMPEG]) {
				libPath = defaultLibPath;
			}

			if (libPath != null) {
				return libPath;
			}
		}

		// Each later block runs only when every earlier one found nothing, so a device with
		// several capabilities falls back to the next variant.
		if (DeviceCompat.isV7Vfpv3()) {
			defaultLibPath = "ffmpeg_v7_vfpv3";
			if (extraLibPath != null) {
				tryLoadFfmpegWithFallbacks(defaultLibPath, libPrefix + "v7vfpv3/lib/", extraLibPath + "v7vfpv3/lib/");
			} else {
				tryLoadFfmpegDirs(defaultLibPath, libPrefix + "v7vfpv3/lib/");
			}
			if (!loadFailures[IDX_FFMPEG]) {
				libPath = defaultLibPath;
			}

			if (libPath != null) {
				return libPath;
			}
		}

		if (DeviceCompat.isV7Vfp()) {
			defaultLibPath = "ffmpeg_v7_vfp";
			if (extraLibPath != null) {
				tryLoadFfmpegWithFallbacks(defaultLibPath, libPrefix + "v7vfp/lib/", extraLibPath + "v7vfp/lib/");
			} else {
				tryLoadFfmpegDirs(defaultLibPath, libPrefix + "v7vfp/lib/");
			}
			if (!loadFailures[IDX_FFMPEG]) {
				libPath = defaultLibPath;
			}

			if (libPath != null) {
				return libPath;
			}
		}

		if (DeviceCompat.isV6Vfp()) {
			defaultLibPath = "ffmpeg_v6_vfp";
			if (extraLibPath != null) {
				tryLoadFfmpegWithFallbacks(defaultLibPath, libPrefix + "v6vfp/lib/", extraLibPath + "v6vfp/lib/");
			} else {
				tryLoadFfmpegDirs(defaultLibPath, libPrefix + "v6vfp/lib/");
			}
			if (!loadFailures[IDX_FFMPEG]) {
				libPath = defaultLibPath;
			}

			if (libPath != null) {
				return libPath;
			}
		}

		if (DeviceCompat.isV5Vfp()) {
			defaultLibPath = "ffmpeg_v5_vfp";
			if (extraLibPath != null) {
				tryLoadFfmpegWithFallbacks(defaultLibPath, libPrefix + "v5vfp/lib/", extraLibPath + "v5vfp/lib/");
			} else {
				tryLoadFfmpegDirs(defaultLibPath, libPrefix + "v5vfp/lib/");
			}
			if (!loadFailures[IDX_FFMPEG]) {
				libPath = defaultLibPath;
			}

			if (libPath != null) {
				return libPath;
			}
		}

		if (DeviceCompat.isV6()) {
			defaultLibPath = "ffmpeg_v6";
			if (extraLibPath != null) {
				tryLoadFfmpegWithFallbacks(defaultLibPath, libPrefix + "v6/lib/", extraLibPath + "v6/lib/");
			} else {
				tryLoadFfmpegDirs(defaultLibPath, libPrefix + "v6/lib/");
			}
			if (!loadFailures[IDX_FFMPEG]) {
				libPath = defaultLibPath;
			}

			if (libPath != null) {
				return libPath;
			}
		}

		if (DeviceCompat.isV5()) {
			defaultLibPath = "ffmpeg_v5";
			if (extraLibPath != null) {
				tryLoadFfmpegWithFallbacks(defaultLibPath, libPrefix + "v5/lib/", extraLibPath + "v5/lib/");
			} else {
				tryLoadFfmpegDirs(defaultLibPath, libPrefix + "v5/lib/");
			}
			if (!loadFailures[IDX_FFMPEG]) {
				libPath = defaultLibPath;
			}

			if (libPath != null) {
				return libPath;
			}
		}

		// Reached when no block applied or every load failed; the flag then stays set, either from
		// the last attempt or from markAllFailed.
		return libPath;
	}
}
