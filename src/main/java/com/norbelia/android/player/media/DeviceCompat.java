/*
 * Collects device facts for the media player and turns them into playback and storage decisions,
 * using only static methods and static caches that fill on first use. A key built as brand/model
 * drives per-device rules: the static initializer registers extension maps and display names for
 * specific keys, and predicates such as isSamsungLegacy feed supportsNativePlayback,
 * shouldPlayM3u8ByJni and chooseOptimumPlayer. detectCompatibility runs the analyzer probes and
 * sets the ARM feature flags that the isV* methods read, so those methods report every feature
 * present until it has run. Storage helpers find the primary external directory and search for a
 * second card. getStorageDirs then supplies the space totals and cleanTrash. IMEI and Wi-Fi MAC
 * strings are hashed and cached for the life of the process.
 */
package com.norbelia.android.player.media;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;

import com.player.snapshot.VideoInfo;
import com.norbelia.android.player.app.AppVersion;
import com.norbelia.android.player.app.PlayerLauncher;
import com.norbelia.android.player.app.R;
import com.norbelia.android.player.app.cache.CacheService;
import com.norbelia.android.player.cache.AppConfig;
import com.norbelia.android.player.index.LocalPlaySettings;
import com.norbelia.android.player.index.NetworkPlaySettings;
import com.norbelia.android.player.index.Prefs;
import com.norbelia.android.player.index.SnapshotInfo;
import com.norbelia.android.player.index.Statistics;
import com.norbelia.android.player.service.analyzer.Data;
import com.norbelia.android.player.service.analyzer.probes.CpuAnalyzer;
import com.norbelia.android.player.service.analyzer.probes.HardwareAnalyzer;
import com.norbelia.android.player.service.analyzer.probes.MediaAnalyzer;
import com.norbelia.android.player.service.analyzer.probes.SystemAnalyzer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public final class DeviceCompat {
    /**
     * Build.BRAND and Build.MODEL fall back to empty strings, so deviceKey never holds the text
     * null; with both missing it is just "/".
     */
    private static final String brand = Build.BRAND == null ? "" : Build.BRAND;
    private static final String model = Build.MODEL == null ? "" : Build.MODEL;
    /**
     * Key of the form brand/model, for example "samsung/GT-I9100". It is matched exactly against
     * platformMap and displayNameMap, and by prefix or substring in the device predicates below.
     */
    private static final String deviceKey = new StringBuilder(
            String.valueOf(brand)).append("/").append(model).toString();
    /**
     * Built once by getDeviceInfo and then returned unchanged for the rest of the process.
     */
    private static String deviceInfo = null;
    private static File dataDir = null;
    /**
     * These caches fill on first use; cameraEsn and multimediaEsn use -1 to mean not yet computed,
     * and the paths and names stay fixed once set.
     */
    private static String cameraPath = null;
    private static int cameraEsn = (-1);
    private static String cameraName = null;
    private static String multimediaPath = null;
    private static int multimediaEsn = (-1);
    private static String downloadName = null;
    /**
     * getExternalStorageDir clears this to null whenever external storage is not mounted, so a
     * later mounted call looks the directory up again.
     */
    private static File externalStorageDir = null;
    /**
     * The first getOtherSdCard call sets this before its search runs, so later calls return the
     * cached result even when that result is null. The field is public, but clearing it only leads
     * to a new search while otherSdCard is still null.
     */
    public static boolean otherSdChecked = false;
    private static File otherSdCard = null;
    /**
     * Each suffix is appended to the primary directory's name within the same parent. For example,
     * /mnt/sdcard becomes /mnt/sdcard2, /mnt/sdcard_1 or /mnt/sdcard-ext.
     */
    private static String[] sdSuffixes = new String[] { "2", "1", "0", "_2",
            "_1", "_0", "-2", "-1", "-0", "-ext", "-ext_sd" };
    /**
     * Each prefix is put in front of the primary directory's name within the same parent. For
     * example, /mnt/sdcard becomes /mnt/extsdcard or /mnt/external_sdcard.
     */
    private static String[] sdPrefixes = new String[] { "ext", "external",
            "ext_", "external_" };
    /**
     * These names are tried as subdirectories inside the primary directory, for example
     * /mnt/sdcard/external_sd.
     */
    private static String[] sdNames = new String[] { "external_sd", "sd-ext",
            "extStorages/sdcard", "_ExternalSD", "ExternalSD" };
    /**
     * Fixed absolute locations that getOtherSdCard tries last, after every candidate derived from
     * the primary directory has been rejected.
     */
    private static String[] sdPaths = new String[] { "/mnt/sdcard2",
            "/mnt/ext_sdcard", "/mnt/extSdCard", "/mnt/extsd",
            "/mnt/sdcard-ext", "mnt/sdcard-ext_sd", "/sdcard-ext",
            "/mnt/emmc", "/mnt/external_sd", "/mnt/sdcard/_ExternalSD",
            "/mnt/external_sdcard", "/mnt/externalSdCard",
            "/mnt/sdcard/external_sd", "/mnt/sdcard/sd-ext",
            "/mnt/sdcard/extStorages/sdcard", };
    /**
     * Only stored by setPlayerMode and returned by getPlayerMode; no method here reads it for a
     * decision.
     */
    private static int playerMode = 1;
    /**
     * Only stored by setCacheSize and returned by getCacheSize; no method here applies it.
     */
    private static int cacheSize = 500;
    /**
     * The CPU feature flags start as true and only detectCompatibility rewrites them. Until it
     * runs, isCpuIncompatible returns false and isV7Neon returns true.
     */
    private static boolean v7Supported = true;
    private static boolean v6Supported = true;
    private static boolean v5Supported = true;
    private static boolean neonSupported = true;
    private static boolean vfpv3Supported = true;
    private static boolean vfpSupported = true;
    /**
     * Maps a deviceKey to that device's extension map. It must be initialized here, above the
     * static block, because registerPlatform writes into it during class initialization.
     */
    private static HashMap platformMap = new HashMap();
    /**
     * Maps device keys to a label for display; the static block fills it.
     */
    private static HashMap displayNameMap;
    /**
     * Cached IMEI and Wi-Fi MAC strings and their hash codes. The hashes use -1 for not yet known,
     * so after a failed lookup the next call tries again.
     */
    private static String imeiCache;
    private static String macCache;
    private static int imeiEsn;
    private static int wifiEsn;

    static {
        // On SDK 11 and above the M9 map holds only the "???" key. The WMV, WMA, WKV and ASF
        // extensions therefore make hasPlatformExtension true only on older releases.
        HashMap meizuM9Extensions = new HashMap();
        if (Build.VERSION.SDK_INT > 10)
            meizuM9Extensions.put("???", "M9");
        else {
            meizuM9Extensions.put("WMV", "M9");
            meizuM9Extensions.put("WMA", "M9");
            meizuM9Extensions.put("WKV", "M9");
            meizuM9Extensions.put("ASF", "M9");
        }
        registerPlatform("Meizu/M9", meizuM9Extensions);
        HashMap meizuMxExtensions = new HashMap();
        meizuMxExtensions.put("???", "Mx");
        registerPlatform("Meizu/MEIZU MX", meizuMxExtensions);
        // A single map instance is shared by every Samsung key registered below, so a change to it
        // applies to all of those devices at once.
        HashMap samsungExtensions = new HashMap();
        samsungExtensions.put("???", "samsung");
        registerPlatform("samsung/GT-I9000", samsungExtensions);
        registerPlatform("samsung/SHW-M110S", samsungExtensions);
        registerPlatform("samsung/SHW-M110L", samsungExtensions);
        registerPlatform("samsung/SHW-M110K", samsungExtensions);
        registerPlatform("samsung/GT-I909", samsungExtensions);
        registerPlatform("samsung/GT-I9088", samsungExtensions);
        registerPlatform("samsung/GT-I9008", samsungExtensions);
        registerPlatform("samsung/SGH-I997", samsungExtensions);
        registerPlatform("samsung/SGH-I987", samsungExtensions);
        registerPlatform("samsung/SGH-I977", samsungExtensions);
        registerPlatform("samsung/GT-I9100G", samsungExtensions);
        registerPlatform("samsung/GT-I9100", samsungExtensions);
        registerPlatform("samsung/SHW-M250S", samsungExtensions);
        registerPlatform("samsung/SHW-M250L", samsungExtensions);
        registerPlatform("samsung/SHW-M250K", samsungExtensions);
        registerPlatform("samsung/GT-I9200", samsungExtensions);
        registerPlatform("samsung/SHW-M120S", samsungExtensions);
        registerPlatform("samsung/SHW-M120L", samsungExtensions);
        registerPlatform("samsung/SHW-M120K", samsungExtensions);
        registerPlatform("samsung/GT-I9220", samsungExtensions);
        registerPlatform("samsung/GT-I9228", samsungExtensions);
        registerPlatform("samsung/GT-I899", samsungExtensions);
        registerPlatform("samsung/SHV-E160S", samsungExtensions);
        registerPlatform("samsung/SHV-E160L", samsungExtensions);
        registerPlatform("samsung/SHV-E160K", samsungExtensions);
        registerPlatform("samsung/GT-N7000", samsungExtensions);
        HashMap hi3716cExtensions = new HashMap();
        hi3716cExtensions.put("???", "Hi3716C");
        registerPlatform("Hi3716C/Hi3716C", hi3716cExtensions);
        HashMap mediaPadExtensions = new HashMap();
        mediaPadExtensions.put("???", "MediaPad");
        registerPlatform("Huawei/MediaPad", mediaPadExtensions);
        registerPlatform("Huawei/HUAWEI MediaPad", mediaPadExtensions);
        registerPlatform("Huawei/MediaPad 10 FHD", mediaPadExtensions);
        registerPlatform("k3v2oem1/MediaPad 10 FHD", mediaPadExtensions);
        HashMap ascendExtensions = new HashMap();
        ascendExtensions.put("???", "Ascend");
        registerPlatform("Huawei/U9200", ascendExtensions);
        registerPlatform("Huawei/U9500", ascendExtensions);
        // Several keys can map to one label; both MediaPad 10 FHD keys, for example, give
        // "MediaPad S10". Keys without an entry have no display name.
        displayNameMap = new HashMap();
        displayNameMap.put("Meizu/M9", "Meizu/M9");
        displayNameMap.put("Meizu/MEIZU MX", "Meizu/MX");
        displayNameMap.put("Huawei/MediaPad", "MediaPad S7");
        displayNameMap.put("Huawei/HUAWEI MediaPad", "MediaPad S7");
        displayNameMap.put("Huawei/MediaPad 10 FHD", "MediaPad S10");
        displayNameMap.put("k3v2oem1/MediaPad 10 FHD", "MediaPad S10");
        displayNameMap.put("Huawei/U9200", "Ascend P1");
        displayNameMap.put("Huawei/U9500", "Ascend D quad");
        imeiCache = null;
        macCache = null;
        imeiEsn = -1;
        wifiEsn = -1;
    }

    /**
     * Returns false when there is no application context, no ConnectivityManager or no active
     * network info. Whenever an active network is reported it returns true, and the type name only
     * decides whether a debug or a warning line is logged.
     */
    public static boolean isWifiNetwork() {
        boolean flag = false;
        if (PlayerLauncher.appContext != null) {
            ConnectivityManager connectivitymanager = (ConnectivityManager) PlayerLauncher.appContext
                    .getSystemService("connectivity");
            if (connectivitymanager != null
                    && connectivitymanager.getActiveNetworkInfo() != null) {
                if ("WIFI".equalsIgnoreCase(connectivitymanager
                        .getActiveNetworkInfo().getTypeName())) {
                    TLog.debug("<Device>", "Active Network is WIFI");
                    flag = true;
                } else {
                    TLog.warn("<Device>", "Active Network not WIFI");
                    flag = true;
                }
            } else {
                TLog.warn("<Device>", "No Active Network Info");
                flag = false;
            }
        }
        return flag;
    }

    /**
     * Returns true only when the active network's type name equals WIFI, ignoring case. A missing
     * context, ConnectivityManager or active network gives false.
     */
    public static boolean isWifiNetworkActive() {
        boolean flag = false;
        if (PlayerLauncher.appContext == null)
            return flag;
        ConnectivityManager connectivitymanager = (ConnectivityManager) PlayerLauncher.appContext
                .getSystemService("connectivity");
        if (connectivitymanager != null
                && connectivitymanager.getActiveNetworkInfo() != null) {
            if ("WIFI".equalsIgnoreCase(connectivitymanager
                    .getActiveNetworkInfo().getTypeName())) {
                flag = true;
                TLog.debug("<Device>", "Active Network is WIFI");
            } else {
                TLog.warn("<Device>", "Active Network not WIFI");
                flag = false;
            }
        } else {
            TLog.warn("<Device>", "No Active Network Info");
            flag = false;
        }
        return flag;
    }

    /**
     * True when platformMap has an entry for this exact brand/model, that is, when the static
     * block registered an extension map for the device.
     */
    public static boolean isOmnipotent() {
        HashMap hashmap;
        hashmap = (HashMap) platformMap.get(deviceKey);
        if (hashmap == null)
            return false;
        return true;
    }

    /**
     * Because && binds tighter than ||, the I997, I987 and I977 substrings count only when the key
     * starts with samsung. The other tests are plain prefixes, so a model that extends GT-I9000 or
     * SHW-M110 also matches.
     */
    public static boolean isSamsungLegacy() {
        return deviceKey.startsWith("samsung/GT-I9000")
                || deviceKey.startsWith("samsung/GT-I909")
                || deviceKey.startsWith("samsung/GT-I9088")
                || deviceKey.startsWith("samsung/GT-I9008")
                || deviceKey.startsWith("samsung")
                && (deviceKey.indexOf("I997") > 0
                        || deviceKey.indexOf("I987") > 0 || deviceKey
                        .indexOf("I977") > 0)
                || deviceKey.startsWith("samsung/SHW-M110");
    }

    /**
     * Requires a Meizu key and a Build.DISPLAY that begins with "Flyme"; a null DISPLAY gives
     * false.
     */
    public static boolean isMeizuFlyme() {
        return isMeizu() && Build.DISPLAY != null
                && Build.DISPLAY.startsWith("Flyme");
    }

    /**
     * Matches keys that contain both Huawei and MediaPad but not 10 FHD. "Huawei/MediaPad" and
     * "Huawei/HUAWEI MediaPad" qualify; "Huawei/MediaPad 10 FHD" and "k3v2oem1/MediaPad 10 FHD" do
     * not.
     */
    public static boolean isHuaweiMediaPad() {
        return deviceKey.contains("Huawei") && deviceKey.contains("MediaPad")
                && !deviceKey.contains("10 FHD");
    }

    /**
     * Covers the 10 FHD model under either brand string, Huawei or one containing k3v2oem, so both
     * MediaPad 10 FHD keys registered in the static block match.
     */
    public static boolean isHuaweiMediaPad10Fhd() {
        return deviceKey.contains("Huawei")
                && deviceKey.contains("MediaPad 10 FHD")
                || deviceKey.contains("k3v2oem")
                && deviceKey.contains("MediaPad 10 FHD");
    }

    /**
     * Prefix match, so model strings that extend U9500 or U9200 also count.
     */
    public static boolean isHuaweiU9xxx() {
        return deviceKey.startsWith("Huawei/U9500")
                || deviceKey.startsWith("Huawei/U9200");
    }

    /**
     * Exact lookup of deviceKey. getDisplayName returns null for devices without an entry, so
     * callers can check this first.
     */
    public static boolean hasDisplayName() {
        return displayNameMap.containsKey(deviceKey);
    }

    public static String getDisplayName() {
        return (String) displayNameMap.get(deviceKey);
    }

    /**
     * Returns the cached primary storage directory and fills the cache from Environment on first
     * use while storage is mounted. The canonical path is resolved only for the log line; if that
     * fails, the absolute path is logged instead and the cached File stays as Environment returned
     * it.
     */
    private static File getExternalStorageDir() {
        if (!isExternalMounted()) {
            externalStorageDir = null;
        } else if (externalStorageDir == null) {
            externalStorageDir = Environment.getExternalStorageDirectory();
            if (externalStorageDir != null) {
                String s;
                try {
                    s = externalStorageDir.getCanonicalPath();
                } catch (IOException ioexception) {
                    TLog.error("<Device>", ioexception.toString());
                    s = externalStorageDir.getAbsolutePath();
                }
                TLog.warn("<Device>", (new StringBuilder()).append(
                        "getExternalStorage: ").append(s).append(" found")
                        .toString());
            }
        }
        return externalStorageDir;
    }

    private static boolean isMeizu() {
        return deviceKey.startsWith("Meizu");
    }

    /**
     * Caches the hash code of the IMEI after the first success. With no IMEI available the field
     * stays -1, so the call returns -1 and the lookup is repeated next time. An IMEI whose
     * hashCode is itself -1 would likewise never be treated as cached.
     */
    public static int getImeiEsn(Context context) {
        if (-1 != imeiEsn)
            return imeiEsn;
        String s;
        s = getImei(context);
        if (s != null) {
            imeiEsn = s.hashCode();
            TLog.verbose("<Device>",
                    (new StringBuilder()).append("getImeiEsn() ")
                            .append(Integer.toHexString(imeiEsn)).toString());
        } else {
            TLog.warn("<Device>", "getImeiEsn() failed");
        }

        return imeiEsn;
    }

    /**
     * Returns free bytes as available blocks times block size, minus 4. A null, pathless or
     * non-directory file gives 0, and a volume with no free blocks gives -4. Example: 1000 free
     * blocks of 4096 bytes give 4,096,000 − 4 = 4,095,996.
     */
    public static long getAvailableSpace(File file) {
        long l = 0L;
        if (file == null || file.getAbsolutePath() == null
                || !file.isDirectory())
            return l;
        StatFs statfs = new StatFs(file.getAbsolutePath());
        long l1 = statfs.getBlockSize();
        // getAvailableBlocks returns an int, but multiplying by the long block size widens the
        // product to long, so large volumes do not overflow here.
        l = statfs.getAvailableBlocks() * l1 - 4L;
        TLog.verbose("<Device>", (new StringBuilder())
                .append("getAvailableSpace()...total: ")
                .append(FileInfo.formatSize(l)).append("(").append(l)
                .append(" bytes ) on ").append(file.getAbsolutePath())
                .toString());
        return l;
    }

    /**
     * Builds a pipe-separated line of app version, CPU architecture name, codec load status,
     * device key, Android release, SDK, codename and display build. It then adds the markers imei
     * and mac only when those identifiers can be read; their values are never included. The string
     * is cached, so identifiers that become readable later do not change it.
     */
    public static String getDeviceInfo() {
        if (deviceInfo == null) {
            StringBuilder info = new StringBuilder();
            info.append(AppVersion.getVersionCode()).append(" | ");
            info.append(com.norbelia.media.CodecLoader.getCpuArchName())
                    .append(" | ");
            info.append(
                    com.norbelia.media.CodecLoader.describeLoadStatus()).append(
                    " | ");
            info.append(deviceKey).append(" | ");
            info.append(Build.VERSION.RELEASE).append(" | ");
            info.append("sdk").append(Build.VERSION.SDK).append(" | ");
            info.append(Build.VERSION.CODENAME).append(" | ");
            info.append(Build.DISPLAY).append(" | ");
            // getImei and getWifiMac fill their own caches on success here, so this call also
            // primes getImeiEsn and getWifiEsn.
            if (getImei(PlayerLauncher.appContext) != null)
                info.append("imei | ");
            if (getWifiMac(PlayerLauncher.appContext) != null)
                info.append("mac");
            deviceInfo = info.toString();
        }
        return deviceInfo;
    }

    /**
     * Produces a plain-text report with four sections: summary, this version, android and
     * settings. Each section is a heading followed by a colon, a newline and its body, with a
     * blank line between sections. Headings come from string resources when an application context
     * exists, otherwise from the English fallbacks set above.
     */
    public static String buildCompatibilityReport(String summary) {
        String summaryHeading = "summary";
        String versionHeading = "this_version";
        String androidHeading = "android";
        String settingsHeading = "settings";
        if (PlayerLauncher.appContext != null) {
            summaryHeading = PlayerLauncher.appContext
                    .getString(R.string.tp_email_body_summary);
            versionHeading = PlayerLauncher.appContext
                    .getString(R.string.tp_dialog_this_version);
            androidHeading = PlayerLauncher.appContext
                    .getString(R.string.tp_menu_android);
            settingsHeading = PlayerLauncher.appContext
                    .getString(R.string.tp_menu_settings);
            PlayerLauncher.appContext
                    .getString(R.string.tp_menu_statistics);
            PlayerLauncher.appContext
                    .getString(R.string.tp_menu_last_failed_playback);
        }
        // detectCompatibility also rewrites the CPU feature flags, so building a report refreshes
        // what the isV* methods return.
        StringBuffer analyzerDump = detectCompatibility();
        // The local and network play settings are joined by a newline to form the settings section
        // body.
        String playSettings = (new StringBuilder()).append(LocalPlaySettings.describe())
                .append("\n").append(NetworkPlaySettings.describe())
                .toString();
        StringBuilder report = new StringBuilder();
        report.append(summaryHeading).append(":\n").append(summary).append("\n\n");
        report.append(versionHeading).append(":\n")
                .append(AppVersion.getDetailedInfo()).append("\n\n");
        // A null analyzer dump becomes an empty section rather than the text null.
        report.append(androidHeading).append(":\n")
                .append(analyzerDump != null ? analyzerDump.toString() : "")
                .append("\n\n");
        report.append(settingsHeading).append(":\n").append(playSettings);
        return report.toString();
    }

    public static void setPlayerMode(int mode) {
        playerMode = mode;
    }

    /**
     * Registering a key twice replaces its earlier map, as HashMap.put does.
     */
    private static void registerPlatform(String s, HashMap hashmap) {
        platformMap.put(s, hashmap);
    }

    /**
     * Writes one node of an analyzer Data tree, then recurses into list values with two more
     * spaces of indent. For a root cpu holding one child arch with value armv7, it writes ">>cpu",
     * then "  >>arch", then "    = armv7", each on its own line.
     */
    private static void appendDataTree(StringBuffer stringbuffer, Data data, String s) {
        stringbuffer.append(s).append(">>").append(data.getName()).append('\n');
        int i;
        // Only an ArrayList value counts as children, and each element is cast to Data. Any other
        // value is printed through StringBuilder.append, so a null value prints as null.
        if (data.getValue() instanceof ArrayList) {
            ArrayList arraylist = (ArrayList) data.getValue();
            for (i = 0; i < arraylist.size(); i++)
                appendDataTree(stringbuffer, (Data) arraylist.get(i),
                        (new StringBuilder()).append(s).append("  ").toString());

        } else {
            stringbuffer.append(s)
                    .append((new StringBuilder()).append("  = ")
                            .append(data.getValue()).append("\n").toString());
        }
    }

    public static int getPlayerMode() {
        return playerMode;
    }

    /**
     * Prefers the hash of the Wi-Fi MAC and falls back to an ESN that EsnLoader saved earlier; the
     * result is cached unless it is -1. Example: a stored 0x1a2b and a MAC hash of 0x3c4d return
     * 0x3c4d and save it. With no readable MAC the stored 0x1a2b is returned. With neither, -1 is
     * returned and the next call tries again.
     */
    public static int getWifiEsn(Context context) {
        if (-1 != wifiEsn)
            return wifiEsn;
        int i = -1;
        String s;
        try {
            // A read error is only logged and treated as no saved value.
            i = com.norbelia.android.player.index.EsnLoader.loadEsn(context);
        } catch (IOException ioexception) {
            TLog.debug("<Device>", ioexception.toString());
            i = -1;
        }
        s = getWifiMac(context);
        int j;
        if (s != null)
            j = s.hashCode();
        else
            j = -1;
        int k;
        if (-1 != j)
            k = j;
        else
            k = i;
        wifiEsn = k;
        TLog.verbose("<Device>", (new StringBuilder()).append("getWifiEsn() ")
                .append(Integer.toHexString(wifiEsn)).toString());
        // Saves only when the MAC produced a value that differs from the stored one, so an
        // unchanged ESN causes no write. A serialization failure is only logged, and the returned
        // value is unaffected.
        if (-1 != j && j != i) {
            try {
                com.norbelia.android.player.index.EsnLoader.saveEsn(context,
                        wifiEsn);
            } catch (com.norbelia.android.player.index.SerializeException serializeexception) {
                TLog.debug("<Device>", serializeexception.toString());
            }
        }
        return wifiEsn;
    }

    /**
     * Used bytes are (total blocks − free blocks) × block size, or 0 for a null or non-directory
     * file. getOtherSdCard and getStorageDirs accept a candidate card only when this is positive,
     * so an empty or unreadable mount point is skipped.
     */
    private static long getUsedSpace(File file) {
        long l = 0L;
        if (file != null && file.isDirectory()) {
            StatFs statfs = new StatFs(file.getAbsolutePath());
            long l1 = statfs.getBlockSize();
            l = (statfs.getBlockCount() - statfs.getAvailableBlocks()) * l1;
            TLog.debug("<Device>", (new StringBuilder()).append("Found ")
                    .append(l).append(" bytes ")
                    .append(file.getAbsolutePath()).toString());
        }
        return l;
    }

    public static void setCacheSize(int i) {
        cacheSize = i;
    }

    /**
     * Exact string comparison with getCameraPath, so a trailing slash or different letter case
     * does not match; null gives false.
     */
    public static boolean isCameraDir(String s) {
        if (s != null)
            return s.equals(getCameraPath());
        else
            return false;
    }

    public static int getCacheSize() {
        return cacheSize;
    }

    /**
     * Returns the cached IMEI or asks TelephonyManager for it. A null, empty or whitespace-only
     * result is not cached and the method returns null, so the next call asks again.
     */
    private static String getImei(Context context) {
        if (imeiCache != null)
            return imeiCache;
        TelephonyManager telephonymanager;
        String s;
        telephonymanager = (TelephonyManager) context
                .getSystemService("phone");
        s = telephonymanager.getDeviceId();
        if (s != null && s.length() > 0 && s.trim().length() > 0) {
            imeiCache = s;
            TLog.verbose("<Device>", (new StringBuilder())
                    .append("getImeiFromAndroid() ").append(s).toString());
        } else {
            TLog.warn("<Device>", "getImeiFromAndroid() failed");
        }
        return imeiCache;
    }

    /**
     * Exact comparison with getMultimediaPath, which depends on getBestStorageDir at the time of
     * its first call.
     */
    public static boolean isMultimediaDir(String s) {
        if (s != null)
            return s.equals(getMultimediaPath());
        else
            return false;
    }

    /**
     * Reads the MAC from the current Wi-Fi connection info and caches it once it is non-blank. A
     * missing WifiManager, missing connection info or blank address returns the cached value,
     * which stays null until a read succeeds.
     */
    private static String getWifiMac(Context context) {
        if (macCache != null)
            return macCache;
        WifiManager wifimanager;
        wifimanager = (WifiManager) context.getSystemService("wifi");
        if (wifimanager == null)
            return macCache;
        WifiInfo wifiinfo;
        String s;
        wifiinfo = wifimanager.getConnectionInfo();
        if (wifiinfo == null) {
            TLog.warn("<Device>", "getWifiMacFromAndroid() failed, no active wifi");
            return macCache;
        }
        s = wifiinfo.getMacAddress();
        if (s != null && s.length() > 0 && s.trim().length() > 0) {
            macCache = s;
            TLog.verbose("<Device>", (new StringBuilder()).append("getWifiMacFromAndroid(): ").append(s).toString());
        } else {
            TLog.warn("<Device>", "getWifiMacFromAndroid() failed, no active wifi");
        }
        return macCache;
    }

    /**
     * True only when detectCompatibility found none of v7, v6 or v5. Before it runs, all flags are
     * true and this returns false.
     */
    public static boolean isCpuIncompatible() {
        return !v7Supported && !v6Supported && !v5Supported;
    }

    /**
     * Returns false for cntv/ipad/m3u8 on the MediaPad at SDK 14 or 15 and on the MediaPad 10 FHD
     * at SDK 15. It also returns false for every key on a Meizu with SDK 10 to 14; otherwise the
     * answer is false only on Flyme builds. Examples: a Meizu at SDK 12 gives false for any key; a
     * Flyme Meizu at SDK 16 gives false; a non-Meizu at SDK 16 gives true.
     */
    public static boolean supportsNativePlayback(String s) {
        if (Build.VERSION.SDK_INT == 15 && isHuaweiMediaPad()
                && "cntv/ipad/m3u8".equals(s))
            return false;
        if (Build.VERSION.SDK_INT == 15 && isHuaweiMediaPad10Fhd()
                && "cntv/ipad/m3u8".equals(s))
            return false;
        if (Build.VERSION.SDK_INT == 14 && isHuaweiMediaPad()
                && "cntv/ipad/m3u8".equals(s))
            return false;
        // Flyme requires a Meizu key, so for every other device this branch yields true.
        if (Build.VERSION.SDK_INT >= 15 || Build.VERSION.SDK_INT < 10
                || !isMeizu())
            return !isMeizuFlyme();
        else
            return false;
    }

    /**
     * isV7Neon, isV7Vfpv3 and the other combined helpers AND an architecture flag with a feature
     * flag, both set by detectCompatibility.
     */
    public static boolean isV7Neon() {
        return v7Supported && neonSupported;
    }

    /**
     * Looks up the upper-cased text after the last dot in the current device's extension map.
     * Example on Meizu/M9 at SDK 10: "clip.wmv" gives WMV, which is registered, so the result is
     * true; "clip.mp4" gives false. A null name, a name without a dot or an unregistered device
     * gives false.
     */
    public static boolean hasPlatformExtension(String s) {
        boolean flag = false;
        if (s == null)
            return flag;
        HashMap hashmap = (HashMap) platformMap.get(deviceKey);
        if (hashmap == null)
            return flag;
        int i = s.lastIndexOf(".");
        if (i < 0)
            return flag;
        String s1;
        s1 = s.substring(i + 1);
        if (s1 == null)
            return flag;
        Object obj;
        // The keys were registered in upper case, so the extension is upper-cased before lookup. A
        // name ending in a dot gives an empty extension, which matches no key.
        obj = hashmap.get(s1.toUpperCase());
        if (obj != null)
            flag = true;
        return flag;
    }

    public static boolean isV7Vfpv3() {
        return v7Supported && vfpv3Supported;
    }

    /**
     * Decides whether an m3u8 stream named by a site key such as "youku/ipad/m3u8" goes through
     * the JNI player (true) or the native one (false). Device rules are checked in order, and the
     * first one that matches returns true. Otherwise only LG Optimus, P970 and P99 devices, or the
     * keys m1905, doplive/3g and qq, keep true. A null or empty key also gives true.
     */
    public static boolean shouldPlayM3u8ByJni(String s) {
        boolean flag = true;
        if (s == null || s.length() == 0) {
            TLog.verbose("<Device>", "should play m3u8 by jni, key is null");
            return flag;
        }
        String s1;
        // This suffix is added to every log line, so each decision records the key, the device and
        // the SDK level.
        s1 = (new StringBuilder()).append(", ").append(s).append(", ")
                .append(deviceKey).append(", sdk")
                .append(android.os.Build.VERSION.SDK_INT).toString();
        if (isMeizu() && Build.VERSION.SDK_INT < 10
                && "youku/ipad/m3u8".equals(s)) {
            TLog.verbose("<Device>",
                    (new StringBuilder()).append("should play m3u8 by jni")
                            .append(s1).toString());
            return true;
        }
        // On the MEIZU MX at SDK 10, the letv key and any key that UrlUtil.isM3u8SiteType accepts
        // go to JNI.
        if (deviceKey.startsWith("Meizu/MEIZU MX")
                && Build.VERSION.SDK_INT == 10
                && ("letv/ipad/m3u8".equals(s) || UrlUtil.isM3u8SiteType(s))) {
                TLog.verbose("<Device>",
                        (new StringBuilder())
                                .append("should play m3u8 by jni").append(s1)
                                .toString());
                return true;
        }
        // The MediaPad at SDK 15 sends everything except the doplive, cntv and 163 keys to JNI. At
        // SDK 11 to 13 it sends only the youku and pptv keys. Keys not matched here continue to
        // the checks below.
        if (isHuaweiMediaPad()) {
            if (Build.VERSION.SDK_INT == 15) {
                if (!"doplive/3g/m3u8".equals(s)
                        && !"cntv/ipad/m3u8".equals(s)
                        && !"163/ipad/m3u8".equals(s)) {
                    TLog.verbose(
                            "<Device>",
                            (new StringBuilder())
                                    .append("should play m3u8 by jni")
                                    .append(s1).toString());
                    return true;
                }
            } else if (Build.VERSION.SDK_INT < 14
                    && android.os.Build.VERSION.SDK_INT > 10
                    && ("youku/ipad/m3u8".equals(s)
                            || "pptv_tv/ipad/m3u8".equals(s) || "pptv/ipad/m3u8"
                                .equals(s))) {
                TLog.verbose("<Device>",
                        (new StringBuilder()).append("should play m3u8 by jni")
                                .append(s1).toString());
                return true;
            }
        }
        if (isSamsungLegacy()
                && ("qiyi/ipad/m3u8".equals(s))) {
            TLog.verbose("<Device>",
                    (new StringBuilder()).append("should play m3u8 by jni")
                            .append(s1).toString());
            return true;
        }
        if (deviceKey.startsWith("htc_wwe/Desire HD")
                || deviceKey.startsWith("MOTO/MZ606")) {
            if ("cntv/ipad/m3u8".equals(s)) {
                TLog.verbose("<Device>",
                        (new StringBuilder()).append("should play m3u8 by jni")
                                .append(s1).toString());
                return true;
            }
        }
        // The LG branch only logs and leaves flag true. Any key outside the earlier rules and the
        // three listed keys ends false. Example: "youku/ipad/m3u8" on an unlisted device reaches
        // the middle branch and returns false.
        if (deviceKey.startsWith("lge/Optimus")
                || deviceKey.startsWith("lge/LG-P970")
                || deviceKey.startsWith("lge/LG-P99")) {
            TLog.verbose("<Device>",
                    (new StringBuilder()).append("should play m3u8 by jni")
                            .append(s1).toString());
        } else if (!"m1905/ipad/m3u8".equals(s)
                && !"doplive/3g/m3u8".equals(s)
                && !"qq/ipad/m3u8".equals(s)) {
            TLog.verbose("<Device>",
                    (new StringBuilder()).append("should play m3u8 by native")
                            .append(s1).toString());
            flag = false;
        } else {
            TLog.verbose("<Device>",
                    (new StringBuilder()).append("should play m3u8 by jni")
                            .append(s1).toString());
        }
        return flag;
    }

    /**
     * Returns the player type for a path, 1 or 2. As side effects it rewrites
     * AppConfig.autoSelected, AppConfig.proxyLocalSource and AppConfig.statistics, which
     * callers read after this returns.
     */
    public static int chooseOptimumPlayer(String s) {
        // The player type is decided in stages: a fixed rule or automatic probing first, then a
        // ts/f4v codec check, and finally an optional override from stored statistics.
        int i;
        TLog.info("<Device>",
                (new StringBuilder()).append("chooseOptimumPlayer()...")
                        .append(s).toString());
        // Codecs are loaded, or reloaded after an earlier failure, before hasAnyFailure is
        // consulted below, so that check sees the result of this attempt.
        if (!com.norbelia.media.CodecLoader.isLoaded()) {
            TLog.info("<Device>", "chooseOptimumPlayer()/try MyLibs.load()");
            com.norbelia.media.CodecLoader.ensureLoaded();
            TLog.info("<Device>", "chooseOptimumPlayer()/MyLibs.load() end");
        } else if (com.norbelia.media.CodecLoader.hasLoadFailure()) {
            TLog.info("<Device>",
                    "chooseOptimumPlayer()/try MyLibs.reload(true)");
            com.norbelia.media.CodecLoader.reload(true);
            TLog.info("<Device>",
                    "chooseOptimumPlayer()/MyLibs.reload(true) end");
        }
        String extension;
        int extSetting;
        boolean infoFetched;
        VideoInfo snapinfo;
        extension = UrlUtil.getFileExtension(s);
        extSetting = LocalPlaySettings.getValue(extension);
        infoFetched = false;
        snapinfo = null;
        // Reset on every call; only the automatic branches set it back to true. It later decides
        // whether the statistics may replace the choice.
        AppConfig.autoSelected = false;
        // Order of rules: a codec failure forces 1, then a per-extension setting of 1 or 2 wins.
        // Setting 3 defers to Prefs.localPlayUsing when that is non-zero, and a global value other
        // than 1 or 2 maps to 1. A global 0 under setting 3 falls through to automatic selection.
        if (com.norbelia.media.CodecLoader.hasAnyFailure()) {
            i = 1;
        } else if (1 == extSetting) {
            i = 1;
        } else if (2 == extSetting) {
            i = 2;
        } else if (3 == extSetting && Prefs.localPlayUsing != 0) {
            if (1 == Prefs.localPlayUsing)
                i = 1;
            else if (2 == Prefs.localPlayUsing)
                i = 2;
            else
                i = 1;
        } else if (AVFileUtil.isAndroidAVFile(s)) {
            // Files that AVFileUtil recognises as Android-playable go to player 1 without any
            // probing.
            AppConfig.autoSelected = true;
            i = 1;
            TLog.verbose("<Device>",
                    "chooseOptimumPlayer()/isAndroidAVFile");
        } else {
            String mimeType;
            mimeType = FileInfo.getMimeType(s);
            // Video MIME types are probed, CacheService first and then SnapshotUtil, whose result
            // is wrapped in a new VideoInfo. Player 1 is chosen when the info says it supports
            // type 1, otherwise player 2; non-video types go straight to 2.
            if (mimeType != null && mimeType.startsWith("video/")) {
                snapinfo = CacheService.getVideoInfo(s);
                StringBuilder logPrefix = new StringBuilder();
                logPrefix.append(
                        (new StringBuilder()).append("chooseOptimumPlayer(")
                                .append(s).append(") getVideoInfo ")
                                .toString());
                SnapshotInfo snapshot = null;
                if (snapinfo != null) {
                    TLog.verbose("<Device>", (new StringBuilder())
                            .append(logPrefix).append(
                                    " from CacheService OK").toString());
                } else {
                    TLog.verbose("<Device>", (new StringBuilder())
                            .append(logPrefix).append(
                                    " from CacheService")
                            .append(" failed, so try SnapshotUtil").toString());
                    snapshot = com.norbelia.android.player.service.cache.SnapshotUtil
                            .getVideoInfo(s);
                    snapinfo = new VideoInfo(snapshot);
                }
                TLog.verbose(
                        "<Device>",
                        (new StringBuilder())
                                .append("chooseOptimumPlayer()/getVideoInfo() playerType is ")
                                .append(snapinfo.playerType).toString());
                if (snapinfo != null && snapinfo.supportPlayerType(1)) {
                    AppConfig.autoSelected = true;
                    TLog.verbose(
                            "<Device>",
                            "chooseOptimumPlayer()/snap.supportPlayerType(FusionCode.ANDROID_PLAYER)");
                    i = 1;
                } else {
                    i = 2;
                }
                // Records that snapinfo already holds probed data, so the ts/f4v block below does
                // not probe a second time.
                infoFetched = true;
            } else {
                i = 2;
            }
            AppConfig.autoSelected = true;
        }
        // Cleared on every call; only the h264-plus-aac case below sets it.
        AppConfig.proxyLocalSource = false;
        // This check runs after every branch above, including an explicit user setting, and can
        // change the choice. Example: ts with setting 1 and h264/aac codecs on a Meizu ends as 2.
        if ("ts".equalsIgnoreCase(extension) || "f4v".equalsIgnoreCase(extension)) {
            String codecsLower;
            SnapshotInfo snapshot1;
            TLog.verbose("<Device>", (new StringBuilder())
                    .append("chooseOptimumPlayer()/").append("ext=")
                    .append(extension).append(", ").append("SDK=")
                    .append(Build.VERSION.SDK_INT).append(", ")
                    .append("SettingByExt").append("-").append(extSetting)
                    .append(", ").append("GloablSetting = ")
                    .append(Prefs.localPlayUsing).toString());
            if (!infoFetched) {
                // Probing happens here only for paths that skipped the video branch, such as those
                // decided by a user setting or an Android AV file.
                snapinfo = CacheService.getVideoInfo(s);
                StringBuilder logPrefix = new StringBuilder();
                logPrefix
                        .append(
                                (new StringBuilder())
                                        .append("chooseOptimumPlayer(")
                                        .append(s).append(") getVideoInfo ")
                                        .toString());
                snapshot1 = null;
                if (snapinfo != null) {
                    TLog.verbose("<Device>", (new StringBuilder())
                            .append(logPrefix)
                            .append(" from CacheService OK").toString());
                } else {
                    TLog.verbose("<Device>", (new StringBuilder())
                            .append(logPrefix).append(
                                    " from CacheService")
                            .append(" failed, so try SnapshotUtil").toString());
                    snapshot1 = com.norbelia.android.player.service.cache.SnapshotUtil
                            .getVideoInfo(s);
                    snapinfo = new VideoInfo(snapshot1);
                }
            }
            if (snapinfo != null) {
                TLog.verbose(
                        "<Device>",
                        (new StringBuilder())
                                .append("chooseOptimumPlayer()/getVideoInfo() playerType is ")
                                .append(snapinfo.playerType).toString());
                if (snapinfo.codecs != null) {
                    codecsLower = snapinfo.codecs.toLowerCase();
                    // When the lower-cased codec string contains both h264 and aac, local-source
                    // proxying is turned on, and on Meizu devices the choice also becomes 2. Other
                    // codec mixes leave the choice unchanged.
                    if (codecsLower.indexOf("h264") >= 0 && codecsLower.indexOf("aac") >= 0) {
                        AppConfig.proxyLocalSource = true;
                        TLog.verbose(
                                "<Device>",
                                (new StringBuilder())
                                        .append("chooseOptimumPlayer()/should try proxy local source, for ")
                                        .append(extension).append(" (").append(codecsLower)
                                        .append(")").toString());
                        if (isMeizu())
                            i = 2;
                    } else {
                        TLog.verbose(
                                "<Device>",
                                (new StringBuilder())
                                        .append("chooseOptimumPlayer()/do not try proxy local source, for ")
                                        .append(extension).append(" (").append(codecsLower)
                                        .append(")").toString());
                    }
                } else {
                    // Unknown codecs force player 1 without proxying.
                    i = 1;
                    TLog.verbose(
                            "<Device>",
                            (new StringBuilder())
                                    .append("chooseOptimumPlayer()/should try android without proxy, for ")
                                    .append(extension)
                                    .append(" (unknown codecs)").toString());
                }
            } else {
                TLog.verbose(
                        "<Device>",
                        (new StringBuilder())
                                .append("chooseOptimumPlayer()/should try ffmpeg without proxy, for ")
                                .append(extension).append(" (getVideoInfo failed)")
                                .toString());
                i = 2;
            }
        }
        // A Statistics object keyed by the lower-cased extension is stored in AppConfig. When the
        // choice was automatic, preferPlayer may replace it, given the current choice and
        // AppConfig.preferredPlayer. With no extension, AppConfig.statistics is set to null, so
        // the previous file's statistics are not reused.
        if (extension != null && extension.length() > 0) {
            AppConfig.statistics = new Statistics((new StringBuilder())
                    .append(extension.toLowerCase()).toString());
            if (AppConfig.statistics.getKey() != null) {
                AppConfig.statistics.load();
                if (AppConfig.autoSelected)
                    i = AppConfig.statistics.preferPlayer(i, AppConfig.preferredPlayer);
            }

        } else {
            Statistics statistics = null;
            AppConfig.statistics = statistics;
        }
        return i;
    }

    public static boolean isV7Vfp() {
        return v7Supported && vfpSupported;
    }

    public static boolean isV6Vfp() {
        return v6Supported && vfpSupported;
    }

    public static boolean isV5Vfp() {
        return v5Supported && vfpSupported;
    }

    public static boolean isV6() {
        return v6Supported;
    }

    public static boolean isV5() {
        return v5Supported;
    }

    /**
     * Runs the CPU analyzer first and derives the feature flags from that text alone, before the
     * system, hardware and media dumps are appended. The architectures nest: armv7 in any of three
     * capitalizations sets v7, v6 and v5; armv6 sets v6 and v5; armv5 sets only v5; no match
     * clears all three.
     */
    public static StringBuffer detectCompatibility() {
        TLog.warn("<Device>", "detectCompatibility()............");
        StringBuffer stringbuffer = new StringBuffer();
        appendDataTree(stringbuffer, (new CpuAnalyzer()).analyze(), "");
        if (stringbuffer.indexOf("armv7") >= 0
                || stringbuffer.indexOf("ARMv7") >= 0
                || stringbuffer.indexOf("Armv7") >= 0) {
            v7Supported = true;
            v6Supported = true;
            v5Supported = true;
        } else {
            if (stringbuffer.indexOf("armv6") >= 0
                    || stringbuffer.indexOf("ARMv6") >= 0
                    || stringbuffer.indexOf("Armv6") >= 0) {
                v7Supported = false;
                v6Supported = true;
                v5Supported = true;
            } else {
                if (stringbuffer.indexOf("armv5") >= 0
                        || stringbuffer.indexOf("ARMv5") >= 0
                        || stringbuffer.indexOf("Armv5") >= 0) {
                    v7Supported = false;
                    v6Supported = false;
                    v5Supported = true;
                } else {
                    v7Supported = false;
                    v6Supported = false;
                    v5Supported = false;
                }
            }
        }

        // Feature words are searched in lower case only. Because "vfp" is a substring of "vfpv3",
        // a dump that mentions only vfpv3 still sets vfpSupported.
        neonSupported = true;
        vfpv3Supported = true;
        vfpSupported = true;
        if (stringbuffer.indexOf("neon") < 0)
            neonSupported = false;
        if (stringbuffer.indexOf("vfpv3") < 0)
            vfpv3Supported = false;
        if (stringbuffer.indexOf("vfp") < 0)
            vfpSupported = false;
        if (isCpuIncompatible())
            TLog.warn("<Device>", "cpu is incompatible");
        else {
            TLog.warn("<Device>", "cpu is compatible");
        }
        TLog.warn("<Device>", (new StringBuilder()).append(" v7:")
                .append(v7Supported).append(" v6:").append(v6Supported)
                .append(" v5:").append(v5Supported).append(" neon:")
                .append(neonSupported).append(" vfpv3:").append(vfpv3Supported)
                .append(" vfp:").append(vfpSupported).toString());
        // The remaining analyzer trees are appended only for the log and the report. The returned
        // buffer is what buildCompatibilityReport puts in its android section.
        appendDataTree(stringbuffer, (new SystemAnalyzer()).analyze(), "");
        appendDataTree(stringbuffer, (new HardwareAnalyzer()).analyze(), "");
        appendDataTree(stringbuffer, (new MediaAnalyzer()).analyze(), "");
        String s = deviceKey;
        if (isOmnipotent())
            TLog.warn("<Device>",
                    (new StringBuilder()).append(s)
                            .append(" is omnipotent").toString());
        else
            TLog.warn("<Device>",
                    (new StringBuilder()).append(s)
                            .append(" not omnipotent").toString());
        TLog.warn("<Device>", (new StringBuilder()).append(
                "\nCollectiong information for compatibility testing....\n")
                .append(stringbuffer.toString()).toString());
        return stringbuffer;
    }

    /**
     * Cached after the first call; Environment.getDataDirectory is not read again.
     */
    public static File getDataDirectory() {
        if (dataDir == null)
            dataDir = Environment.getDataDirectory();
        return dataDir;
    }

    /**
     * When Prefs.indexExternalStorage is false, only the primary directory is returned. When it is
     * true, the second card is preferred and the primary is the fallback. Either way the result is
     * null if neither is found.
     */
    public static File getBestStorageDir() {
        if (!Prefs.indexExternalStorage) {
            return getExternalStorageDir();
        } else {
            File file = getOtherSdCard();
            return file != null ? file : getExternalStorageDir();
        }
    }

    /**
     * Uses the resource string when a context exists, otherwise "My records". The first value
     * obtained is cached, so a name read before the context existed stays English for the rest of
     * the process.
     */
    public static String getCameraName() {
        if (cameraName == null) {
            if (PlayerLauncher.appContext != null)
                cameraName = PlayerLauncher.appContext
                        .getString(R.string.tp_media_set_my_camera);
            if (cameraName == null)
                cameraName = "My records";
        }
        return cameraName;
    }

    /**
     * Built from the primary storage directory on first use, or a fixed /mnt/sdcard path when none
     * is mounted. It is cached and is not recomputed after storage changes.
     */
    public static String getCameraPath() {
        if (cameraPath == null) {
            File file = getExternalStorageDir();
            if (file != null)
                cameraPath = (new StringBuilder()).append(
                        file.getAbsolutePath()).append("/DCIM/Camera")
                        .toString();
            else
                cameraPath = "/mnt/sdcard/DCIM/Camera";
        }
        return cameraPath;
    }

    /**
     * FileScanner.lowerCaseHash of the camera path, computed once; -1 means not yet computed.
     */
    public static int getCameraEsn() {
        if (-1 == cameraEsn) {
            String s = getCameraPath();
            if (s != null)
                cameraEsn = FileScanner.lowerCaseHash(s);
        }
        return cameraEsn;
    }

    /**
     * Same pattern as getCameraName, with the fallback "My downloads".
     */
    public static String getDownloadName() {
        if (downloadName == null) {
            if (PlayerLauncher.appContext != null)
                downloadName = PlayerLauncher.appContext
                        .getString(R.string.tp_media_set_my_download);
            if (downloadName == null)
                downloadName = "My downloads";
        }
        return downloadName;
    }

    /**
     * Uses getBestStorageDir, so with Prefs.indexExternalStorage set the path can lie on the
     * second card. Like the camera path, it is fixed after the first call.
     */
    public static String getMultimediaPath() {
        if (multimediaPath == null) {
            File file = getBestStorageDir();
            if (file != null)
                multimediaPath = (new StringBuilder()).append(
                        file.getAbsolutePath()).append(
                        "/TTDownload/multimedia").toString();
            else
                multimediaPath = "/mnt/sdcard/TTDownload/multimedia";
        }
        return multimediaPath;
    }

    public static int getMultimediaEsn() {
        if (-1 == multimediaEsn) {
            String s = getMultimediaPath();
            if (s != null)
                multimediaEsn = FileScanner.lowerCaseHash(s);
        }
        return multimediaEsn;
    }

    /**
     * For each storage directory that is short on space, deletes leftover files from four fixed
     * locations under it. Each location is read one level deep, and only regular files are deleted
     * through FileUtil.deleteFile. Directories with plenty of free space are only logged.
     */
    public static void cleanTrash() {
        File storageDirs[] = getStorageDirs();
        if (storageDirs != null && storageDirs.length > 0) {
            int dirCount = storageDirs.length;
            int dirIndex = 0;
            while (dirIndex < dirCount) {
                File storageDir = storageDirs[dirIndex];
                long freeSpace = getAvailableSpace(storageDir);
                // More than 104,857,600 bytes (0x6400000) free means no cleaning. The
                // 10,485,760-byte (0xa00000) threshold below only chooses the log level, and both
                // lower cases clean the same way.
                if (freeSpace > 0x6400000L)
                    TLog.verbose("<Device>",
                            (new StringBuilder())
                                    .append("tryCleanTrash()/")
                                    .append(storageDir.getAbsolutePath()).append(" ")
                                    .append(FileInfo.formatSize(freeSpace))
                                    .append(" free, very safe.").toString());
                else {
                    if (freeSpace > 0xa00000L) {
                        TLog.debug(
                                "<Device>",
                                (new StringBuilder())
                                        .append("tryCleanTrash()/")
                                        .append(storageDir.getAbsolutePath())
                                        .append(" ")
                                        .append(FileInfo.formatSize(freeSpace))
                                        .append(" free, safe yet, but try clean trash...")
                                        .toString());
                    } else {
                        TLog.warn("<Device>",
                                (new StringBuilder())
                                        .append("tryCleanTrash()/")
                                        .append(storageDir.getAbsolutePath())
                                        .append(" ")
                                        .append(FileInfo.formatSize(freeSpace))
                                        .append(" free only, danger! try clean trash...")
                                        .toString());
                    }
                    // Old codec packages in TTDownload/installApk are deleted when their name
                    // contains tplayer_codec_ or TPlayer_armv7_neon_.
                    File installApkDir = new File(
                            (new StringBuilder())
                                    .append(storageDir.getAbsolutePath())
                                    .append("/TTDownload/installApk").toString());
                    if (installApkDir.isDirectory()) {
                        File installApkFiles[] = installApkDir.listFiles();
                        if (installApkFiles != null && installApkFiles.length > 0) {
                            TLog.verbose("<Device>",
                                    (new StringBuilder()).append(
                                            "tryCleanTrash()/").append(
                                            installApkDir.getAbsolutePath()).toString());
                            int fileCount = installApkFiles.length;
                            int fileIndex = 0;
                            while (fileIndex < fileCount) {
                                File apkFile = installApkFiles[fileIndex];
                                // DAY_IN_MILLIS = 86,400,000 ms (24 hours). Math.abs means timestamps
                                // more than a day in the future also qualify.
                                if (apkFile.isFile()
                                        && Math.abs(System.currentTimeMillis()
                                                - apkFile.lastModified()) > DateUtils.DAY_IN_MILLIS
                                        && (apkFile.getName()
                                                .indexOf("tplayer_codec_") >= 0 || apkFile
                                                .getName().indexOf(
                                                        "TPlayer_armv7_neon_") >= 0))
                                    FileUtil.deleteFile(apkFile);
                                fileIndex++;
                            }
                        }
                    }
                    // A file ending in .ts.index is removed only when its matching .ts file is
                    // gone. For example, "a.ts.index" is cut at the last ".index" to "a.ts" and
                    // deleted if a.ts is not a file. Files ending in .tmp are always removed.
                    File multimediaDir = new File(
                            (new StringBuilder())
                                    .append(storageDir.getAbsolutePath())
                                    .append("/TTDownload/multimedia").toString());
                    if (multimediaDir.isDirectory()) {
                        File multimediaFiles[] = multimediaDir.listFiles();
                        if (multimediaFiles != null && multimediaFiles.length > 0) {
                            int fileCount = multimediaFiles.length;
                            int fileIndex = 0;
                            while (fileIndex < fileCount) {
                                File multimediaFile = multimediaFiles[fileIndex];
                                TLog.verbose("<Device>",
                                        (new StringBuilder()).append(
                                                "tryCleanTrash()/").append(
                                                multimediaDir.getAbsolutePath()).toString());
                                if (multimediaFile.isFile() && multimediaFile.getName() != null) {
                                    if (multimediaFile.getName().endsWith(".ts.index")) {
                                        if (multimediaFile.getAbsolutePath() != null) {
                                            File tsFile = new File(
                                                    multimediaFile.getParent(),
                                                    multimediaFile
                                                            .getName()
                                                            .substring(
                                                                    0,
                                                                    multimediaFile
                                                                            .getName()
                                                                            .lastIndexOf(
                                                                                    ".index")));
                                            if (!tsFile.isFile())
                                                FileUtil.deleteFile(multimediaFile);
                                        }
                                    } else if (multimediaFile.getName().endsWith(".tmp"))
                                        FileUtil.deleteFile(multimediaFile);
                                }
                                fileIndex++;
                            }
                        }
                    }
                    // In DCIM/.thumbnails every .jpg is deleted. A name containing .thumbdata3 is
                    // deleted when its timestamp is more than a day away or it is larger than
                    // 104,857,600 bytes.
                    File dcimThumbDir = new File(
                            (new StringBuilder())
                                    .append(storageDir.getAbsolutePath())
                                    .append("/DCIM/.thumbnails").toString());
                    if (dcimThumbDir.isDirectory()) {
                        File dcimThumbFiles[] = dcimThumbDir.listFiles();
                        if (dcimThumbFiles != null && dcimThumbFiles.length > 0) {
                            TLog.verbose("<Device>",
                                    (new StringBuilder()).append(
                                            "tryCleanTrash()/").append(
                                            dcimThumbDir.getAbsolutePath()).toString());
                            int fileCount = dcimThumbFiles.length;
                            int fileIndex = 0;
                            while (fileIndex < fileCount) {
                                File dcimThumbFile = dcimThumbFiles[fileIndex];
                                if (dcimThumbFile.isFile() && dcimThumbFile.getName() != null) {
                                    if (dcimThumbFile.getName().endsWith(".jpg"))
                                        FileUtil.deleteFile(dcimThumbFile);
                                    else if (dcimThumbFile.getName().indexOf(".thumbdata3") >= 0
                                            && (Math.abs(System
                                                    .currentTimeMillis()
                                                    - dcimThumbFile.lastModified()) > DateUtils.DAY_IN_MILLIS || dcimThumbFile
                                                    .length() > 0x6400000L))
                                        FileUtil.deleteFile(dcimThumbFile);
                                }
                                fileIndex++;
                            }
                        }
                    }
                    // Every .jpg in the .tplayer/.thumbnail directory is deleted regardless of
                    // age.
                    File thumbnailDir = new File(
                            (new StringBuilder())
                                    .append(storageDir.getAbsolutePath())
                                    .append("/.tplayer/.thumbnail").toString());
                    if (thumbnailDir.isDirectory()) {
                        File thumbnailFiles[] = thumbnailDir.listFiles();
                        if (thumbnailFiles != null && thumbnailFiles.length > 0) {
                            TLog.verbose("<Device>",
                                    (new StringBuilder()).append(
                                            "tryCleanTrash()/").append(
                                            thumbnailDir.getAbsolutePath()).toString());
                            int fileCount = thumbnailFiles.length;
                            int fileIndex = 0;
                            while (fileIndex < fileCount) {
                                File thumbnailFile = thumbnailFiles[fileIndex];
                                if (thumbnailFile.isFile() && thumbnailFile.getName() != null
                                        && thumbnailFile.getName().endsWith(".jpg"))
                                    FileUtil.deleteFile(thumbnailFile);
                                fileIndex++;
                            }
                        }
                    }
                }
                dirIndex++;
            }
        }
    }

    /**
     * Returns at most two directories: the primary first, then the second card if it is a
     * directory with used space above zero. Returns null rather than an empty array when neither
     * qualifies, so callers must check for null.
     */
    public static File[] getStorageDirs() {
        File primaryDir = getExternalStorageDir();
        File otherCard = getOtherSdCard();
        File candidates[] = new File[2];
        int dirCount = 0;
        if (primaryDir != null && primaryDir.isDirectory()) {
            dirCount = 0 + 1;
            candidates[0] = primaryDir;
        }
        if (otherCard != null && otherCard.isDirectory()
                && 0L < getUsedSpace(otherCard)) {
            candidates[dirCount] = otherCard;
            dirCount++;
        }
        File storageDirs[] = null;
        if (dirCount > 0) {
            storageDirs = new File[dirCount];
            for (int j = 0; j < dirCount; j++)
                storageDirs[j] = candidates[j];

        }
        return storageDirs;
    }

    /**
     * Compares with the string value of Environment.MEDIA_MOUNTED, so read-only and all other
     * states count as not mounted.
     */
    public static boolean isExternalMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Searches once per process for a second storage directory and caches the answer, even when it
     * is null. Candidates are tried in order: the primary path with a final 0 or 1 raised by one,
     * then the primary name with each suffix, then with each prefix, then each name as a
     * subdirectory, then the fixed paths. The first directory with used space above zero wins.
     */
    public static File getOtherSdCard() {
        if (otherSdChecked)
            return otherSdCard;
        // The flag is set before the search, so a failed search is not repeated on later calls.
        otherSdChecked = true;
        if (otherSdCard != null)
            return otherSdCard;
        File primaryDir = getExternalStorageDir();
        if (primaryDir != null) {
            String primaryPath = primaryDir.getAbsolutePath();
            String parentPath = primaryDir.getParent();
            String primaryName = primaryDir.getName();
            if (primaryPath != null && primaryPath.length() > 0) {
                // A path ending in '0' or '1' may have a sibling ending in the next digit
                int lastChar = primaryPath.charAt(-1 + primaryPath.length());
                // For example, "/mnt/sdcard0" yields "/mnt/sdcard1".
                // lastIndexOf finds that same final character because the path ends with it.
                if ('0' == lastChar || '1' == lastChar) {
                    String siblingPath = (new StringBuilder()).append(
                            primaryPath.substring(0, primaryPath.lastIndexOf(lastChar)))
                            .append((char) (lastChar + 1)).toString();
                    File sibling = new File(siblingPath);
                    if (sibling.isDirectory() && 0L < getUsedSpace(sibling)) {
                        otherSdCard = sibling;
                        TLog.warn("<Device>",
                                (new StringBuilder())
                                        .append("detectOtherSdCard: ")
                                        .append(sibling.getAbsolutePath())
                                        .append(" found").toString());
                        return otherSdCard;
                    } else {
                        TLog.verbose("<Device>",
                                (new StringBuilder())
                                        .append("detectOtherSdCard: ")
                                        .append(sibling.getAbsolutePath())
                                        .append(" not exists").toString());
                    }
                }
                // Suffix candidates sit beside the primary directory in its parent; for example,
                // /mnt plus sdcard plus -ext gives /mnt/sdcard-ext.
                if (sdSuffixes != null && sdSuffixes.length > 0) {
                    for (int k = 0; k < sdSuffixes.length; k++) {
                        String suffix = sdSuffixes[k];
                        String candidatePath = (new StringBuilder()).append(parentPath).append("/")
                                .append(primaryName).append(suffix).toString();
                        File candidate = new File(candidatePath);
                        if (!candidate.isDirectory()
                                || 0L >= getUsedSpace(candidate)) {
                            TLog.verbose("<Device>",
                                    (new StringBuilder())
                                            .append("detectOtherSdCard: ")
                                            .append(candidate.getAbsolutePath())
                                            .append(" not exists").toString());
                        } else {
                            otherSdCard = candidate;
                            TLog.warn("<Device>",
                                    (new StringBuilder())
                                            .append("detectOtherSdCard: ")
                                            .append(candidate.getAbsolutePath())
                                            .append(" found").toString());
                            return otherSdCard;
                        }
                    }
                }

                // Prefix candidates also share the primary's parent; for example, ext_ with
                // /mnt/sdcard gives /mnt/ext_sdcard.
                if (sdPrefixes != null && sdPrefixes.length > 0) {
                    for (int k = 0; k < sdPrefixes.length; k++) {
                        String prefix = sdPrefixes[k];
                        String candidatePath = (new StringBuilder()).append(parentPath).append("/")
                                .append(prefix).append(primaryName).toString();
                        File candidate = new File(candidatePath);
                        if (!candidate.isDirectory()
                                || 0L >= getUsedSpace(candidate)) {
                            TLog.verbose("<Device>",
                                    (new StringBuilder())
                                            .append("detectOtherSdCard: ")
                                            .append(candidate.getAbsolutePath())
                                            .append(" not exists").toString());
                        } else {
                            otherSdCard = candidate;
                            TLog.warn("<Device>",
                                    (new StringBuilder())
                                            .append("detectOtherSdCard: ")
                                            .append(candidate.getAbsolutePath())
                                            .append(" found").toString());
                            return otherSdCard;
                        }
                    }
                }

                // These names are looked up inside the primary directory, so a card mounted
                // beneath it, such as /mnt/sdcard/external_sd, is found here.
                if (sdNames != null && sdNames.length > 0) {
                    for (int k = 0; k < sdNames.length; k++) {
                        String subdirName = sdNames[k];
                        String candidatePath = (new StringBuilder()).append(parentPath).append("/")
                                .append(primaryName).append("/").append(subdirName).toString();
                        File candidate = new File(candidatePath);
                        if (!candidate.isDirectory()
                                || 0L >= getUsedSpace(candidate)) {
                            TLog.verbose("<Device>",
                                    (new StringBuilder())
                                            .append("detectOtherSdCard: ")
                                            .append(candidate.getAbsolutePath())
                                            .append(" not exists").toString());
                        } else {
                            otherSdCard = candidate;
                            TLog.warn("<Device>",
                                    (new StringBuilder())
                                            .append("detectOtherSdCard: ")
                                            .append(candidate.getAbsolutePath())
                                            .append(" found").toString());
                            return otherSdCard;
                        }
                    }
                }

            }
        }
        // The fixed paths are tried even when there is no primary directory, and the loop stops at
        // the first accepted one.
        if (sdPaths != null && sdPaths.length > 0) {
            for (int k = 0; k < sdPaths.length; k++) {
                String path = sdPaths[k];
                if (path != null && path.length() > 0) {
                    File candidate = new File(path);
                    if (!candidate.isDirectory() || 0L >= getUsedSpace(candidate)) {
                        TLog.verbose("<Device>",
                                (new StringBuilder())
                                        .append("detectOtherSdCard: ")
                                        .append(candidate.getAbsolutePath())
                                        .append(" not exists").toString());
                    } else {
                        otherSdCard = candidate;
                        TLog.warn("<Device>",
                                (new StringBuilder())
                                        .append("detectOtherSdCard: ")
                                        .append(candidate.getAbsolutePath())
                                        .append(" found").toString());
                        break;
                    }
                }
            }
        }
        return otherSdCard;
    }

    /**
     * Returns true when the second card should be preferred over primary storage. SD2 must exist
     * as a directory. It then wins if SD1 is unmounted or missing, if SD2 has more used bytes and
     * enough free space, or failing that, if SD2 simply has more free bytes.
     */
    public static boolean isSd2Preferred() {
        boolean flag = false;
        File file = getExternalStorageDir();
        TLog.warn("<Device>",
                (new StringBuilder()).append("SD1: ")
                        .append(file != null ? file.getAbsolutePath() : "no")
                        .toString());
        File file1 = getOtherSdCard();
        TLog.warn("<Device>",
                (new StringBuilder()).append("SD2: ")
                        .append(file1 != null ? file1.getAbsolutePath() : "no")
                        .toString());
        if (file1 == null || !file1.isDirectory()) {
            TLog.warn("<Device>", "SD1 preferred (SD2 not exist)");
            return flag;
        }
        // Checked only after SD2 is confirmed; an unmounted SD1 is enough on its own to prefer
        // SD2.
        if (!isExternalMounted()) {
            TLog.warn("<Device>", "SD2 preferred (SD1 unmounted)");
            flag = true;
        } else if (file == null || !file.isDirectory()) {
            TLog.warn("<Device>", "SD2 preferred (SD1 not exist)");
            flag = true;
        } else {
            long l = 0L;
            long l1 = getUsedSpace(file1);
            l = getUsedSpace(file);

            long folderSpace = getAvailableSpace(file1);
            long space = getAvailableSpace(file);
            // 0x40000000 is 1,073,741,824 bytes. Example: SD1 with 3 GB used and 500 MB free
            // against SD2 with 5 GB used and 2 GB free gives true here. SD1 with 5 GB used and 4
            // GB free against SD2 with 1 GB used and 2 GB free fails both tests and gives false.
            if (l1 > l && folderSpace > 0x40000000L) {
                TLog.warn("<Device>", "SD2 preferred (used more and enough free > 1G)");
                flag = true;
            } else if (folderSpace > space) {
                TLog.warn("<Device>", "SD2 preferred (more free)");
                flag = true;
            } else {
                TLog.warn("<Device>", "SD1 preferred (more space or items)");
            }
        }
        return flag;
    }

    /**
     * Sums used space across getStorageDirs(). Returns 0 when there is no storage.
     */
    public static long getUsedSpace() {
        long l = 0L;
        File afile[] = getStorageDirs();
        if (afile != null) {
            for (int i = 0; i < afile.length; i++)
                l += getUsedSpace(afile[i]);

        }
        return l;
    }

    /**
     * Returns what Runtime.availableProcessors reports at the time of the call; the value is not
     * cached.
     */
    public static int getCpuCores() {
        return Runtime.getRuntime().availableProcessors();
    }

    /**
     * The highest clock of CPU 0 in kHz, from cpufreq; 0 when the system does not tell it.
     */
    public static int getCpuMaxFreq() {
        int freq = 0;
        java.io.BufferedReader reader = null;
        try {
            reader = new java.io.BufferedReader(new java.io.FileReader(
                    "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"));
            // A missing file, an empty file (readLine returns null, so trim throws) or non-numeric
            // text is caught below and leaves freq at 0.
            freq = Integer.parseInt(reader.readLine().trim());
        } catch (Exception e) {
            TLog.debug("<Device>", "getCpuMaxFreq()/" + e.toString());
        } finally {
            if (reader != null) {
                try {
                    // A close failure is ignored, since freq has already been read by then.
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
        return freq;
    }

    /**
     * Surface-size quirks of the FFmpeg player: devices that need a 640x480 surface, or the
     * video's own size. No device in this build is known to need either.
     */
    public static boolean forceVgaSurface() {
        return false;
    }

    public static boolean useSourceSurfaceSize() {
        return false;
    }

    /**
     * Sums getAvailableSpace over getStorageDirs and returns 0 when there is no storage. Each
     * directory adds its free bytes minus 4, as getAvailableSpace computes them.
     */
    public static long getTotalAvailable() {
        long l = 0L;
        File afile[] = getStorageDirs();
        if (afile != null) {
            for (int i = 0; i < afile.length; i++)
                l += getAvailableSpace(afile[i]);

        }
        return l;
    }
}
