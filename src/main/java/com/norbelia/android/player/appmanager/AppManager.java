/*
 * Holds the player's app-level helper actions: package checks, launching or uninstalling other
 * apps, the version-check request and the dialog built from its reply, codec checks, browser
 * download offers, a desktop shortcut, and handing a video to another player. Most methods take
 * the calling Activity and return at once if it is null or finishing, so no dialog is ever built
 * on a dead window. Instance methods store downloadUrl or codecPackages before showing a dialog,
 * and pass this manager to each listener, which gives the listener access to those fields. The
 * resolved browser download address is cached in a static field for the life of the process.
 */
package com.norbelia.android.player.appmanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.norbelia.android.player.app.AppContext;
import com.norbelia.android.player.app.AppVersion;
import com.norbelia.android.player.app.PlayerLauncher;
import com.norbelia.android.player.app.R;
import com.norbelia.android.player.cache.AppConfig;
import com.norbelia.android.player.index.Prefs;
import com.norbelia.android.player.media.DeviceCompat;
import com.norbelia.android.player.media.FileInfo;
import com.norbelia.android.player.media.TLog;
import com.norbelia.android.player.media.UrlUtil;
import com.norbelia.android.player.service.network.PlayerVersionRequest;
import com.norbelia.media.CodecLoader;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A final class with one lazily created instance plus static helpers; the instance exists only to
 * carry the downloadUrl and codecPackages state that the dialog listeners reach through it.
 */
public final class AppManager {

	/**
	 * Starting point for resolveDownloadUrl and also a sentinel: getBrowserDownloadUrl and
	 * downloadBrowserSilently treat a result equal to this value as "no real address was found".
	 */
	private static final String DEFAULT_BROWSER_DOWNLOAD_URL =
			"http://www.vendor-downloads.example/downloadClient?versionCode=adr&channelCode=004";

	/**
	 * Shared singleton, so the instance fields below are shared by every caller that goes through
	 * getInstance().
	 */
	private static AppManager instance = null;

	/**
	 * Created on the first call and returned unchanged on every later call.
	 */
	public static AppManager getInstance() {
		if (instance == null) {
			instance = new AppManager();
		}
		return instance;
	}

	/**
	 * Returns true only when the launcher's app context is set and the package manager knows the
	 * name. With no app context the method returns false without asking the package manager; an
	 * unknown name throws NameNotFoundException, which is turned into false.
	 */
	public static boolean isPackageInstalled(final String pkgname) {
		boolean found = false;
		try {
			if (PlayerLauncher.appContext != null) {
				PlayerLauncher.appContext.getPackageManager().getPackageInfo(
						pkgname, 0);
				found = true;
			}
		} catch (PackageManager.NameNotFoundException e) {
			found = false;
		}
		return found;
	}

	public static boolean isMarketInstalled() {
		// Same check as isPackageInstalled, fixed to the package that launchMarketApp starts.
		return isPackageInstalled("com.hiapk.marketpho");
	}

	/**
	 * If the package has no launch intent (for example it is not installed), the method returns
	 * silently with no toast. The toast appears only when startActivity itself throws.
	 */
	public static void launchMarketApp(Activity activity) {

        if (activity == null || activity.isFinishing()) {
            TLog.warn("<AppMgr>", "launch3rdApp() / failed: null param or isFinishing()");
            return;
        }

		TLog.info("<AppMgr>", "launch3rdApp() / packageName = com.hiapk.marketpho");
		Intent intent = activity.getPackageManager().getLaunchIntentForPackage("com.hiapk.marketpho");

		if (intent != null) {
			// We found the activity now start the activity
			try {
				activity.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				TLog.warn("<AppMgr>", "launch3rdApp() failed: " + e.toString());
                Toast.makeText(PlayerLauncher.appContext,
                        R.string.tp_err_associated_application_unavailable,
                        Toast.LENGTH_SHORT)
                        .show();
			}
		}
	}

	/**
	 * Reads an update reply through parseUpdateInfo, then either offers the update or reports that
	 * none exists. Example: {"um":1,"vid":"v","dwn":"D","fs":"9","udl":{"n":"A"}} sets downloadUrl
	 * to D and shows a dialog with the "available" text; in a Chinese locale the dialog also shows
	 * the new-functions label and A. With "um" 0, a dialog appears only when showNoUpdate is true.
	 */
	public void upgradeIfNewerFound(final Activity activity,
                                               final JSONObject jobj, final boolean showNoUpdate) {

        if (activity == null || jobj == null || activity.isFinishing()) {
            TLog.warn("<AppMgr>", "upgradeIfNewerFound() / failed: null param or isFinishing()");
            return;
        }

        TLog.warn("<AppMgr>", "upgradeIfNewerFound()......" + showNoUpdate);

        // Null means some required key was missing or had the wrong type; that case is reported
        // with a toast, not a dialog.
        final HashMap map = parseUpdateInfo(jobj);
        if (map == null) {
            TLog.warn("<AppMgr>", "err json parse");
            Toast.makeText(activity, R.string.tp_err_json_parse,
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // parseUpdateInfo always stores "um" as a string when it returns a map, so this parse sees
        // a value such as "1" or "0".
        final int updateMode = UrlUtil.parseIntSafe((String) map.get("um"));

        if (updateMode == 1) {
            // Stored on the instance before the dialog is built, so RetryDownloadListener, which
            // receives this manager, can reach the address after the user taps OK.
            downloadUrl = (String) map.get("dwn");
            String news = (String) map.get("n");
            String modifies = (String) map.get("m");
            // An update marked available but with no address ends silently, with only a log line
            // and no dialog.
            if (downloadUrl == null || "".equals(downloadUrl)) {
                TLog.warn("<AppMgr>", "download url not available");
                return;
            }
            TLog.warn("<AppMgr>", "new software available: " + downloadUrl);

            final StringBuilder message = new StringBuilder().append(
                    activity.getString(R.string.tp_dialog_update_message_new_software_available));

            // Locale.equals compares language and country, so zh_CN matches CHINA, zh_TW matches
            // TRADITIONAL_CHINESE and a bare zh matches CHINESE. Any other locale, including
            // zh_HK, gets only the headline text without the new-function and fix notes.
            final Locale locale = Locale.getDefault();
            if (Locale.CHINA.equals(locale)
                    || Locale.TRADITIONAL_CHINESE.equals(locale)
                    || Locale.CHINESE.equals(locale)) {
                if (news != null && !"".equals(news)) {
                    message.append("\n").append(
                            activity.getString(R.string.tp_dialog_update_message_new_functions)).append("\n").append(news);
                }

                if (modifies != null && !"".equals(modifies)) {
                    message.append("\n").append(
                            activity.getString(R.string.tp_dialog_update_message_bugs_fixed)).append("\n").append(modifies);
                }
            }

            // Newlines are flattened so the whole dialog text fits on one log line.
            TLog.warn("<AppMgr>", message.toString().replace("\n", " "));

            final RetryDownloadListener onDownload = new RetryDownloadListener(
                    this, activity);

            // The Cancel button has a null listener, so AlertDialog simply dismisses the dialog;
            // only OK reaches onDownload.
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.tp_dialog_update_version)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setMessage(message.toString())
                    .setPositiveButton(R.string.tp_dialog_ok, onDownload)
                    .setNegativeButton(R.string.tp_dialog_cancel, null).show();

        } else {
            TLog.warn("<AppMgr>", "no newer software");

            // When showNoUpdate is false, the no-update case leaves only a log line; when true,
            // the current version's about text is appended after a blank line.
            if (showNoUpdate) {
                final StringBuilder message = new StringBuilder().append(
                        activity.getString(R.string.tp_dialog_update_message_new_software_not_available)).append("\n\n").append(AppVersion.getAboutText());
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.tp_dialog_this_version)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setMessage(message.toString())
                        .setPositiveButton(R.string.tp_dialog_ok, null).show();
            }
        }
	}

	/**
	 * Builds one dialog listing every inactive and every outdated codec reported by CodecLoader,
	 * each followed by "(versionName/versionCode)" when the package is installed. Example: one
	 * inactive name "p" installed at version 1.2, code 12, gives "\np\n(1.2/12)". If both lists
	 * are null or empty, no dialog is shown.
	 */
	public void checkUnusedCodec(Activity activity) {

        if (activity == null || activity.isFinishing()) {
            TLog.warn("<AppMgr>", "checkUnusedCodec() / failed: null param or isFinishing()");
            return;
        }

        TLog.info("<AppMgr>", "checkUnusedCodec()...");
        String message;
        final PackageManager manager = activity.getPackageManager();
        final ClearListListener onOK = new ClearListListener(this, activity);

        // Replaced on every call. Because the listener holds this manager rather than the list, a
        // click sees the list built by the most recent call.
        codecPackages = new ArrayList<>();

        ArrayList<String> inactiveCodecs = CodecLoader.getInactiveCodecs();
        StringBuilder codecList = new StringBuilder();

        if (inactiveCodecs != null) {
            for (String name : inactiveCodecs) {
                codecList.append("\n").append(name);
                if (manager != null && name != null) {
                    try {
                        // Added before the lookup, so a name whose package is not found stays in
                        // codecPackages; it only loses its version line in the dialog.
                        codecPackages.add(name);
                        PackageInfo pInfo = manager.getPackageInfo(name, 0);
                        if (pInfo != null && pInfo.versionName != null) {
                            codecList.append("\n(").append(pInfo.versionName).append("/").append(pInfo.versionCode).append(")");
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        TLog.warn("<AppMgr>", e.toString());
                    }
                }
            }
        }

        // Same pass for outdated codecs. A name present in both lists is listed, and added to
        // codecPackages, twice.
        ArrayList<String> outdatedCodecs = CodecLoader.getOutdatedCodecs();
        if (outdatedCodecs != null) {
            for (String name : outdatedCodecs) {
                codecList.append("\n").append(name);
                if (manager != null && name != null) {
                    try {
                        codecPackages.add(name);
                        PackageInfo pInfo = manager.getPackageInfo(name, 0);
                        if (pInfo != null && pInfo.versionName != null) {
                            codecList.append("\n(").append(pInfo.versionName).append("/").append(pInfo.versionCode).append(")");
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        TLog.warn("<AppMgr>", e.toString());
                    }
                }
            }
        }


        // The message is built only when something was listed; the OK button goes to onOK, Cancel
        // just dismisses.
        if (codecList.length() > 0) {
            message =
                    activity.getString(R.string.tp_dialog_remove_codec_unused, codecList.toString());
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.tp_dialog_tips_title)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setMessage(message)
                    .setPositiveButton(R.string.tp_dialog_ok, onOK)
                    .setNegativeButton(R.string.tp_dialog_cancel, null).show();
        }
	}

    /**
     * Collects network, device and usage details and sends them in a PlayerVersionRequest that
     * also carries the handler. Returns early, without sending, when there is no connectivity
     * service or no active network.
     */
    public static void requestUpdateVersion(final Activity activity, final Handler handler) {

        if (activity == null || handler == null || activity.isFinishing()) {
            TLog.warn("<AppMgr>",
                    "requestUpdateVersion() / failed: null param or isFinishing()");
            return;
        }

        TLog.warn("<AppMgr>", "requestUpdateVersion()...");


        boolean isWifiOn = false;
        ConnectivityManager connManager =
                (ConnectivityManager) activity
                        .getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connManager == null
                || connManager.getActiveNetworkInfo() == null) {
            TLog.warn("<AppMgr>", "requestUpdateVersion() / failed: No Active Network Info");
            return;
        }

        // Only the active network's type name decides this flag; it is sent as 1 for Wi-Fi and 0
        // for anything else.
        if ("WIFI".equalsIgnoreCase((connManager
                .getActiveNetworkInfo().getTypeName()))) {
            isWifiOn = true;
        }

        String mac = "";
        WifiManager wifiManager = (WifiManager)activity.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        mac = wifiInfo.getMacAddress();
        // A null or empty address is replaced by a fixed constant, so the request never carries an
        // empty MAC field.
        if (mac == null || "".equals(mac)) {
            mac = "11:22:33:44:55:66";
        }

        TelephonyManager tm =
                (TelephonyManager) activity
                        .getSystemService(Context.TELEPHONY_SERVICE);

        String deviceId = tm.getDeviceId();
        // Each missing telephony value here and below is replaced by its own fixed constant, so
        // every request field is filled.
        if (deviceId == null || "".equals(deviceId)) {
            deviceId = "123456789ABCDEF";
        }

        String simId = tm.getSimSerialNumber();
        if (simId == null || "".equals(simId)) {
            simId = "11112222333344445555";
        }

        String phoneNumber = tm.getLine1Number();
        if (phoneNumber == null || "".equals(phoneNumber)) {
            phoneNumber = "138112223344";
        }

        // Accumulated usage time kept in Prefs, sent unchanged with the request.
        long totalUseTPlayerDuration = Prefs.getUseTPlayerDuration();

        String model = android.os.Build.MODEL;

        String screenSize = null;
        final AppContext appContext = AppContext.get(activity);
        // The cached AppContext dimensions are used only when this activity is the very object
        // AppContext holds (reference comparison). Otherwise the size comes from the default
        // display. Either way the format is width*height, for example 480*800.
        if (appContext != null && (activity == appContext.getContext())) {
            screenSize = AppContext.widthPixels + "*" + AppContext.heightPixels;
            TLog.verbose("<AppMgr>", "requestUpdateVersion()/get screen WxH form App");
        }
        if (screenSize == null) {
            DisplayMetrics dm = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            screenSize = dm.widthPixels + "*" + dm.heightPixels;
            TLog.verbose("<AppMgr>", "requestUpdateVersion()/get screen WxH form DefaultDisplay");
        }

        // The inner handlers cover JSON building and encoding failures; the outer catch covers
        // anything else thrown by the constructor or by send, so no exception leaves this method.
        try {
            final PlayerVersionRequest request =
                    new PlayerVersionRequest(
                            AppVersion.getBuildDate(),
                            AppVersion.getChannelCode(),
                            deviceId, mac, simId,
                            phoneNumber, totalUseTPlayerDuration, model, screenSize,
                            isWifiOn ? 1 : 0,
                            handler);
            try {
                final JSONObject jobj = request.buildJson();
                request.send(jobj);
            } catch (JSONException je) {
                TLog.warn(
                        "<PlayerVersionJsonRequest>",
                        "" + je.toString());
            } catch (UnsupportedEncodingException ue) {
                TLog.warn(
                        "<PlayerVersionJsonRequest>",
                        "" + ue.toString());
            }
        } catch (Exception e) {
            TLog.warn("<AppMgr>", e.toString());
        }
	}

    /**
     * Checks whether a launcher shortcut titled with the app name already exists, and if not,
     * broadcasts a request to install one. Two launcher favorites providers are queried in turn; a
     * provider that is absent yields a null cursor, which the null checks treat as "not found".
     */
    public static void createDesktopShortcut(Activity activity) {

        if (activity == null || activity.isFinishing()) {
            TLog.warn("<AppMgr>", "tryCreateTPlayerShortcut() / failed: null param or isFinishing()");
            return;
        }

        TLog.info("<AppMgr>", "tryCreateTPlayerShortcut()...");

        boolean shortcutExists = false;

        Cursor cursor = activity.getContentResolver().query(
                Uri.parse("content://com.android.launcher.settings/favorites?notify=true"),
                null,
                "title=?", new String[] {activity.getString(R.string.tp_app_name)}, null);

        // A cursor with at least one row means a matching shortcut exists; every path closes the
        // cursor it opened.
        if(cursor != null && cursor.moveToFirst()){

            shortcutExists = true;
            cursor.close();

        } else {

            if (cursor != null) {
                cursor.close();
            }
            cursor = activity.getContentResolver().query(
                    Uri.parse("content://com.android.launcher2.settings/favorites?notify=true"),
                    null,
                    "title=?", new String[] {activity.getString(R.string.tp_app_name)}, null);

            if(cursor != null && cursor.moveToFirst()){
                shortcutExists = true;
            }
            if (cursor != null) {
                cursor.close();
            }
        }

        if (shortcutExists) {
            TLog.debug("<AppMgr>", "TPlayer shortcut exists on desktop");
        } else {
            try {
                // The shortcut opens AppConfig.launchClass inside this app's own package.
                ComponentName componentName = new ComponentName(activity.getPackageName(), AppConfig.launchClass);
                Intent intent = new Intent();
                intent.setComponent(componentName);
                intent.setClassName(activity, componentName.getClassName());

                Intent shortcut = new Intent();
                shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, activity.getString(R.string.tp_app_name));
                shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
                shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(activity, R.drawable.tp_icon));
                // Tells the launcher not to add a second copy if one already exists, which covers
                // launchers whose favorites were not found by the queries above.
                shortcut.putExtra("duplicate", false);
                shortcut.setAction("com.android.launcher.action.INSTALL_SHORTCUT");

                // Any failure while building or sending the broadcast is only logged; the caller
                // is never told.
                activity.sendBroadcast(shortcut);
            } catch (Exception e) {
                TLog.warn("<AppMgr>", e.toString());
            }
        }
    }

    /**
     * Compares the CPU architecture the player expects with the architecture of the installed
     * codec, and shows a dialog in one of three cases: no codec available, architectures differ,
     * or the external codec's version needs an update. Example: expected arch A with installed
     * arch B gives the "not match" message; matching arches with no external codec end quietly.
     */
    public final void checkUpdateCodec(Activity activity) {

        if (activity == null || activity.isFinishing()) {
            TLog.warn("<AppMgr>", "checkUpdateCodec() / failed: null param or isFinishing()");
            return;
        }

        TLog.info("<AppMgr>", "checkUpdateCodec()...... ");
        String message;

        final String cpuArch = CodecLoader.getCpuArchName();
        TLog.warn("<AppMgr>", "checkUpdateCodec()/expected platform: " + cpuArch);
        // the installed codec's platform is only queried when loading it has not failed
        final String ffmpegArch = CodecLoader.isFfmpegFailed() ? null : CodecLoader.getFfmpegArch();

        // Also true when loading failed, because ffmpegArch is then forced to null; the message
        // names only the expected architecture.
        if (ffmpegArch == null
                || "".equalsIgnoreCase(ffmpegArch)) {

            message = activity.getString(R.string.tp_dialog_upgrade_codec_not_installed, cpuArch);

        } else {
            // Compared ignoring case, so a difference only in letter case does not count as a
            // mismatch.
            if (cpuArch.equalsIgnoreCase(ffmpegArch)) {
                if(!CodecLoader.hasExternalCodec()){
                    TLog.warn("<AppMgr>", "checkUpdateCodec()/ OK (!MyLibs.isUsingExternalCodec())");
                    return;
                }

                TLog.warn("<AppMgr>", "checkUpdateCodec()/checking external " +
                        " " + CodecLoader.getExternalCodecPackage());
                // Runs before the codecVersionName and codecVersionCode fields are read in the
                // logs and in the needsCodecUpdate check below.
                CodecLoader.refreshCodecVersion();
                TLog.warn("<AppMgr>", "checkUpdateCodec()/ want: "
                        + CodecLoader.codecVersionName + "/"
                        + CodecLoader.codecVersionCode + "/"
                        + cpuArch);
                TLog.warn("<AppMgr>", "checkUpdateCodec()/ current: "
                        + CodecLoader.installedCodecName + "/"
                        + CodecLoader.installedCodecCode + "/"
                        + ffmpegArch);
                // The message shows wanted version, expected arch, installed arch and installed
                // version, in the order the format string takes them.
                if (CodecLoader.needsCodecUpdate(CodecLoader.installedCodecName, CodecLoader.installedCodecCode)) {
                    message = activity.getString(
                            R.string.tp_dialog_upgrade_codec_or_version_not_match,
                            CodecLoader.codecVersionName + "/" + CodecLoader.codecVersionCode,
                            cpuArch, ffmpegArch,
                            CodecLoader.installedCodecName + "/" + CodecLoader.installedCodecCode);
                } else {
                    TLog.warn("<AppMgr>", "checkUpdateCodec()/ OK shouldUpdateCodec() = false");
                    return;
                }
            } else {
                message = activity.getString(
                        R.string.tp_dialog_upgrade_codec_not_match,
                        cpuArch, ffmpegArch);
            }

        }

        TLog.warn("<AppMgr>", "checkUpdateCodec()/ " + message);

        // Both listeners get this manager and the activity; which one is wired to which button
        // depends on the build type below.
        final OpenUrlListener toOpenUrl = new OpenUrlListener(this, activity);
        final DownloadCodecListener onCodecDownload = new DownloadCodecListener(this, activity);

        AlertDialog.Builder alert = new AlertDialog.Builder(activity)
                .setTitle(R.string.tp_dialog_upgrade_codec_title)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setMessage(message);
        // Market builds offer a market button plus a website button; other builds offer the
        // website plus a "later" button whose null listener only dismisses.
        if (AppVersion.isMarket()) {
            alert.setPositiveButton(R.string.tp_dialog_go_market, toOpenUrl).setNegativeButton(R.string.tp_dialog_go_website, onCodecDownload);
        } else {
            alert.setPositiveButton(R.string.tp_dialog_go_website, onCodecDownload).setNegativeButton(R.string.tp_dialog_later_on, null);
        }
        alert.show();
    }

    /**
     * Only shows the offer dialog; no network check or package check is made here, unlike
     * downloadBrowserSilently.
     */
    public final void downloadBrowser(final Activity activity) {

        if (activity == null || activity.isFinishing()) {
            TLog.warn("<AppMgr>", "downloadBrowser() / failed: null param or isFinishing()");
            return;
        }

        TLog.info("<AppMgr>", "downloadBrowser()...");

        final String message = activity.getString(R.string.tp_dialog_more_app_download);

        final OpenMiniBrowserRetryListener onOK =
                new OpenMiniBrowserRetryListener(this,
                        activity);
        final DownloadClickListener onWebsite = new DownloadClickListener(this, activity);

        AlertDialog.Builder alert = new AlertDialog.Builder(activity)
                .setTitle(R.string.tp_menu_more_app)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setMessage(message);
        if (AppVersion.isMarket()) {
            alert.setPositiveButton(R.string.tp_dialog_go_market, onOK).setNegativeButton(R.string.tp_dialog_go_website, onWebsite);
        } else {
            alert.setPositiveButton(R.string.tp_dialog_go_website, onWebsite).setNegativeButton(R.string.tp_dialog_later_on, null);
        }
        alert.show();
    }

	/**
	 * Set by upgradeIfNewerFound and downloadBrowserSilently just before their dialogs.
	 * Package-private, so classes in this package can read it through the manager.
	 */
	String downloadUrl = null;
	/**
	 * Rebuilt by each checkUnusedCodec call; null until the first call.
	 */
	ArrayList<String> codecPackages = null;

	/**
	 * Always returns the same fixed address; nothing is looked up.
	 */
	public static String getHiapkUrl() {
		String ret = "http://sc.hiapk.com/Download.aspx?aid=51&sc=1";

		return ret;
	}

    /**
     * Turns an update reply into a map of strings. "um" (int) and "vid" are required; when "um" is
     * 1, "dwn" and "fs" are required too, and an optional "udl" object may add "n" and "m". Any
     * missing required key or wrong type throws JSONException and the whole result becomes null.
     * Example: {"um":0,"vid":"v"} gives {um="0", vid="v"}.
     */
    private static HashMap parseUpdateInfo(final JSONObject jobj) {
        HashMap map = new HashMap();

        try {
            final int updateMode = jobj.getInt("um");
            final String cycle = jobj.getString("vid");

            if (updateMode == 1) {
                final String dwnUrl = jobj.getString("dwn");
                final String fileSize = jobj.getString("fs");
                map.put("fs", fileSize);
                map.put("dwn", dwnUrl);

                if (jobj.has("udl")) {
                    final JSONObject jobjUdl = jobj.getJSONObject("udl");
                    if (jobjUdl != null && !"".equals(jobjUdl)) {
                        if (jobjUdl.has("n")) {
                            map.put("n", jobjUdl.getString("n"));
                        }
                        if (jobjUdl.has("m")) {
                            map.put("m", jobjUdl.getString("m"));
                        }
                    }
                }
            }

            // Stored as a string, which is why upgradeIfNewerFound parses it back with
            // parseIntSafe.
            map.put("um", String.valueOf(updateMode));
            map.put("vid", cycle);

        } catch (JSONException e) {
            map = null;
        }

        return map;
    }

    /**
     * Returns the cached address if one exists. Otherwise, when on Wi-Fi, it asks
     * resolveDownloadUrl and may follow a redirect, which is blocking network I/O. Only a non-null
     * result different from the default address is cached. Example: an unknown host makes
     * resolveDownloadUrl return null; null is not the default, so ret stays null and nothing is
     * cached.
     */
    public static String getBrowserDownloadUrl() {
        String ret = null;

        if (browserDownloadUrl != null) {
            TLog.verbose("<AppMgr>", "getBrowserDownloadUrl(): " + browserDownloadUrl);
            ret = browserDownloadUrl;
        } else {
            // Without Wi-Fi the result is null and no request is made, even though a later call on
            // Wi-Fi may succeed.
            if (!DeviceCompat.isWifiNetwork()) {
                TLog.warn("<AppMgr>", "getBrowserDownloadUrl()/faile: no active network");
                ret = null;
            } else {
                final String url = resolveDownloadUrl();
                // Getting the default back means no file name was found in the headers, so the
                // redirect target of the default address is tried instead.
                if (DEFAULT_BROWSER_DOWNLOAD_URL.equals(url)) {
                    ret = UrlUtil.getRedirectedUrl(DEFAULT_BROWSER_DOWNLOAD_URL);
                    TLog.verbose("<AppMgr>", "download Url for browser is " + ret + " by redirect");
                } else {
                    ret = url;
                    TLog.verbose("<AppMgr>", "download Url for browser is " + ret + " by Content-disposition");
                }
                // A failed redirect that hands back null or the default address leaves the cache
                // empty, so the next call tries the network again.
                if (ret == null || DEFAULT_BROWSER_DOWNLOAD_URL.equals(ret)) {
                    TLog.warn("<AppMgr>", "getBrowserDownloadUrl() failed");
                } else {
                    browserDownloadUrl = ret;
                    TLog.verbose("<AppMgr>", "getBrowserDownloadUrl(): " + browserDownloadUrl);
                }
            }
        }

        return ret;
    }

    /**
     * Requests the default address and, from a quoted file name in its Content-disposition header,
     * builds an address under a fixed download path. Returns the default address when nothing
     * usable is found, when the response code is 400 or above, or on most errors; returns null
     * only for an unknown host.
     */
    private static String resolveDownloadUrl() {
        String ret = DEFAULT_BROWSER_DOWNLOAD_URL;

        try {
            TLog.verbose("<AppMgr>", "getDownloadUrl()...");

            final URL httpUrl = new URL(DEFAULT_BROWSER_DOWNLOAD_URL);

            if ("HTTP".equalsIgnoreCase(httpUrl.getProtocol())) {
                final HttpURLConnection urlConnection = (HttpURLConnection) httpUrl.openConnection();
                TLog.verbose("<AppMgr>", "openConnection() OK");

                // Both connect and read are capped at 2000 ms, so a stalled server ends in an
                // exception, caught below, instead of hanging the caller.
                urlConnection.setConnectTimeout(2000);
                TLog.verbose("<AppMgr>", "setConnectTimeout(2000) OK");
                urlConnection.setReadTimeout(2000);

                try {
                urlConnection.connect();
                TLog.verbose("<AppMgr>", "connect() OK");
                final int respcode = urlConnection.getResponseCode();
                TLog.verbose("<AppMgr>", "getResponseCode() is " + respcode);

                if (respcode >= 400) {
                    urlConnection.disconnect();
                    TLog.verbose("<AppMgr>", "disconnect() OK");
                } else {
                    // Opened so the response is fully started before the header is read; the
                    // stream's contents are never used.
                    urlConnection.getInputStream();
                    TLog.verbose("<AppMgr>", "getInputStream() OK");

                    final String filename = urlConnection.getHeaderField("Content-disposition");
                    TLog.verbose("<AppMgr>", "Content-disposition = " + filename);

                    urlConnection.disconnect();
                    TLog.verbose("<AppMgr>", "disconnect() OK");

                    if (filename != null && filename.length() > 0) {
                        // The name is taken between the first and the last double quote. Example:
                        // attachment; filename="s.apk" gives s.apk. A quote at index 0, a single
                        // quote character or no quote at all keeps the default address.
                        final int start = filename.indexOf('\"');
                        final int end = filename.lastIndexOf('\"');
                        if (start > 0 && end > 0 && start != end) {
                            final String attachment = filename.substring(start + 1, end);
                            TLog.verbose("<AppMgr>", "download filename: " + attachment);
                            final String download = "http://www.vendor-downloads.example/clientsetup/" + attachment;
                            TLog.verbose("<AppMgr>", "download url: " + download);
                            ret = download;
                        }
                    }
                }
                } finally {
                    // Runs on every path inside the connection block, including after the explicit
                    // disconnects above.
                    urlConnection.disconnect();
                }
            }
        } catch (UnknownHostException uhe) {
            // Null, not the default, marks an unreachable host; getBrowserDownloadUrl then passes
            // null on without trying a redirect.
            ret = null;
            TLog.warn("<AppMgr>", "getRedirectedUrl()/" + uhe.toString());
        } catch (Exception e) {
            TLog.warn("<AppMgr>", "getRedirectedUrl()/" + e.toString());
        }

        return ret;
    }

    /**
     * Offers the download dialog only when all of these hold: Wi-Fi is active, external storage is
     * mounted, neither of the two checked packages is installed, and a real download address was
     * resolved. Otherwise it returns without any message.
     */
    public final void downloadBrowserSilently(final Activity activity) {
        if (activity == null || activity.isFinishing()) {
            TLog.warn("<AppMgr>", "downloadBrowserSilently() / failed: null param or isFinishing()");
            return;
        }

        TLog.info("<AppMgr>", "downloadBrowserSilently()...");

        if (!DeviceCompat.isWifiNetworkActive()) {
            return;
        }

        if (!DeviceCompat.isExternalMounted()) {
            return;
        }

        if (isPackageInstalled("com.tiantianpad.android.browser")
                || isPackageInstalled("com.tiantianmini.android.browser")
                 ) {
            return;
        }

        // May block on the network when the address is not yet cached; the result is kept on the
        // instance for the listeners below.
        downloadUrl = getBrowserDownloadUrl();
        if (downloadUrl != null
                && !"".equals(downloadUrl)
                && !DEFAULT_BROWSER_DOWNLOAD_URL.equals(downloadUrl)) {

            final String message = activity.getString(R.string.tp_dialog_more_app_download);

            final RemindLaterListener onRemindLater =
                    new RemindLaterListener(this);
            final OpenMiniBrowserListener onOK =
                    new OpenMiniBrowserListener(this, activity);
            final GoWebsiteListener onWebsite = new GoWebsiteListener(this, activity);

            AlertDialog.Builder alert = new AlertDialog.Builder(activity)
                    .setTitle(R.string.tp_menu_more_app)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setMessage(message);
            // Market builds get three buttons (market, website, later); other builds get two
            // (website, later). RemindLaterListener receives only this manager, not the activity.
            if (AppVersion.isMarket()) {
                alert.setPositiveButton(R.string.tp_dialog_go_market, onOK).setNegativeButton(R.string.tp_dialog_go_website, onWebsite).setNeutralButton(R.string.tp_dialog_later_on, onRemindLater);
            } else {
                alert.setPositiveButton(R.string.tp_dialog_go_website, onWebsite).setNeutralButton(R.string.tp_dialog_later_on, onRemindLater);
            }
            alert.show();
        }
    }

    /**
     * Process-wide cache filled only by getBrowserDownloadUrl, and only with a resolved address
     * that differs from the default.
     */
    private static String browserDownloadUrl = null;

    /**
     * Sends the file to another app that can view its MIME type, guessed from the file name. Fewer
     * than two matching activities counts as no alternative, and the user gets the same
     * "unavailable" toast as when startActivity fails.
     */
    public static void invokeOtherPlayer(final Activity activity, final File videoFile) {

        if (activity == null || activity.isFinishing() || videoFile == null) {
            TLog.warn("<AppMgr>",
                    "invokeOtherPlayer() / failed: null param or isFinishing()");
            return;
        }

        TLog.verbose("<AppMgr>", "createIntentToInvokeOtherPlayer()...");

        Intent newIntent = null;

        if (activity != null) {
            newIntent = new Intent();
            newIntent.setAction(Intent.ACTION_VIEW);
            newIntent.setDataAndType(Uri.fromFile(videoFile), FileInfo.getMimeType(videoFile.getName()));
            final List<ResolveInfo> list =
                    activity.getPackageManager().queryIntentActivities(newIntent, PackageManager.MATCH_DEFAULT_ONLY);
            TLog.verbose("<AppMgr>", "Available Intent: " + list);
            // MATCH_DEFAULT_ONLY keeps only activities that accept the default category, so the
            // count reflects what an implicit startActivity could open.
            if (list.size() <= 1) {
                newIntent = null;
            }
        }

        if (newIntent != null) {
            try {
                activity.startActivity(newIntent);
            } catch (ActivityNotFoundException ex) {
                TLog.warn("<AppMgr>", "invokeOtherPlayer() failed: " + ex.toString());
                Toast.makeText(PlayerLauncher.appContext,
                        R.string.tp_err_associated_application_unavailable,
                        Toast.LENGTH_SHORT)
                        .show();
            }
        } else {
            TLog.warn("<AppMgr>", "invokeOtherPlayer() failed: create null Intent");
            Toast.makeText(PlayerLauncher.appContext,
                    R.string.tp_err_associated_application_unavailable,
                    Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Asks the system to uninstall the named package through ACTION_DELETE with a package: URI;
     * the system shows its own confirmation, and a missing handler gives the toast.
     */
    public static void removePackage(final Activity activity, final String pkgname) {
        if (activity == null || activity.isFinishing()) {
            TLog.warn("<AppMgr>", "removePackage() / failed: null param or isFinishing()");
            return;
        }

		Uri uri = Uri
				.parse("package:" + pkgname);
		Intent intent = new Intent(Intent.ACTION_DELETE, uri);
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException ex) {
			TLog.warn("<AppMgr>", "removePackage() failed: " + ex.toString());
			Toast.makeText(PlayerLauncher.appContext,
					R.string.tp_err_associated_application_unavailable,
					Toast.LENGTH_SHORT).show();
		}
	}

    /**
     * Opens the URI in an explicit activity inside the given package, whose class name is the
     * package name plus a fixed suffix. NEW_TASK is added, and a missing activity gives the
     * "unavailable" toast instead of a crash.
     */
    public static void gotoHotLink(Activity activity, String packageName, Uri uri) {

        if (activity == null || activity.isFinishing()) {
            TLog.warn("<AppMgr>", "gotoHotLink() / failed: null param or isFinishing()");
            return;
        }

        if (packageName == null) {
            TLog.warn("<AppMgr>", "gotoHotLink() / packageName is null");
            return;
        }

        if (uri == null) {
            TLog.warn("<AppMgr>", "gotoHotLink() / uri is null");
            return;
        }

        TLog.info("<AppMgr>", "gotoHotLink() / packageName = " + packageName + ", uri = " + uri );
        final ComponentName cmp = new ComponentName(packageName, packageName + ".ui.browser.BrowserActivity");
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setData(uri);
        intent.setComponent(cmp);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            TLog.warn("<AppMgr>", "gotoHotLink() failed: " + ex.toString());
            Toast.makeText(PlayerLauncher.appContext,
                    R.string.tp_err_associated_application_unavailable,
                    Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Opens a market search by package name through ACTION_VIEW; when no app handles the market
     * URI, only the toast appears.
     */
    public static void searchPname(Activity activity, String pname) {

        if (activity == null || activity.isFinishing() || pname == null) {
            TLog.warn("<AppMgr>", "startSearchPNAMEIntent() / failed: null param or isFinishing()");
            return;
        }

        Uri uri = Uri.parse("market://search?q=pname:" + pname);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);

        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            TLog.warn("<AppMgr>", "startSearchPNAMEIntent() failed: " + ex.toString());
            Toast.makeText(PlayerLauncher.appContext,
                    R.string.tp_err_associated_application_unavailable,
                    Toast.LENGTH_SHORT).show();
        }
        int sdk = android.os.Build.VERSION.SDK_INT;
    }

}
