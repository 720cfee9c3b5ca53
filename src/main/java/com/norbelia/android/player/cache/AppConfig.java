package com.norbelia.android.player.cache;

import android.app.Activity;
import android.os.Handler;

import com.norbelia.android.player.index.Statistics;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Semaphore;

import org.json.JSONObject;

/**
 * Process-wide mutable state held in static fields. Only the semaphores below coordinate access
 * between threads.
 */
public final class AppConfig {
	public static String downloadLinkKey = "downloadLink";
	public static int downloadState = 0;
	public static boolean downloadActive = false;
	public static File cacheFile = null;
	public static boolean cacheEnabled = false;

	/**
	 * Each semaphore has a single fair permit, so it acts as a lock that serves waiting threads in
	 * arrival order.
	 */
	public static Semaphore downloadLock = new Semaphore(1, true);
	public static Semaphore playLock = new Semaphore(1, true);
	public static Semaphore updateLock = new Semaphore(1, true);
	public static Semaphore indexLock = new Semaphore(1, true);

	public static Handler mainHandler = null;
	/**
	 * The defaults assume a 320x480 portrait screen, and screenSize writes the height first.
	 */
	public static int screenWidth = 320;
	public static int screenHeight = 480;
	public static String screenSize = "480*320";

	public static float progress = 0.0F;
	public static Activity currentActivity = null;
	public static boolean playing = false;
	public static ArrayList pendingList = null;

	public static boolean autoUpdate = true;
	public static String updateServiceUrl = " http://www.service-host.example:555/agent/TPlayerUpdateService";
	public static String compatibleVersionUrl = " http://www.service-host.example:555/agent/CompatibleVersion";
	public static String errorLogUrl = " http://www.service-host.example:555/agent/ERRLOGService";

	public static JSONObject config = null;

	public static int retryCount = 0;
	public static boolean onlineEnabled = true;
	public static boolean localEnabled = true;

	public static boolean debugMode = false;
	public static String pendingUrl = null;
	public static boolean showTips = true;
	public static boolean showHints = true;
	public static boolean upgradeRequired = false;

	public static boolean fullscreen = false;
	public static boolean muted = false;
	public static int orientation = 0;
	public static boolean subtitleEnabled = false;

	public static boolean indexing = false;
	public static boolean scanning = false;
	public static boolean paused = false;
	public static boolean completed = false;

	/**
	 * These thumbnail sizes differ from DownloadSettings.thumbWidth and thumbHeight (152x88).
	 */
	public static int thumbWidth = 192;
	public static int thumbHeight = 144;
	public static String lastPlayUrl = null;
	public static Statistics statistics = null;
	public static boolean statsDirty = false;

	/**
	 * Start state: set by PlayerLauncher.init and MainActivity. launchClass is the launcher
	 * activity (also the desktop shortcut's target); degradeMode is 1 when the native libraries
	 * failed to load. usePlayUI is false while the play was started from the app's own lists
	 * (PlayerLauncher.playFile), true when another app (a browser) opened it.
	 */
	public static boolean initialized = false;
	public static boolean usePlayUI = false;
	public static int degradeMode = 0;
	public static String launchClass = "com.norbelia.android.player.app.main.MainActivity";
	public static boolean fromThirdApp = false;

	/**
	 * The current playback: engine (1 android, 2 ffmpeg), network source, site key of the URL.
	 * URL_HASH_SEED is the type that local file ids are hashed with (none, as in MediaModel).
	 */
	public static int playerType = 0;
	public static boolean isFromNet = false;
	public static String siteType = null;
	public static String URL_HASH_SEED = null;
	public static boolean useProxy = false;
	public static boolean proxyLocalSource = false;
	public static boolean autoSelected = false;
	public static boolean preferredPlayer = false;
	public static boolean openFailed = false;
	public static boolean switchingEngine = false;
	public static boolean engineReady = false;
	public static boolean isContinue = false;
	public static boolean playResumed = false;
	public static boolean isHomeClick = false;
	public static boolean newIntentArrival = false;
	public static boolean slowRedirectHost = false;
	public static boolean notificationShown = false;
	public static boolean playbackException = false;
	public static int restartTimes = 0;
	public static boolean restoringVideo = false;
	public static boolean seekingVideo = false;
	public static boolean isSwf = false;
	public static boolean isAudioOnly = false;
	public static int audioStreamMode = 2; // 2: the audio button switches to the next track at once
	public static boolean tryOtherPlayer = false;
	public static boolean forceOtherPlayer = false;
	public static boolean tryFfmpeg = false;
	public static boolean playFailed = false;
	public static boolean positionSaved = false;
	public static boolean useDurationFallback = false;

	/**
	 * Locks named as they log: tplayer_sem (the engine), info_cache, thumb_cache, history_record.
	 */
	public static Semaphore tplayerSem = new Semaphore(1, true);
	public static Semaphore infoCacheLock = new Semaphore(1, true);
	public static Semaphore thumbCacheLock = new Semaphore(1, true);
	public static Semaphore historyRecordSemaphore = new Semaphore(1, true);

	/**
	 * Nothing but NetworkReceiver writes networkAvailable, so both start true.
	 */
	public static boolean networkAvailable = true;
	public static boolean sdcardAvailable = true;
	public static int progressBarWidth = 200;

}
