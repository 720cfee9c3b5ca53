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

}
