/*
 * Runs an Android service that takes text commands for media downloads, shows one status
 * notification per task and checks progress on a timer. There are two kinds of task. M3u8 streams
 * are handled by TPlayerServer proxies kept in the static proxyTasks map under a cleaned-URL key.
 * Other downloads are DownloadItem entries in the DownloadManager lists named "download list" and
 * "reDownload list". onCreate builds the DownloadManager, a background HandlerThread with its
 * DownloadHandler, and a Timer that runs SummaryTimerTask once a second; onStartCommand then
 * queues each intent's extras on that handler. The processCommand methods strip their leading word
 * and read the arguments that follow. Proxies and items share status codes 0 cancel, 1 processing,
 * 2 success, 3 wait, 4 pause and 5 fail, as the counters in checkProxyTasks name them.
 */
package com.norbelia.android.player.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.norbelia.android.player.appmanager.DownloadManager;
import com.norbelia.android.player.cache.DownloadSettings;
import com.norbelia.android.player.media.DeviceCompat;
import com.norbelia.android.player.media.FileInfo;
import com.norbelia.android.player.media.FileUtil;
import com.norbelia.android.player.media.MediaFileScanner;
import com.norbelia.android.player.media.TLog;
import com.norbelia.android.player.media.UrlUtil;
import com.norbelia.android.player.model.DownloadItem;
import com.norbelia.android.player.service.cache.SnapshotUtil;
import com.norbelia.android.player.service.download.DownloadHelper;
import com.norbelia.media.TPlayerServer;

import dalvik.system.VMRuntime;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Shares the proxy map, counters and notification hashes as static fields, so static helpers such
 * as getTotalRemainingTime work without an instance. The handler, manager, looper and timer are
 * per instance and exist only after onCreate.
 */
public class DownloadService extends Service
{
    /**
     * Incremented when processCommandDownload accepts a proxy or direct task, and decremented when
     * the notify clear command removes one.
     */
    private static int taskCount                                  = 0;
    /**
     * Maps the key from UrlUtil.cleanUrl(url, siteType) to its TPlayerServer. Every proxy
     * operation rebuilds that key from the URL, so the same URL always finds the same entry.
     * Entries stay after a cancel and are removed only by the notify clear command.
     */
    static final ConcurrentHashMap proxyTasks                     = new ConcurrentHashMap();
    /**
     * Read modulo 60 by the check methods to limit their summary logs; this class never changes
     * it.
     */
    public static int tickCounter                                 = 0;
    public static long totalBytesRequired                         = 0;
    public static long totalBytesDownloaded                       = 0;
    public static long totalLength                                = 0;
    public static int sampleCount                                 = 0;
    public static ArrayList downloadList                          = null;
    public static ArrayList reDownloadList                        = null;
    public static ArrayList pendingList                           = null;
    public static ArrayList completedList                         = null;
    public static ArrayList failedList                            = null;
    public static ArrayList pausedList                            = null;
    /**
     * Maps a task id string to the hashCode of the last describeTask text posted for it.
     * updateNotification uses it to skip reposting unchanged progress, and cancelNotification
     * removes the entry so a cleared id posts again.
     */
    private static final ConcurrentHashMap notificationHashes     = new ConcurrentHashMap();
    private NotificationManager notificationManager;
    /**
     * Loop of the background HandlerThread started in onCreate; onDestroy quits it, which ends
     * that thread.
     */
    private volatile Looper looper;
    /**
     * Receives every start intent's extras and the delayed finish messages. It is set in onCreate,
     * which Android runs before any onStartCommand.
     */
    volatile DownloadHandler handler;
    /**
     * Owns the direct-download lists. It is created in onCreate and gets the handler through
     * setHandler; addTask also receives the handler.
     */
    private DownloadManager downloadManager                       = null;
    long lastEventTime                                            = -1;
    /**
     * Scheduled in onCreate at a fixed 1000 ms period after a 100 ms delay, and cancelled in
     * onDestroy.
     */
    private Timer timer                                           = null;
    /**
     * Built when the field is initialized and given this service, so it exists before onCreate
     * schedules it.
     */
    private TimerTask timerTask                                   = new SummaryTimerTask(this);

    /**
     * Sums estimateTrafficCost over proxies that are not cancelled (0), finished (2) or failed
     * (5). For each, it passes the remaining bytes divided by 1000 as the time argument. Example:
     * length 5000000 and downLen 2000000 pass 3000. Returns 0 when the map is empty.
     */
    public static long getTotalRemainingTime() {
        int proxyCount = 0;
        long result = proxyCount;

        if (proxyTasks != null && proxyTasks.size() > 0) {
            Iterator iterator = proxyTasks.entrySet().iterator();
            while (iterator.hasNext()) {
                // These locals are reset for each entry, so each proxy adds only its own
                // remainder. Negative lengths count as 0, and a downLen above the length gives a
                // negative argument, which estimateTrafficCost treats as unknown.
                long totalLength = 0;
                long totalDownLen = 0;
                Map.Entry entry = (Map.Entry)iterator.next();
                Object key = entry.getKey();
                TPlayerServer proxy = (TPlayerServer)entry.getValue();
    
                if (proxy != null
                        && !(2 == proxy.getStatus())
                        && !(0 == proxy.getStatus())
                        && !(5 == proxy.getStatus())) {
                    totalLength += proxy.getLength() > 0 ? proxy.getLength() : 0;
                    totalDownLen += proxy.getDownLen() > 0 ? proxy.getDownLen() : 0;
                    // Integer division: 2999 remaining bytes pass 2, and anything under 1000
                    // passes 0, which estimateTrafficCost then raises to retryDelay.
                    result = result + estimateTrafficCost((totalLength - totalDownLen) / 1000, -1, -1, proxy.downUrl, null);
                }
            }
        }

        return result;
    }

    /**
     * Estimate = rate * seconds. A negative maxTime means unknown and takes sessionTimeout;
     * smaller values are raised to retryDelay. Example with made-up settings: rate 50 and maxTime
     * 120 give 6000.
     */
    public static long estimateTrafficCost(long maxTime, long videoWidth, long videoHeight, String downUrl, String siteType) {
        long trafficCost = DownloadSettings.sessionTimeout;

        if (maxTime < 0) {
            maxTime = DownloadSettings.sessionTimeout;
        } else if (maxTime < DownloadSettings.retryDelay) {
            maxTime = DownloadSettings.retryDelay;
        }

        // bufferSizeLarge is the default rate when neither a frame size nor a matching site type
        // picks another.
        trafficCost = DownloadSettings.bufferSizeLarge;
        if (videoWidth > 0 && videoHeight > 0) {
            // Multiplying before dividing keeps integer precision. Dividing width * height by
            // frameBytes first would truncate.
            trafficCost = (DownloadSettings.bufferSizeLarge * videoWidth * videoHeight) / DownloadSettings.frameBytes;
        } else {
            // An explicit siteType wins; otherwise getSiteType, then getSiteTypeAlt. If both
            // return null, bufferSizeLarge is kept.
            String url = (siteType == null ? UrlUtil.getSiteType(downUrl) : siteType);
            if (null == url) {
                url =UrlUtil.getSiteTypeAlt(downUrl);
            }

            if (null != url) {
                // "ipad" is tested before "3g", so a type containing both takes the ipad rates. An
                // ipad type without m3u8, mp4, flv or f4v keeps bufferSizeLarge.
                if (url.indexOf("ipad") >= 0) {
                    if (url.indexOf("m3u8") >= 0) {
                        trafficCost = DownloadSettings.readBufferSize;
                    } else if (url.indexOf("mp4") >= 0) {
                        trafficCost = DownloadSettings.writeBufferSize;
                    } else if (url.indexOf("flv") >= 0 || url.indexOf("f4v") >= 0) {
                        trafficCost = DownloadSettings.copyBufferSize;
                    }
                } else if (url.indexOf("3g") >= 0) {
                    trafficCost = DownloadSettings.scaledBufferSize;
                }
            }
        }

        // Whichever branch ran, the rate never goes below bufferSizeSmall, so the result is at
        // least bufferSizeSmall times the clamped maxTime.
        if (trafficCost < DownloadSettings.bufferSizeSmall) {
            trafficCost = DownloadSettings.bufferSizeSmall;
        }

        trafficCost = trafficCost * maxTime;
        return trafficCost;
    }

    /**
     * Removes the posted notification and its stored hash, so the next updateNotification for the
     * same id posts again. The hash key is the decimal string of id, the same form proxy ids take
     * from Integer.toString. The hex form appears only in the logs.
     */
    private void cancelNotification(int id) {
        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        String hashId = Integer.toHexString(id);
        if (notificationManager != null) {
            TLog.info("<DownloadService>", "cancel---" + hashId);
            notificationManager.cancel(id);
        }

        if (notificationHashes != null) {
            TLog.verbose("<DownloadService>", "mapDownloadItemInfo.remove(" + hashId + ")");
            notificationHashes.remove(Integer.toString(id));
        }
    }

    /**
     * Static variant of showToast that takes a resource id. It does nothing when context is null
     * and shows the text for LENGTH_LONG.
     */
    public static void showToastResId(Context context, int resId) {
        if (context != null) {
            String text = context.getString(resId);
            if (text != null) {
                TLog.verbose("<DownloadService>", "Toast.makeText " + text + ", " + Toast.LENGTH_LONG);
                Toast.makeText(context, text, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Replaces the proxy stored for downloadUrl with a fresh TPlayerServer that downloads again
     * from zero into the same save name. The new proxy takes the old entry's name and src, and
     * also its length when the new proxy reports no duration. Returns true only when an old entry
     * existed and every step succeeded. A missing key or a null value leaves the map untouched and
     * returns false.
     */
    private boolean resetProxyTask(Context context, String downloadUrl) {
        TLog.info("<DownloadService>", "resetProxyTask: " + downloadUrl);
        boolean result = false;

        if (proxyTasks == null) {
            TLog.warn("<DownloadService>", "map is null");
        } else {
            // The key is rebuilt from the URL the same way processCommandDownload built it, so
            // only the same cleaned URL matches.
            String siteType = UrlUtil.getSiteTypeAlt(downloadUrl);
            String sign = UrlUtil.cleanUrl(downloadUrl, siteType);
            if (!proxyTasks.containsKey(sign)) {
                TLog.warn("<DownloadService>", "task not found: " + sign);
            } else {
                TPlayerServer oldProxy = (TPlayerServer)proxyTasks.get(sign);

                // Same constructor arguments that processCommandDownload uses for a new proxy.
                TPlayerServer newProxy = new TPlayerServer(3, true);
                boolean failed = false;

                if (oldProxy != null) {
                    try {
                        // Encryption values come from device identifiers read through
                        // DeviceCompat.
                        newProxy.setEncrypt(DeviceCompat.getImeiEsn(context),
                                DeviceCompat.getWifiEsn(context));
                        newProxy.setDataSource(downloadUrl, 0, false);
                        TLog.verbose("<DownloadService>", "proxy.setDataSource: " + downloadUrl);
                        newProxy.setSaveName(oldProxy.src, sign);
                        TLog.verbose("<DownloadService>", "proxy.setSaveName: " + oldProxy.src);
                        newProxy.setEncrypt(DeviceCompat.getImeiEsn(context),
                                DeviceCompat.getWifiEsn(context));

                        // The old proxy is stopped before the new one starts on the same save
                        // name. A proxy already at status 0 is left as it is.
                        if (0 != oldProxy.getStatus()) {
                            oldProxy.setStatus(0);
                            oldProxy.stop();
                            TLog.verbose("<DownloadService>", "old ProxyServer stoped");
                        }

                        TLog.verbose("<DownloadService>", "try start ProxyServer...");
                        newProxy.start();
                        TLog.verbose("<DownloadService>", "ProxyServer started (0, 0)");

                        // The id is the decimal hashCode of the map key, the same form
                        // processCommandDownload uses, so updateNotification reposts into the old
                        // notification slot.
                        newProxy.id = Integer.toString(sign.hashCode());
                        TLog.verbose("<DownloadService>", "proxy.id=" + newProxy.id);
                        newProxy.name = oldProxy.name;
                        TLog.verbose("<DownloadService>", "proxy.name=" + newProxy.name);
                        newProxy.src = oldProxy.src;
                        TLog.verbose("<DownloadService>", "proxy.src=" + newProxy.src);
                        newProxy.downUrl = downloadUrl;
                        TLog.verbose("<DownloadService>", "proxy.downloadUrl=" + newProxy.downUrl);
                        newProxy.setDownLen(0);
                        TLog.verbose("<DownloadService>", "proxy.setDownLen(0)");
                        // A positive duration from the new proxy wins; otherwise the old length is
                        // kept so the progress checks still have a total to compare against.
                        long length = newProxy.getDuration();
                        length = (length > 0 ? length : oldProxy.getLength());
                        newProxy.setLength(length);
                        TLog.verbose("<DownloadService>", "proxy.setLength(" + length + ")");
                        newProxy.setStatus(1);
                        TLog.verbose("<DownloadService>", "proxy DOWN_PROCESSING");

                        // put replaces the old value under the same key. The notification and
                        // toast follow only once the new entry is in place.
                        proxyTasks.put(sign, newProxy);
                        TLog.verbose("<DownloadService>", "reset task " + sign);
                        updateNotification(newProxy);
                        showToast(getString(R.string.tp_notify_download_reset, newProxy.name));
                    } catch (IllegalArgumentException error) {
                        TLog.error("<DownloadService>", error.toString());
                        failed = true;
                    } catch (IllegalStateException error) {
                        TLog.error("<DownloadService>", error.toString());
                        failed = true;
                    } catch (Exception error) {
                        TLog.error("<DownloadService>", error.toString());
                        failed = true;
                    } finally {
                        // On failure the status is set to 0 before stop. Clearing newProxy makes
                        // the method return false.
                        if (failed) {
                            try {
                                TLog.verbose("<DownloadService>", "ProxyServer setStatus DOWN_CANCEL");
                                newProxy.setStatus(0);
                                TLog.verbose("<DownloadService>", "try stop ProxyServer...");
                                newProxy.stop();
                                TLog.verbose("<DownloadService>", "ProxyServer stoped");
                                newProxy = null;
                            } catch (Throwable error) {
                                throw error;
                            }
                        }
                    }

                    result = newProxy != null;
                }
            }
        }

        return result;
    }

    /**
     * Adds length minus downLen for each item in the download list whose status is not 0, 2 or 5;
     * the reDownload list is not counted. Example: processing items at 400 of 1000 and 500 of 500
     * give 600 + 0 = 600.
     */
    public static long getRemainingDownloadBytes() {
        int i = 0;
        int downloadCount = 0;
        long result = downloadCount;

        for (ArrayList downloadList = DownloadManager.getDownloadList("download list");
                i < downloadList.size();
                i++) {
            DownloadItem item = (DownloadItem)downloadList.get(i);
            if (item != null
                    && !(2 == item.getStatus())
                    && !(0 == item.getStatus())
                    && !(5 == item.getStatus())) {
                result += (item.getLength() - item.getDownLen());
            }
        }

        return result;
    }

    /**
     * Counts every non-null proxy whose status is not 2, so cancelled (0) and failed (5) entries
     * still in the map count as active.
     */
    public static int getActiveProxyCount() {
        int result = 0;
        if (proxyTasks != null && proxyTasks.size() > 0) {
            Iterator iterator = proxyTasks.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry)iterator.next();
                TPlayerServer proxy = (TPlayerServer)entry.getValue();
                if (proxy != null
                        && !(2 == proxy.getStatus())) {
                    result++;
                }
            }
        }

        return result;
    }

    // Runs every timer tick: tracks proxy download progress and finishes completed proxy tasks.
    static void checkProxyTasks(DownloadService service) {
        // Tallies proxies by status for the periodic log and advances each processing proxy. Only
        // statuses 1 to 4 read the current position; the others get -1. A processing proxy then
        // falls into one of three cases. If the position moved forward inside the file, downLen
        // and the notification are updated. If it is inside the file but not ahead, nothing
        // changes. If it is at or past the length, or negative, the download is treated as
        // complete.
        if (proxyTasks != null && proxyTasks.size() > 0) {
            int cancelCount = 0;
            int processingCount = 0;
            int successCount = 0;
            int waitCount = 0;
            int pauseCount = 0;
            int failCount = 0;

            Iterator iterator = proxyTasks.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry)iterator.next();
                entry.getKey();
                TPlayerServer proxy = (TPlayerServer)entry.getValue();
                if (proxy != null) {
                    switch (proxy.getStatus()) {
                    case 0:
                        cancelCount++;
                        break;
                    case 1:
                        processingCount++;
                        break;
                    case 2:
                        successCount++;
                        break;
                    case 3:
                        waitCount++;
                        break;
                    case 4:
                        pauseCount++;
                        break;
                    case 5:
                        failCount++;
                        break;
                    default:
                        break;
                    }

                    long length = proxy.getLength();
                    long position;
                    if (proxy != null && proxy.getStatus() > 0 && 5 > proxy.getStatus()) {
                        position = proxy.getCurrentPosition();
                    } else {
                        position = -1;
                    }
                    long downLen = proxy.getDownLen();

                    if (1 == proxy.getStatus()) {
                        // Example with length 1000 and downLen 400: position 600 records 600 and
                        // notifies. Position 400 falls to the next test and waits. Position 1000
                        // reaches the completion block.
                        if (position < length && position > downLen && position > 0) {
                            proxy.setDownLen(position);
                            service.updateNotification(proxy);
                            continue;
                        }

                        if (position >= 0 && position < length) {
                            continue;
                        }

                        // Completion needs a file at src. If none is there, the proxy stays
                        // processing and is checked again on the next tick.
                        File file = new File(proxy.src);
                        if (file.isFile()) {
                            // The finished file is registered with the media scanner, and its
                            // snapshot cache entries are cleaned and refreshed before the summary
                            // toast.
                            new MediaFileScanner(PlayerLauncher.appContext).scanFile(file);
                            SnapshotUtil.cleanCacheOf(file.getAbsolutePath());
                            SnapshotUtil.refreshCacheOf(file.getAbsolutePath());
                            service.showToast(service.getString(R.string.tp_notify_download_OK)
                                    + "\n"
                                    + service.getString(R.string.tp_snapshot_filename, file.getName())
                                    + "\n"
                                    + service.getString(R.string.tp_snapshot_filesize,
                                            FileInfo.formatSize(file.length()))
                                    + "\n"
                                    + service.getString(R.string.tp_snapshot_filepath, file.getParent()));

                            // A "finish <id>" command is queued on the handler 5000 ms later. It
                            // uses the same what code and Bundle key that onStartCommand messages
                            // carry. Nothing is queued when the handler is null.
                            if (service.handler != null) {
                                Message msg = service.handler.obtainMessage();
                                msg.what = 10000;
                                String command = "finish " + proxy.id;
                                Bundle bundle = new Bundle();
                                bundle.putString("DownloadService", command);
                                msg.obj = bundle;
                                TLog.verbose("<DownloadService>", "Sending: " + msg);
                                service.handler.sendMessageDelayed(msg, 5000);
                            }

                            // Status 2 and downLen equal to length are set after the message is
                            // queued. Status 2 keeps this block from running again, and the full
                            // downLen makes updateNotification show the finished icon and text.
                            proxy.setStatus(2);
                            TLog.verbose("<DownloadService>", "proxy DOWN_SUCCESS");
                            proxy.setDownLen(proxy.getLength());
                            service.updateNotification(proxy);
                        }
                    }
                }
            }

            // Summary log only when tickCounter is a multiple of 60.
            if (tickCounter % 60 == 0) {
                TLog.verbose("<DownloadService>",
                        "Proxying tasks: Totals: " + proxyTasks.size() + ", CANCEL: " + cancelCount
                        + ", PROCESSING: " + processingCount + ", SUCCESS: " + successCount + ", WAIT: "
                        + waitCount + ", PAUSE: " + pauseCount + ", FAIL: " + failCount);
            }
            return;
        }

        // Reached only when the map is empty, and logged at the same interval.
        if (tickCounter % 60 == 0) {
            TLog.verbose("<DownloadService>", "no proxying tasks");
        }
    }

    static void processCommandList(String command) {
        String me = "list";
        command = command.replaceFirst(me, "");
        command = command.trim();
        if (command != null) {
            command.length();
        }
    }

    /**
     * Counts items in both direct lists whose status is not 2, so cancelled, paused and failed
     * items count as pending. Proxy tasks are not included.
     */
    public static int getPendingTaskCount() {
        int result = 0;
        ArrayList downloadList;

        downloadList = DownloadManager.getDownloadList("download list");
        if (downloadList != null) {
            for (int i = 0; i < downloadList.size(); i++) {
                DownloadItem item = (DownloadItem)downloadList.get(i);
                if (item != null && 2 != item.getStatus()) {
                    result++;
                }
            }
        }

        downloadList = DownloadManager.getDownloadList("reDownload list");
        if (downloadList != null) {
            for (int i = 0; i < downloadList.size(); i++) {
                DownloadItem item = (DownloadItem)downloadList.get(i);
                if (item != null && 2 != item.getStatus()) {
                    result++;
                }
            }
        }

        return result;
    }

    // Runs every timer tick: refreshes the notifications of all direct download tasks.
    static void checkDownloadTasks(DownloadService service) {
        // Tallies both direct lists by status for the periodic log. Every non-null item goes to
        // updateNotification, which posts only when the item's description changed since its last
        // post.
        int cancelCount = 0;
        int processingCount = 0;
        int successCount = 0;
        int waitCount = 0;
        int pauseCount = 0;
        int failCount = 0;

        ArrayList downloadItems = DownloadManager.getDownloadList("download list");
        if (downloadItems != null) {
            for (int i = 0; i < downloadItems.size(); i++) {
                DownloadItem item = (DownloadItem)downloadItems.get(i);
                if (item != null) {
                    switch (item.getStatus()) {
                    case 0:
                        cancelCount++;
                        break;
                    case 1:
                        processingCount++;
                        break;
                    case 2:
                        successCount++;
                        break;
                    case 3:
                        waitCount++;
                        break;
                    case 4:
                        pauseCount++;
                        break;
                    case 5:
                        failCount++;
                        break;
                    default:
                        break;
                    }
                    service.updateNotification(item);
                }
            }
        }

        ArrayList reDownloadItems = DownloadManager.getDownloadList("reDownload list");
        if (reDownloadItems != null) {
            for (int i = 0; i < reDownloadItems.size(); i++) {
                DownloadItem item = (DownloadItem)reDownloadItems.get(i);
                if (item != null) {
                    switch (item.getStatus()) {
                    case 0:
                        cancelCount++;
                        break;
                    case 1:
                        processingCount++;
                        break;
                    case 2:
                        successCount++;
                        break;
                    case 3:
                        waitCount++;
                        break;
                    case 4:
                        pauseCount++;
                        break;
                    case 5:
                        failCount++;
                        break;
                    default:
                        break;
                    }
                    service.updateNotification(item);
                }
            }
        }

        // The total is the sum of the six counters, so items with a status outside 0 to 5 still
        // get notified but are not counted.
        int total = cancelCount + processingCount + successCount + waitCount + pauseCount + failCount;
        if (tickCounter % 60 == 0) {
            if (total > 0) {
                TLog.verbose("<DownloadService>",
                        "Downloading tasks: Totals: " + total + ", CANCEL: " + cancelCount + ", PROCESSING: "
                        + processingCount + ", SUCCESS: " + successCount + ", WAIT: " + waitCount
                        + ", PAUSE: " + pauseCount + ", FAIL: " + failCount);
            } else {
                TLog.verbose("<DownloadService>", "no downloading tasks.");
            }
        }
    }

    static void processCommandFinish(String command) {
        String me = "finish";
        command = command.replaceFirst(me, "");
        command = command.trim();
        if (command != null && command.length() > 0) {
            try {
                Integer.parseInt(command);
            } catch (NumberFormatException e) {
                TLog.error("<DownloadService>", e.toString());
            }
        }
    }

    /**
     * Clears soft references through VMRuntime, then asks for a collection and logs the change in
     * free memory against the total heap. The logged difference can be negative if the heap
     * changed in between.
     */
    static void runGarbageCollection() {
        Runtime runtime = Runtime.getRuntime();
        long before = runtime.freeMemory();
        VMRuntime.getRuntime().gcSoftReferences();
        System.gc();
        long after = runtime.freeMemory();
        TLog.verbose("<DownloadService>", "gc " + FileInfo.formatSize(after - before) + ". MEM STAT: "
                + FileInfo.formatSize(after) + "/" + FileInfo.formatSize(runtime.totalMemory()));
    }

    /**
     * Stops the proxy for url, deletes its media files at src, resets downLen to 0 and refreshes
     * the notification. The map entry stays, so the notify clear command can remove it later. A
     * proxy already at status 0 returns true at once.
     */
    private boolean cancelProxyTask(String url) {
        TLog.info("<DownloadService>", "cancelProxyTask: " + url);
        boolean result = false;

        if (proxyTasks == null) {
            TLog.warn("<DownloadService>", "map is null");
        } else {
            String siteType = UrlUtil.getSiteTypeAlt(url);
            url = UrlUtil.cleanUrl(url, siteType);
            if (!proxyTasks.containsKey(url)) {
                TLog.warn("<DownloadService>", "task not found: " + url);
            } else {
                TLog.debug("<DownloadService>", "task found: " + url);
                TPlayerServer downProxy = (TPlayerServer)proxyTasks.get(url);

                if (downProxy != null) {
                    if (downProxy.getStatus() == 0) {
                        TLog.debug("<DownloadService>", "task is DOWN_CANCEL " + url);
                        return true;
                    }

                    // src is read before stopping so the files can be deleted afterwards.
                    String src = downProxy.src;
                    try {
                        TLog.verbose("<DownloadService>", "ProxyServer setStatus DOWN_CANCEL");
                        // Status 0 is set before stop. Only IllegalStateException is caught, which
                        // leaves result false.
                        downProxy.setStatus(0);
                        TLog.verbose("<DownloadService>", "try stop ProxyServer...");
                        downProxy.stop();
                        TLog.verbose("<DownloadService>", "ProxyServer stoped");
                        FileUtil.deleteMediaFiles(src);
                        showToast(getString(R.string.tp_notify_download_cancel, downProxy.name));
                        downProxy.setDownLen(0);
                        updateNotification(downProxy);
                        result = true;
                    } catch (IllegalStateException e) {
                        TLog.warn("<DownloadService>", "cancelProxyTask() failed:" + e.toString());
                    }
                }
            }
        }

        return result;
    }

    /**
     * Pauses the proxy and marks it status 4; a proxy already at 4 returns true without calling
     * pause again. A missing key, a null entry or an IllegalStateException from pause returns
     * false.
     */
    private boolean pauseProxyTask(String url) {
        TLog.info("<DownloadService>", "pauseProxyTask: " + url);
        boolean result = false;

        if (proxyTasks == null) {
            TLog.warn("<DownloadService>", "map is null");
        } else {
            String siteType = UrlUtil.getSiteTypeAlt(url);
            url = UrlUtil.cleanUrl(url, siteType);
            if (!proxyTasks.containsKey(url)) {
                TLog.warn("<DownloadService>", "task not found: " + url);
            } else {
                TPlayerServer downProxy = (TPlayerServer)proxyTasks.get(url);
                if (downProxy != null) {
                    if (4 == downProxy.getStatus()) {
                        return true;
                    }

                    try {
                        TLog.verbose("<DownloadService>", "try pause ProxyServer...");
                        downProxy.pause();
                        TLog.verbose("<DownloadService>", "ProxyServer paused");
                        // The status changes only after pause returned, so a failed pause keeps
                        // the old status.
                        downProxy.setStatus(4);
                        TLog.verbose("<DownloadService>", "proxy DOWN_PAUSE");
                        updateNotification(downProxy);
                        showToast(getString(R.string.tp_notify_download_pause, downProxy.name));
                        result = true;
                    } catch (IllegalStateException e) {
                        TLog.warn("<DownloadService>", "pauseProxyTask() failed: " + e.toString());
                    }
                }
            }
        }

        return result;
    }

    /**
     * Calls start and marks the proxy status 1. There is no status check, so start is called on
     * any proxy found. Failures are logged only at verbose level and return false.
     */
    private boolean resumeProxyTask(String url) {
        TLog.info("<DownloadService>", "resumeProxyTask: " + url);
        boolean result = false;

        if (proxyTasks == null) {
            TLog.warn("<DownloadService>", "map is null");
        } else {
            String siteType = UrlUtil.getSiteTypeAlt(url);
            url = UrlUtil.cleanUrl(url, siteType);
            if (!proxyTasks.containsKey(url)) {
                TLog.warn("<DownloadService>", "task not found: " + url);
            } else {
                TLog.debug("<DownloadService>", "task found: " + url);
                TPlayerServer downProxy = (TPlayerServer)proxyTasks.get(url);

                if (downProxy != null) {
                    try {
                        TLog.verbose("<DownloadService>", "try start ProxyServer...");
                        downProxy.start();
                        TLog.verbose("<DownloadService>", "ProxyServer started (-1, 0)");
                        downProxy.setStatus(1);
                        TLog.verbose("<DownloadService>", "proxy DOWN_PROCESSING");
                        updateNotification(downProxy);
                        showToast(getString(R.string.tp_notify_download_resume, downProxy.name));
                        result = true;
                    } catch (IllegalStateException e) {
                        TLog.verbose("<DownloadService>", "resumeProxyTask() failed: " + e.toString());
                    }
                }
            }
        }

        return result;
    }

    /**
     * Null text shows nothing. The toast uses the application context and LENGTH_LONG.
     */
    final void showToast(String text) {
        if (text != null) {
            TLog.verbose("<DownloadService>", "Toast.makeText " + text + ", " + Toast.LENGTH_LONG);
            Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Posts or refreshes one notification per task id; proxies also come here, since the calls
     * above pass a TPlayerServer as a DownloadItem. It returns early when the item is null, has a
     * negative downLen, has a length of 0 or less, or has neither src nor name. It also returns
     * early when the describeTask hash matches the last one stored for the id.
     */
    public final void updateNotification(DownloadItem item) {
        RemoteViews remoteView = null;
        String logString = new String(DownloadManager.describeTask(item));
        Integer logHash = logString.hashCode();

        if (item != null && item.getDownLen() >= 0 && item.getLength() > 0
                && (item.src != null || item.name != null)) {
            // skip the update when nothing changed since the last notification
            if (notificationHashes != null) {
                // item.id is the key here and in cancelNotification.
                Integer lastHash = (Integer)notificationHashes.get(item.id);
                if (lastHash != null && lastHash.equals(logHash)) {
                    return;
                }

                notificationHashes.put(item.id, logHash);
                TLog.verbose("<DownloadService>", "..." + logString);
            }
        } else {
            return;
        }

        NotificationManager notificationManager = (NotificationManager)getSystemService(
                Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            Intent intent = new Intent(this, OperationActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Intent.ACTION_VIEW);
            // The status, URL, byte and path extras are added only while 0 <= downLen <= length.
            if (item.getDownLen() <= item.getLength() && item.getDownLen() >= 0) {
                intent.putExtra("download_status", item.getStatus());
                intent.putExtra("download_url", item.downUrl);

                // When src ends with name, it is taken as the full file path, and bytes_required
                // is estimateTrafficCost on the remaining bytes divided by 1000. Otherwise src is
                // a folder, the path is src/name and bytes_required is the raw remaining byte
                // count. Example: src /sdcard/a.mp4 with name a.mp4 takes the first branch.
                if (item.src != null && item.src.endsWith(item.name)) {
                    intent.putExtra("bytes_required",
                            estimateTrafficCost(
                                    (item.getLength() - item.getDownLen()) / 1000,
                                    -1,
                                    -1,
                                    item.downUrl,
                                    null));
                    intent.putExtra("file_path", item.src);
                } else {
                    intent.putExtra("bytes_required", item.getLength() - item.getDownLen());
                    intent.putExtra("file_path", item.src + "/" + item.name);
                }
            }

            int notificationImage;
            String notificationMessage;
            // The task name is both the start of the message and the file name in the custom view;
            // the app name is the title.
            String notificationTitle = item.name;
            String notificationTicker = getString(R.string.tp_app_name);

            // item.id must parse as an int. Proxy ids come from Integer.toString of a hashCode, so
            // they do. The same number is the notification id and the PendingIntent request code,
            // which keeps each task's intent separate under FLAG_UPDATE_CURRENT.
            int id = Integer.parseInt(item.id);
            // A task counts as done once downLen reaches length; only then is the index extra
            // added.
            if (item.getDownLen() < item.getLength()) {
                notificationImage = android.R.drawable.stat_sys_download;
                notificationMessage = notificationTitle
                        + getString(R.string.tp_notify_downloading);
            } else {
                notificationImage = android.R.drawable.stat_sys_download_done;
                notificationMessage = notificationTitle
                        + getString(R.string.tp_notify_download_OK);
                intent.putExtra("index", item.id);
            }

            PendingIntent contentIntent = PendingIntent.getActivity(this, id, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // The ticker text is empty. setLatestEventInfo supplies the title and text and opens
            // OperationActivity on tap.
            Notification notification = new Notification(
                    notificationImage,
                    "",
                    System.currentTimeMillis());
            notification.setLatestEventInfo(
                    this,
                    notificationTicker,
                    notificationMessage,
                    contentIntent);

            // The custom layout is built only when PlayerLauncher.appContext is set.
            if (PlayerLauncher.appContext != null) {
                remoteView = new RemoteViews(
                        PlayerLauncher.appContext.getPackageName(),
                        R.layout.tp_notification_download);

                int downloadIcon;
                String fileName = (item == null) ? "" : item.name;
                String percent = "";
                // Example: downLen 250 of length 1000 gives "(25%)". If downLen is above length
                // the text stays empty.
                if (item.getLength() > 0 && item.getDownLen() >= 0
                        && item.getLength() >= item.getDownLen()) {
                    percent = "(" + (100 * item.getDownLen() / item.getLength()) + "%)";
                }

                // Icons by status: 0 and 5 error, 2 success, 4 paused, and any other value
                // downloading. Names ending in .apk get their own pause and downloading icons.
                switch (item.getStatus()) {
                case 0:
                case 5:
                    downloadIcon = R.drawable.tp_download_icon_file_error;
                    break;
                case 2:
                    downloadIcon = R.drawable.tp_download_icon_file_success;
                    break;
                case 4:
                    if (item.name.toLowerCase().endsWith(".apk")) {
                        downloadIcon = R.drawable.tp_ico_download_pause;
                    } else {
                        downloadIcon = R.drawable.tp_download_icon_file_pause;
                    }
                    break;
                default:
                    if (item.name.toLowerCase().endsWith(".apk")) {
                        downloadIcon = R.drawable.tp_ico_downloading;
                    } else {
                        downloadIcon = R.drawable.tp_download_icon_file_downloading;
                    }
                    break;
                }

                remoteView.setImageViewResource(R.id.download_image, downloadIcon);
                remoteView.setTextViewText(R.id.download_tip, fileName);
                // The bar uses length as its maximum and downLen as its progress, both cast to
                // int.
                remoteView.setProgressBar(
                        R.id.download_progressbar,
                        (int)item.getLength(),
                        (int)item.getDownLen(),
                        false);
                remoteView.setTextViewText(R.id.download_percent, percent);
            }

            // When PlayerLauncher.appContext is null, remoteView stays null and the layout set by
            // setLatestEventInfo is kept.
            notification.contentView = remoteView;
            notificationManager.notify(id, notification);
        }
    }

    /**
     * Parses "poll <url> [mode]" and broadcasts the current status of the matching task through
     * DownloadHelper. With one token, mode is proxy for an m3u8 stream and direct otherwise. Any
     * second token other than proxy sends the lookup to the direct lists. Tokens after the second
     * are ignored, and an unknown URL broadcasts nothing.
     */
    final void processCommandPoll(String command) {
        String me = "poll";
        command = command.replaceFirst(me, "");
        command = command.trim();
        if (command != null && command.length() > 0) {
            StringTokenizer st = new StringTokenizer(command, " ");
            int count = st.countTokens();

            String url = null;
            String siteType = null;

            if (count >= 2) {
                // url siteType
                if (st.hasMoreElements()) {
                    url = (String)st.nextToken();
                }

                if (st.hasMoreElements()) {
                    siteType = (String)st.nextToken();
                }
            } else if (1 == count) {
                if (st.hasMoreElements()) {
                    url = st.nextToken();
                }

                if (url != null) {
                    String sType = UrlUtil.getSiteTypeAlt(url);
                    // isM3u8Stream on the URL and its alternate site type is the same test that
                    // picks the proxy or direct path in processCommandDownload and
                    // processCommandNotify.
                    if (UrlUtil.isM3u8Stream(sType, url)) {
                        siteType = "proxy";
                    } else {
                        siteType = "direct";
                    }
                }
            }

            if (url != null && siteType != null) {
                if ("proxy".equals(siteType)) {
                    TPlayerServer mediaProxy = null;

                    if (proxyTasks == null) {
                        TLog.warn("<DownloadService>", "map is null");
                    } else {
                        // The proxy lookup uses the same cleaned-URL key as the download command.
                        String sign = UrlUtil.cleanUrl(url, UrlUtil.getSiteTypeAlt(url));
                        if (proxyTasks.containsKey(sign)) {
                            mediaProxy = (TPlayerServer)proxyTasks.get(sign);
                        }
                    }

                    if (mediaProxy != null) {
                        DownloadHelper.broadcastTaskStatus(this, mediaProxy);
                    }
                } else {
                    DownloadItem item;
                    ArrayList downloadList;
                    // The download list is searched first and the reDownload list only when that
                    // fails; the first match wins.
                    downloadList = DownloadManager.getDownloadList("download list");
                    item = this.downloadManager.findTaskByUrl(url, downloadList);
                    if (item == null) {
                        downloadList = DownloadManager.getDownloadList("reDownload list");
                        item = this.downloadManager.findTaskByUrl(url, downloadList);
                    }
                    
                    if (item != null) {
                        DownloadHelper.broadcastTaskStatus(this, item);
                    }
                }
            }
        }
    }

    /**
     * Parses "download <url> [fileName [mode]]" and picks a save path under TTDownload/multimedia
     * on the best storage directory. Mode proxy starts a TPlayerServer; any other mode hands the
     * task to DownloadManager. With fewer than three tokens, mode is proxy for m3u8 streams and
     * direct otherwise, and the file name comes from UrlUtil.getFileName. Nothing happens unless
     * url, fileName and mode are all known.
     */
    final void processCommandDownload(String command) {
        String me = "download";

        command = command.replaceFirst(me, "");
        command = command.trim();
        if (command != null && command.length() > 0) {
            StringTokenizer st = new StringTokenizer(command, " ");
            int count = st.countTokens();

            String url = null;
            String siteType = null;
            String fileName = null;
            String mode = null;

            if (count >= 3) {
                // url fileName mode
                if (st.hasMoreElements()) {
                    url = (String)st.nextToken();
                }

                if (st.hasMoreElements()) {
                    fileName = (String)st.nextToken();
                }

                if (st.hasMoreElements()) {
                    mode = (String)st.nextToken();
                }
            } else if (2 == count) {
                // url fileName
                if (st.hasMoreElements()) {
                    url = (String)st.nextToken();
                }

                if (st.hasMoreElements()) {
                    fileName = (String)st.nextToken();
                }

                if (url != null) {
                    siteType = UrlUtil.getSiteTypeAlt(url);
                    fileName = UrlUtil.getFileName(url, siteType);
                    if (UrlUtil.isM3u8Stream(siteType, url)) {
                        mode = "proxy";
                    } else {
                        mode = "direct";
                    }
                }
            } else if (1 == count) {
                if (st.hasMoreElements()) {
                    url = st.nextToken();
                }

                // With only a URL, the site type is also kept, and the proxy key below uses it.
                if (url != null) {
                    siteType = UrlUtil.getSiteTypeAlt(url);
                    fileName = UrlUtil.getFileName(url, siteType);
                    if (UrlUtil.isM3u8Stream(siteType, url)) {
                        mode = "proxy";
                    } else {
                        mode = "direct";
                    }
                }
            }

            TLog.verbose("<DownloadService>", "processCommandDownload()/download " + fileName
                    + " from " + url + " to " + fileName + " with " + mode);
            if (url != null && fileName != null && mode != null) {
                // Fallback when no usable storage directory exists: the path is built on the root,
                // and isInsideDir checks the name against /.
                String saveAs = "/" + fileName;
                File saveDir = new File("/");

                File bestDir = DeviceCompat.getBestStorageDir();
                if (bestDir != null && bestDir.isDirectory()) {
                    // Both folders are created on demand, and saveDir becomes the multimedia
                    // folder used by the containment check.
                    File ttDownloadDir = new File(bestDir.getAbsolutePath()
                            + "/TTDownload");
                    if (!ttDownloadDir.isDirectory()) {
                        ttDownloadDir.mkdirs();
                    }

                    File multimediaDir = new File(bestDir.getAbsolutePath()
                            + "/TTDownload/multimedia/");
                    if (!multimediaDir.isDirectory()) {
                        multimediaDir.mkdirs();
                    }

                    saveDir = multimediaDir;
                    saveAs = multimediaDir.getAbsolutePath() + "/" + fileName;
                }

                // Rejects names that resolve outside saveDir, such as ones with .. segments,
                // before any file or task is touched.
                if (!isInsideDir(saveDir, fileName)) {
                    TLog.warn("<DownloadService>", "invalid file name: " + fileName);
                    return;
                }

                if ("proxy".equals(mode)) {
                    File destFile = new File(saveAs);
                    // An existing file at the target ends the command with a summary toast instead
                    // of a new proxy task.
                    if (destFile.isFile()) {
                        StringBuilder report = new StringBuilder();
                        report.append(getString(R.string.tp_notify_download_success));
                        report.append("\n");
                        report.append(getString(R.string.tp_download_file_name));
                        report.append("\n");
                        report.append(destFile.getName());
                        report.append("\n");
                        report.append(getString(R.string.tp_download_file_size));
                        report.append(FileInfo.formatSize(destFile.length()));
                        report.append("\n");
                        report.append(getString(R.string.tp_download_file_address));
                        report.append(destFile.getParent());
                        this.showToast(report.toString());
                    } else {
                        TLog.info("<DownloadService>",
                                "addProxyTask: " + url + "(" + siteType + "), save as " + saveAs);
                        if (proxyTasks == null) {
                            TLog.warn("<DownloadService>", "map is null");
                        } else {
                            // siteType is null in the three-token form; the key then uses
                            // getSiteTypeAlt like the other proxy methods, so they all build the
                            // same key.
                            String sign = UrlUtil.cleanUrl(url,
                                    (siteType == null) ? UrlUtil.getSiteTypeAlt(url) : siteType);
                            // A second download of the same cleaned URL only shows the task-exists
                            // toast.
                            if (!proxyTasks.containsKey(sign)) {
                                TLog.debug("<DownloadService>", "new task: " + sign);

                                TPlayerServer downProxy = new TPlayerServer(3, true);
                                boolean failed = false;
                                try {
                                    downProxy.setEncrypt(DeviceCompat.getImeiEsn(this),
                                            DeviceCompat.getWifiEsn(this));
                                    downProxy.setDataSource(url, 0, false);
                                    TLog.verbose("<DownloadService>", "proxy.setDataSource: " + url);
                                    downProxy.setSaveName(saveAs, sign);
                                    TLog.verbose("<DownloadService>", "proxy.setSaveName: " + saveAs);
                                    DownloadPlayerListener listener = new DownloadPlayerListener(
                                            DownloadService.this, (byte) 0);
                                    downProxy.setPlayerListener(listener);

                                    TLog.verbose("<DownloadService>", "try start ProxyServer...");
                                    // start runs before the id, name, src and length fields are
                                    // filled in.
                                    downProxy.start();
                                    TLog.verbose("<DownloadService>", "ProxyServer started");
                                    showToast(getString(R.string.tp_notify_download_start, fileName));
                                } catch (IllegalArgumentException error) {
                                    TLog.warn("<DownloadService>",
                                            "addProxyTask() failed: " + error.toString());
                                    failed = true;
                                } catch (IllegalStateException error) {
                                    TLog.warn("<DownloadService>",
                                            "addProxyTask() failed: " + error.toString());
                                    failed = true;
                                } catch (Exception error) {
                                    TLog.error("<DownloadService>", error.toString());
                                    failed = true;
                                } finally {
                                    if (failed) {
                                        try {
                                            TLog.verbose("<DownloadService>", "ProxyServer setStatus DOWN_CANCEL");
                                            // On failure the proxy is marked 0 and stopped, and it
                                            // is never put in the map.
                                            downProxy.setStatus(0);
                                            TLog.verbose("<DownloadService>", "try stop ProxyServer...");
                                            downProxy.stop();
                                            TLog.verbose("<DownloadService>", "ProxyServer stoped");
                                        } catch (Throwable error) {
                                            throw error;
                                        }
                                    } else {
                                        // the task is registered also when an unexpected error passes through
                                        downProxy.id = Integer.toString(sign.hashCode());
                                        TLog.verbose("<DownloadService>", "proxy.id=" + downProxy.id);
                                        downProxy.name = fileName;
                                        TLog.verbose("<DownloadService>", "proxy.name=" + downProxy.name);
                                        downProxy.src = saveAs;
                                        TLog.verbose("<DownloadService>", "proxy.src=" + downProxy.src);
                                        downProxy.downUrl = url;
                                        TLog.verbose("<DownloadService>", "proxy.downloadUrl="
                                                + downProxy.downUrl);
                                        downProxy.setDownLen(0);
                                        TLog.verbose("<DownloadService>", "proxy.setDownLen(0)");
                                        // The length starts as the duration the proxy reports
                                        // right after start; checkProxyTasks compares positions
                                        // against it.
                                        long duration = downProxy.getDuration();
                                        downProxy.setLength(duration);
                                        TLog.verbose("<DownloadService>", "proxy.setLength(" + duration
                                                + ")");

                                        // The entry is added before status 1 is set and the first
                                        // notification posted.
                                        proxyTasks.put(sign, downProxy);
                                        TLog.verbose("<DownloadService>", "add new task " + sign);

                                        downProxy.setStatus(1);
                                        TLog.verbose("<DownloadService>", "proxy DOWN_PROCESSING");
                                        updateNotification(downProxy);
                                        taskCount++;
                                    }
                                }
                            } else {
                                TLog.warn("<DownloadService>", "task existed: " + sign);
                                this.showToast(getString(R.string.tp_download_task_exist_ing));
                            }
                        }
                    }
                } else {
                    // Direct downloads go to DownloadManager.addTask with the URL and the bare
                    // file name under the keys downloadUrl and filename; saveAs is not passed.
                    TLog.info("<DownloadService>", "addTask: " + url + ", save as " + fileName);
                    Bundle inBundle = new Bundle();
                    inBundle.putString("downloadUrl", url);
                    inBundle.putString("filename", fileName);
                    this.downloadManager.addTask(inBundle, this.handler);
                    taskCount++;
                }
            }
        }
    }

    /**
     * Compares canonical paths, so ., .. and symbolic links are resolved first. The base gets a
     * trailing separator, so a sibling such as /sd/multimedia2/x does not pass as inside
     * /sd/multimedia. Example: base /sd/TTDownload/multimedia with name ../a.mp4 resolves to
     * /sd/TTDownload/a.mp4, which fails the prefix test. Any IOException counts as outside.
     */
    private static boolean isInsideDir(File baseDir, String name) {
        try {
            String basePath = baseDir.getCanonicalPath();
            if (!basePath.endsWith(File.separator)) {
                basePath = basePath + File.separator;
            }
            String targetPath = new File(baseDir, name).getCanonicalPath();
            return targetPath.startsWith(basePath);
        } catch (IOException e) {
            TLog.error("<DownloadService>", e.toString());
            return false;
        }
    }

    @Override
    protected void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
        // Only logs, then writes the default Service dump.
        TLog.info("<DownloadService>", "dump()...");

        super.dump(fd, writer, args);
    }

    /**
     * Parses "notify <subtype> <url> [extra]" and applies resume, reset, pause, cancel or clear to
     * the matching task. An m3u8 stream URL goes to the proxy methods. Any other URL is looked up
     * in the download list, then the reDownload list, and passed to the matching DownloadManager
     * call. Unknown subtypes, a missing url and tasks not found are only logged.
     */
    final void processCommandNotify(String command) {
        String me = "notify";
        command = command.replaceFirst(me, "");
        command = command.trim();
        if (command != null && command.length() > 0) {
            StringTokenizer st = new StringTokenizer(command, " ");
            int count = st.countTokens();

            String url = null;
            String subtype = null;

            // Three or more tokens are all used up here, leaving none for the next two blocks.
            // With exactly two tokens the second block reads them. A single token becomes the
            // subtype with no url, which every branch below ignores. Example: "pause <url>" gives
            // subtype pause and that url.
            if (count >= 3) {
                // subtype url extension
                if (st.hasMoreElements()) {
                    subtype = (String)st.nextToken();
                }

                if (st.hasMoreElements()) {
                    url = (String)st.nextToken();
                }

                if (st.hasMoreElements()) {
                    st.nextToken();
                }
            }

            if (count >= 2) {
                // subtype url
                if (st.hasMoreElements()) {
                    subtype = (String)st.nextToken();
                }

                if (st.hasMoreElements()) {
                    url = (String)st.nextToken();
                }
            }

            if (count > 0 && st.hasMoreElements()) {
                subtype = st.nextToken();
            }

            if ("resume".equals(subtype)) {
                TLog.verbose("<DownloadService>", "processCommandNotifyResume: " + url);
                // Each subtype needs a non-empty url before anything is looked up.
                if (url != null && url.length() > 0) {
                    String sType = UrlUtil.getSiteTypeAlt(url);
                    if (UrlUtil.isM3u8Stream(sType, url)) {
                        resumeProxyTask(url);
                    } else {
                        TLog.info("<DownloadService>", "resumeTask: " + url);

                        DownloadItem item = null;
                        ArrayList downloadList;
                        downloadList = DownloadManager.getDownloadList("download list");
                        item = this.downloadManager.findTaskByUrl(url, downloadList);
                        if (item != null) {
                            TLog.verbose("<DownloadService>", "resumeTask: found in download list");
                        } else {
                            downloadList = DownloadManager.getDownloadList("reDownload list");
                            item = this.downloadManager.findTaskByUrl(url, downloadList);
                            if (item != null) {
                                TLog.verbose("<DownloadService>",
                                        "resumeTask: found in reDownload list");
                            }
                        }

                        if (item != null) {
                            // Direct resume goes to DownloadManager.continueDownload with the
                            // first item found.
                            this.downloadManager.continueDownload(item);
                        } else {
                            TLog.verbose("<DownloadService>", "resumeTask: not found " + url);
                        }
                    }
                }
            } else if ("reset".equals(subtype)) {
                TLog.verbose("<DownloadService>", "processCommandNotifyReset: " + url);
                if (url != null && url.length() > 0) {
                    String sType = UrlUtil.getSiteTypeAlt(url);
                    if (UrlUtil.isM3u8Stream(sType, url)) {
                        resetProxyTask(this, url);
                    } else {
                        TLog.info("<DownloadService>", "resetTask: " + url);

                        DownloadItem item = null;
                        ArrayList downloadList;
                        downloadList = DownloadManager.getDownloadList("download list");
                        item = this.downloadManager.findTaskByUrl(url, downloadList);
                        if (item != null) {
                            TLog.verbose("<DownloadService>", "resetTask: found in download list");
                        } else {
                            downloadList = DownloadManager.getDownloadList("reDownload list");
                            item = this.downloadManager.findTaskByUrl(url, downloadList);
                            if (item != null) {
                                TLog.verbose("<DownloadService>",
                                        "resetTask: found in reDownload list");
                            }
                        }
                        if (item != null) {
                            // Direct reset goes to DownloadManager.restartDownload, while the
                            // proxy path rebuilds the TPlayerServer in resetProxyTask.
                            this.downloadManager.restartDownload(item);
                        } else {
                            TLog.verbose("<DownloadService>", "resetTask: not found " + url);
                        }
                    }
                }
            } else if ("pause".equals(subtype)) {
                TLog.verbose("<DownloadService>", "processCommandNotifyPause: " + url);
                if (url != null && url.length() > 0) {
                    String sType = UrlUtil.getSiteTypeAlt(url);
                    if (UrlUtil.isM3u8Stream(sType, url)) {
                        pauseProxyTask(url);
                    } else {
                        TLog.info("<DownloadService>", "pauseTask: " + url);

                        DownloadItem item = null;
                        ArrayList downloadList;
                        downloadList = DownloadManager.getDownloadList("download list");
                        item = this.downloadManager.findTaskByUrl(url, downloadList);
                        if (item != null) {
                            TLog.verbose("<DownloadService>", "pauseTask: found in download list");
                        } else {
                            downloadList = DownloadManager.getDownloadList("reDownload list");
                            item = this.downloadManager.findTaskByUrl(url, downloadList);
                            if (item != null) {
                                TLog.verbose("<DownloadService>",
                                        "pauseTask: found in reDownload list");
                            }
                        }

                        if (item != null) {
                            this.downloadManager.pauseTask(item);
                        } else {
                            TLog.verbose("<DownloadService>", "pauseTask: not found " + url);
                        }
                    }
                }
            } else if ("cancel".equals(subtype)) {
                TLog.verbose("<DownloadService>", "processCommandNotifyCancel: " + url);
                if (url != null && url.length() > 0) {
                    String sType = UrlUtil.getSiteTypeAlt(url);
                    if (UrlUtil.isM3u8Stream(sType, url)) {
                        cancelProxyTask(url);
                    } else {
                        TLog.info("<DownloadService>", "cancelTask: " + url);

                        DownloadItem item = null;
                        ArrayList downloadList;
                        downloadList = DownloadManager.getDownloadList("download list");
                        item = this.downloadManager.findTaskByUrl(url, downloadList);
                        if (item != null) {
                            TLog.verbose("<DownloadService>", "cancelTask: found in download list");
                        } else {
                            downloadList = DownloadManager.getDownloadList("reDownload list");
                            item = this.downloadManager.findTaskByUrl(url, downloadList);
                            if (item != null) {
                                TLog.verbose("<DownloadService>",
                                        "cancelTask: found in reDownload list");
                            }
                        }

                        if (item != null) {
                            this.downloadManager.cancelTask(item);
                        } else {
                            TLog.verbose("<DownloadService>", "cancelTask: not found " + url);
                        }
                    }
                }
            } else if ("clear".equals(subtype)) {
                // Clear removes the task and its notification. For a proxy with any status except
                // 2, cancelProxyTask runs first, which also deletes its files. The notification
                // and map entry are then removed, and taskCount drops.
                TLog.verbose("<DownloadService>", "processCommandNotifyClear: " + url);
                if (url != null && url.length() > 0) {
                    String sType = UrlUtil.getSiteTypeAlt(url);
                    if (UrlUtil.isM3u8Stream(sType, url)) {
                        TLog.info("<DownloadService>", "clearProxyTask: " + url);

                        TPlayerServer proxy = null;
                        if (proxyTasks == null) {
                            TLog.warn("<DownloadService>", "map is null");
                        } else {
                            String sign = UrlUtil.cleanUrl(url, UrlUtil.getSiteTypeAlt(url));
                            proxy = (TPlayerServer)proxyTasks.get(sign);
                            if (proxy != null) {
                                // A finished proxy skips cancel, so its downloaded file is kept.
                                if (2 != proxy.getStatus()) {
                                    cancelProxyTask(url);    
                                }

                                if (proxy != null) {
                                    cancelNotification(Integer.parseInt(proxy.id));
                                }

                                proxyTasks.remove(sign);
                                taskCount--;
                                TLog.info("<DownloadService>", "clearProxyTask " + sign + " OK");
                            } else {
                                TLog.warn("<DownloadService>", "clearProxyTask: " + sign + " not found");
                                // With no entry, the notification id a proxy would have had,
                                // sign.hashCode(), is still cancelled, so a leftover notification
                                // goes away.
                                cancelNotification(sign.hashCode());
                            }
                        }
                    } else {
                        TLog.info("<DownloadService>", "clearTask: " + url);
                        String sign = UrlUtil.cleanUrl(url, UrlUtil.getSiteTypeAlt(url));

                        DownloadItem item = null;
                        ArrayList downloadList;
                        downloadList = DownloadManager.getDownloadList("download list");
                        item = this.downloadManager.findTaskByUrl(url, downloadList);
                        if (item != null) {
                            TLog.verbose("<DownloadService>", "clearTask: found in download list");
                        } else {
                            downloadList = DownloadManager.getDownloadList("reDownload list");
                            item = this.downloadManager.findTaskByUrl(url, downloadList);
                            if (item != null) {
                                TLog.verbose("<DownloadService>",
                                        "clearTask: found in reDownload list");
                            }
                        }

                        if (item != null) {
                            // deleteTask gets the list where the item was found. Both lists are
                            // then searched again, and "clearTask: OK" is logged only when no item
                            // with that URL remains.
                            this.downloadManager.deleteTask(downloadList, item);
                            TLog.verbose("<DownloadService>", "clearTask: deleteTask");
                            taskCount--;

                            DownloadItem remainingItem = null;
                            ArrayList searchedList;
                            searchedList = DownloadManager.getDownloadList("download list");
                            remainingItem = this.downloadManager.findTaskByUrl(url, searchedList);
                            if (remainingItem != null) {
                                TLog.verbose("<DownloadService>", "clearTask: found in download list");
                            } else {
                                searchedList = DownloadManager.getDownloadList("reDownload list");
                                remainingItem = this.downloadManager.findTaskByUrl(url, searchedList);
                                if (remainingItem != null) {
                                    TLog.verbose("<DownloadService>",
                                            "clearTask: found in reDownload list");
                                }
                            }

                            if (remainingItem == null) {
                                TLog.verbose("<DownloadService>", "clearTask: OK");
                            }
                        } else {
                            TLog.warn("<DownloadService>", "clearTask: not found");
                            // Same fallback as the proxy case: the notification at sign.hashCode()
                            // is cancelled even though no item was found.
                            cancelNotification(sign.hashCode());
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void finalize() throws Throwable {
        TLog.info("<DownloadService>", "finalize()...");
        super.finalize();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is driven only by start intents.
        TLog.info("<DownloadService>", "onBind()...");
        return null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        TLog.info("<DownloadService>", "onConfigurationChanged()...");
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate() {
        TLog.info("<DownloadService>", "onCreate()...");
        super.onCreate();

        // Kept in a field, while the notification methods fetch their own manager on each call.
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Commands run on this background-priority thread rather than the main thread.
        HandlerThread handlerThread = new HandlerThread(
                "<DownloadService>",
                android.os.Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();

        // The manager is created before the handler because DownloadHandler takes it, and
        // setHandler then links the manager back to the handler.
        downloadManager = new DownloadManager(this);

        // HandlerThread.getLooper waits until the thread has prepared its looper, so the handler
        // is bound to a live loop.
        this.looper = handlerThread.getLooper();
        this.handler = new DownloadHandler(this,
                this.looper,
                this,
                this.downloadManager);

        this.downloadManager.setHandler(this.handler);

        TLog.verbose("<DownloadService>", "initUtils()...");

        this.timer = new Timer("<DownloadService>");
        if (this.timer != null) {
            // First tick 100 ms after creation, then every 1000 ms at a fixed rate.
            this.timer.scheduleAtFixedRate(timerTask, 100, 1000);
        }

        // Asks VMRuntime for a 10 MiB minimum heap (10 * 1024 * 1024 bytes).
        long before = 10 * 1024 * 1024;
        VMRuntime.getRuntime().setMinimumHeapSize(before);
        TLog.warn("<DownloadService>", "onCreate()/setMinimumHeapSize to " + FileInfo.formatSize(before));
    }

    @Override
    public void onDestroy() {
        TLog.info("<DownloadService>", "onDestroy()...");
        super.onDestroy();

        // The timer is cancelled so no tick runs after teardown. The looper then quits, which ends
        // the handler thread and drops queued messages such as a pending finish.
        if (this.timer != null) {
            this.timer.cancel();
        }

        this.looper.quit();
    }

    @Override
    public void onLowMemory() {
        // Only logs and delegates; nothing is freed here.
        TLog.warn("<DownloadService>", "onLowMemory()...");
        super.onLowMemory();
    }

    @Override
    public void onRebind(Intent intent) {
        TLog.info("<DownloadService>", "onRebind()...");
        super.onRebind(intent);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        TLog.info("<DownloadService>", "onStart()..." + startId);
        super.onStart(intent, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start intent's extras become one message on the background handler, with startId in
        // arg1 and flags in arg2; this method only queues it.
        Message msg = this.handler.obtainMessage();
        msg.what = 10000;
        msg.arg1 = startId;
        msg.arg2 = flags;
        msg.obj = intent.getExtras();
        // sendMessage returns false once the looper has quit. The command text under the
        // DownloadService key is then logged.
        if (!this.handler.sendMessage(msg)) {
            Bundle error = (Bundle)msg.obj;
            if (error != null) {
                String taskInfo = error.getString("DownloadService");
                TLog.warn(
                        "<DownloadService>",
                        "sendMessage failed: "
                                + ((taskInfo == null) ? "" : taskInfo));
            }
        }

        // A fail extra kills this process unless flags carry START_FLAG_RETRY, so a retried
        // delivery is not killed again.
        if (intent.getBooleanExtra("fail", false)) {
            if ((flags & Service.START_FLAG_RETRY) == 0) {
                int pid = android.os.Process.myPid();
                TLog.verbose("<DownloadService>", "killProcess(" + pid + ")");
                android.os.Process.killProcess(pid);
            }
        }

        // A redeliver extra asks Android to restart the service with this intent if the process
        // dies; otherwise the service is not recreated.
        boolean redeliver = intent.getBooleanExtra("redeliver", false);
        return redeliver ? Service.START_REDELIVER_INTENT : Service.START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Only logs and delegates to the default result.
        TLog.info("<DownloadService>", "onUnbind()...");
        return super.onUnbind(intent);
    }
}
