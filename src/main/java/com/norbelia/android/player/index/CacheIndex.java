/*
 * Keeps the media index in static state and serves it to the rest of the app. data holds per-entry
 * arrays (directories, fileNames, their keys, sizes, modified times, snapshots) that share one
 * index, and folderSet decides which directories are shown. reload rebuilds the index through
 * IndexLoader, serializes it, publishes it, and then deletes cache files at least 30 days old and
 * refreshes video snapshots; deserialize loads the saved index instead. Progress, completion and
 * error codes go as Messages to the Handler given to init or setHandler, and status records
 * whether the index is invalid, idle, ready or being loaded. The stopped flag lets the long cache
 * loops exit early.
 */
package com.norbelia.android.player.index;

import android.os.Handler;
import android.os.Message;

import com.norbelia.android.player.app.PlayerLauncher;
import com.norbelia.android.player.app.R;
import com.norbelia.android.player.cache.AppConfig;
import com.norbelia.android.player.media.DeviceCompat;
import com.norbelia.android.player.media.FileInfo;
import com.norbelia.android.player.media.FileUtil;
import com.norbelia.android.player.media.ScanException;
import com.norbelia.android.player.media.TLog;
import com.norbelia.android.player.service.cache.SnapshotUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * 媒体索引类
 */
public final class CacheIndex {
    /**
     * Codes sent as Message.what through sendMessage. The ERR_ codes lie in 100 to 199, the range
     * isErrorCode accepts.
     */
    private static final int MSG_PROGRESS_UPDATE = 151;
    private static final int ERR_NO_SDCARD = 100;
    /**
     * Polled inside the cleanObsolete, cleanAll and refreshCache loops; setting it makes each loop
     * break before its next file.
     */
    private static boolean stopped = false;
    /**
     * status holds these three values, plus 3 from startIndexing and 4 from deserialize, which
     * have no named constant here.
     */
    private static final int STATUS_INVALID = 0;
    private static final int MSG_PROGRESS_CLEAR = 141;
    private static final int ERR_INDEX_READ = 123;
    /**
     * Target of every sendMessage call; while it is null, messages are dropped without error.
     */
    private static Handler handler;
    /**
     * Created in init from the parent Handler; setHandler later replaces only handler, not the
     * Handler given here.
     */
    static SnapshotUtil snapUtil;
    /**
     * Replaced by reload and deserialize, emptied by clean, and created or filled lazily by
     * getFolderSet.
     */
    static FolderSet folderSet;
    private static final int STATUS_IDLE = 1;
    private static final int ERR_INDEX_FORMAT = 124;
    private static final int ERR_INDEX_WRITE = 121;
    /**
     * Current index; null until reload, deserialize or clean assigns it. Most accessors below read
     * its arrays directly.
     */
    static IndexData data;
    private static final int MSG_PROGRESS_REFRESH_CACHE = 131;
    /**
     * Read by checkObsolete, which acts only on STATUS_READY.
     */
    static int status;
    private static final int STATUS_READY = 2;
    private static final int MSG_RELOAD_FINISHED = 110;
    private static final int MSG_OBSOLETE_DELETED = 144;
    private static final int MSG_REFRESH_CACHE_FINISHED = 132;
    private static final int MSG_CACHE_DELETE_FINISHED = 142;
    private static final int ERR_SCAN = 101;

    /**
     * 计算缓存数量
     *
     * @param width 宽
     * @param height 高
     * @return 缓存项数量，最少为6
     */
    public static int calcCacheSize(int width, int height) {
        // Every dimension case below can only raise this floor, never lower it.
        int size = 6; // 最小值为6

        // A zero or negative width or height skips all scaling and returns 6.
        if (width > 0 && height > 0) {

            int corner = Math.min(width, height); // 最短边
            int length = Math.max(width, height); // 最长边

            // 按短边计算放大倍数，最少为2倍
            int magnification = corner < 480 ? 2 : corner * 2 / 480;
            // Number of cells along the long side at this magnification, plus one and truncated.
            // For 1280x720: 1280 * 3 / 720 = 5.33, plus 1 gives 6, so product is 18.
            int cells = (int) ((float) length * magnification / corner + 1.0F);

            int product = magnification * cells;
            if (product > size) size = product;

            // A second candidate from the short side alone. For 720 both branches take their small
            // value here, 720 / 640 = 1 and 7, giving 7, which does not beat 18.
            int secondProduct = (corner < 640 ? 1 : corner / 640) * (corner < 800 ? 7 : (corner * 7) / 800);
            if (secondProduct > size) size = secondProduct;


            // 按长边计算放大倍数，最少为3倍
            magnification = length < 800 ? 3 : length * 3 / 800;
            cells = (int) ((float) corner * magnification / length + 1.0F);
            product = magnification * cells;
            if (product > size) size = product;
            // For 1280: 1280 / 640 = 2 and 5120 / 480 = 10, giving 20, which becomes the size.
            secondProduct = (length < 640 ? 1 : length / 640) * (length < 480 ? 4 : (length * 4) / 480);
            if (secondProduct > size) size = secondProduct;
        }

        // Worked through: 1280x720 returns 20, and 320x240 returns 9 (products 6 and 9, second
        // candidates 7 and 4).
        return size;
    }

    /**
     * 获取索引数据
     *
     * @return 索引数据
     */
    public static IndexData getData() {
        // Returns the live object rather than a copy, so callers see later changes and
        // replacements only by calling again.
        return data;
    }

    /**
     * Sent by deserialize after a saved index has been loaded and published.
     */
    private static final int MSG_LOADED = 122;

    /**
     *消息类型：发出消息
     *
     * @param what 消息类型
     * @param arg1 参数1
     * @param arg2 参数2
     * @param obj   对象
     */
    static void sendMessage(int what, int arg1, int arg2, Object obj) {
        // Without a handler the call does nothing, so background work continues with no one
        // notified.
        if (handler != null) {
            // Message.obtain takes a message from Android's pool; the handler delivers it on its
            // own thread's looper.
            Message msg = Message.obtain();

            msg.what = what;
            msg.arg1 = arg1;
            msg.arg2 = arg2;
            msg.obj = obj;

            handler.sendMessage(msg);
        }
    }

    /**
     *方法：初始化（创建实例）。
     */
    public static void init(Handler parent) {
        TLog.info("<Index>", "init()...");

        // Becomes the target for all progress and error messages from this point on.
        handler = parent; 

        // snapUtil is created only here. getSnapshot, interrupt and setMaxQueueLength only log
        // until this has run.
        snapUtil = new SnapshotUtil(parent);

        TLog.info("<Index>", "init() OK");           
    }

    /**
     *方法：在后台线程中异步重建索引。
     */
    public synchronized static void startIndexing(boolean doDelay) {
        // Marks indexing as in progress. checkObsolete ignores calls until reload sets status to
        // READY or INVALID.
        status = 3;
        // Both threads start and the method returns at once; their work runs outside this call's
        // class lock.
        new ExitWatchdog().start(); 
        new Thread(new IndexReloader(doDelay)).start();
    }

    /**
     *检查是否是错误号。
     * @param code int。
     * @return boolean。
     */
    public static boolean isErrorCode(int code) { 
        // Bounds are inclusive: 100 and 199 are accepted, while 99 and 200 are not.
        return (code >= 100 && code <= 199);
    }

    /**
     *检查媒体索引中是否包含指定路径。
     * @param path String。
     * @return boolean。
     */
    public static boolean contains(String path) {
        // Returns false for a null path or when no index is loaded, without calling into data.
        return path == null || data == null ? false : data.containsPath(path);
    }

    /**
     *在列表中寻找新媒体项的指定名称。
     */
    public static boolean findIndex(String path, String file) {
        // Returns rename's result, or false when no index is loaded.
        return (data != null) ? data.rename(path, file) : false;
    }

    /**
     *更新媒体索引的缓存记录。
     * @param path String。
     * @param snapshot SnapshotInfo。
     * @return boolean。
     */
    public static boolean storeSnapshot(String path, SnapshotInfo snapshot) {
        // Returns false whenever it only logs. path is passed to updateSnapshot without a null
        // check.
        boolean ret = false;
        if (data == null) {
            TLog.warn("<Index>", "IndexData uninitialized");
        } else if (snapshot == null) {
            TLog.warn("<Index>", "invalid snapshot");
        } else {
            ret = data.updateSnapshot(path, snapshot);
        }
        return ret;
    }

    /**
     *立即访问媒体索引，返回指定索引的文件。
     * @param index int。
     */
    public static File getFile(int index) {
        // The index itself is checked by IndexData.getFile, not here.
        return (data != null) ? data.getFile(index) : null;
    }

    /**
     *方法：清除索引，并保存空索引。
     */
    public static void clean() {
        // The in-memory index and folder set are emptied before saving, so they stay empty even
        // when serialization fails; each failure is only logged.
        data = new IndexData();
        folderSet = new FolderSet();
        try {
            IndexLoader.serialize(data);	
            TLog.verbose("<Index>", "clean() OK");
        } catch (SerializationException e) {
            TLog.warn("<Index>", "clean() failed: " + e.toString());
        } catch (NoSdCardException e) {
            TLog.warn("<Index>", "clean() failed: " + e.toString());
        } catch (ScanException e) {
            TLog.warn("<Index>", "clean() failed: " + e.toString());
        }
    }

    /**
     *设置事件处理实例。
     * @param h Handler事件处理实例。
     */
    public static void setHandler(Handler h) {
        TLog.info("<Index>", "setHander()...");
        // snapUtil keeps the Handler given to init.
        handler = h;
    }

    /**
     *设置引擎是否停止。
     * @param stop
     */
    public static void setStopped(boolean stop) {
        // Only the cache loops read this flag, and each checks it once per file.
        stopped = stop;
    }

    /**
     * 删除索引
     * @param path String。
     * @return boolean。
     */
    public static boolean exists(String path) {
        // Returns data.removePath's result, and false for a null path or when no index is loaded.
        return path == null || data == null ? false : data.removePath(path); 
    }

    /**
     *方法：将当前的媒体索引保存到内部数据库。
     */
    public static void save() {
        try {     
            // Passes data as it stands, even when nothing has been loaded. Failures are logged and
            // not reported to the caller.
            IndexLoader.serialize(data);		
            TLog.verbose("<Index>", "serialization() OK");
        } catch (SerializationException e) {
            TLog.warn("<Index>", "serialization() failed: " + e.toString());
        } catch (NoSdCardException e) {
            TLog.warn("<Index>", "serialization() failed: " + e.toString());
        } catch (ScanException e) {
            TLog.warn("<Index>", "serialization() failed: " + e.toString());
        }
    }

    /**
     *设置缓存队列的最大长度。
     */
    public static void setMaxQueueLength(int length) {
        // Forwards only once init has created snapUtil. Before that the call is logged and
        // ignored.
        if (snapUtil != null) {
            // The length is handed to setThreadCount.
            snapUtil.setThreadCount(length);
            TLog.warn("<Index>", "setMaxQueueLength(" + length + ")");
        } else
            TLog.warn("<Index>", "setMaxQueueLength() Failed");
    }

    /**
     *获取文件夹集合。
     */
    public static FolderSet getFolderSet() {
        // A folder set is created on demand, so this method never returns null.
        if (folderSet == null) {
            folderSet = new FolderSet();
        }
        // An empty set is filled from the loaded index. While the index has entries but the set
        // stays empty, each call tries to fill it again.
        if (getCount() > 0 && folderSet.isEmpty()) {
            folderSet.loadFromIndex(data);
        }
        return folderSet;
    }

    /**
     *获取索引实体的名称。
     * @param index int。
     * @return String。
     */
    public static String getName(int index) {
        // Direct array reads like this one need data loaded and index in range, or they throw. The
        // slot is null after remove.
        return data.fileNames[index];
    }

    /**
     *获取当前索引状态
     *
     * @return int。
     */
    public static int getStatus() {
        return status;
    }

    /**
     *获取标题。
     * @param index int。
     * @return String。
     */
    public static String getTitle(int index) {
        // Reads fileNameKeys, the key array that sits beside fileNames.
        return data.fileNameKeys[index];
    }

    /**
     *获取路径。
     * @param index int 列表序号。
     * @return String。
     */
    public static String getPath(int index) {
        // Reads directories; the slot is null after remove.
        return data.directories[index];
    }

    /**
     *方法：将当前状态设置为空闲。
     */
    public static void setIdle() {
        status = STATUS_IDLE;
    }

    /**
     *方法：获取请求的索引项的专辑名称。
     * @param index int。
     * @return String。
     */
    public static String getAlbum(int index) {
        // Reads directoryKeys.
        return data.directoryKeys[index];
    }

    /**
     *方法：检测索引是否已过期。
     */
    public static void checkObsolete() {
        if (status == STATUS_READY) {
            TLog.verbose("<Index>", "checkObsolete()/current status=" + status);
            // Either test is enough. The obsolete flag is then stored in Prefs so later checks see
            // it, and status drops to IDLE.
            if (IndexLoader.isReloadNeeded(data) || Prefs.isIndexObsolete(true)) {
                Prefs.setIndexObsolete(true);
                status = STATUS_IDLE;
                TLog.verbose("<Index>", "checkObsolete()/set status=" + status);
            }
        } else TLog.warn("<Index>", "checkObsolete()/ignored, current status=" + status);
    }

    /**
     *方法：获取当前索引数量。
     * @return int索引项的数量。
     */
    public static int getCount() {
        return (data != null) ? data.count() : 0;
    }

    /**
     *方法：获取指定索引的更新时间。
     */
    public static long getModified(int index) {
        // Reads modifiedTimes; the same precondition as getName applies.
        return data.modifiedTimes[index];
    }

    /**
     *方法：计算可播放媒体项的数量。
     */
    public static int countPlayable() {
        int count = 0;
        if (data != null) {
            // Returns 0 when no folder is selected, before any entry is looked at.
            if (getFolderSet().selectedCount() <= 0) 
                return count;

            // Counts every entry whose directory the folder set shows, so two files in one shown
            // folder count as 2.
            for (String path : data.directories) {
                if (getFolderSet().isShown(path)) {
                    ++count;
                }
            }
        }
        return count;
    }

    /**
     *获取指定索引的尺寸。
     * @param index int。
     * @return int大小。
     */
    public static int getSize(int index) {
        // Returns the snapshot's bitrate field, or -1 when no snapshot is cached for index. data
        // must be loaded and index must not be negative. getBitrate, getTime and getDurationUs
        // follow the same rule for height, width and durationUs.
        return (data.snapshots != null && index < data.snapshots.length
                && data.snapshots[index] != null) ? data.snapshots[index].bitrate : -1;
    }

    /**
     *获取索引数据的最后更新时间。
     */
    public static long getTotalSize() {
        // Returns data.lastUpdateTime as it is stored.
        return data.lastUpdateTime;
    }

    /**
     *获取指定索引的长度。
     * @param index int。
     * @return int大小。
     */
    public static long getDuration(int index) {
        // Returns the entry's value from data.sizes.
        return data.sizes[index];
    }

    /**
     *获取指定的缓存信息。
     * @param index int。
     * @return
     */
    public static SnapshotInfo getSnapshot(int index) {
        // The checks run in order and each one logs and returns null on its own: no snapUtil, no
        // data, missing arrays, an index past any array's length, or a removed entry. A negative
        // index is not checked.
        if (snapUtil == null) {
            TLog.warn("<Index>", "getSnapshot(" + index + ") failed, snapUtil is null");
            return null;
        }

        if (data == null) {
            TLog.warn("<Index>", "getSnapshot(" + index + ") failed, data is null");
            return null;
        }

        if (data.fileNames == null) {
            TLog.warn("<Index>", "getSnapshot(" + index + ") failed, data.name is null");
            return null;
        }

        if (data.directories == null) {
            TLog.warn("<Index>", "getSnapshot(" + index + ") failed, data.path is null");
            return null;
        }

        if (data.snapshots == null) {
            TLog.warn("<Index>", "getSnapshot(" + index + ") failed, data.snap is null");
            return null;
        }

        if (index >= data.fileNames.length) {
            TLog.warn("<Index>", "getSnapshot(" + index + ") failed, data.name IndexOutOfBounds");
            return null;
        }

        if (index >= data.directories.length) {
            TLog.warn("<Index>", "getSnapshot(" + index + ") failed, data.path IndexOutOfBounds");
            return null;
        }

        if (index >= data.snapshots.length) {
            TLog.warn("<Index>", "getSnapshot(" + index + ") failed, data.snap IndexOutOfBounds");
            return null;
        }

        if (data.fileNames[index] == null || data.directories[index] == null) {
            TLog.warn("<Index>", "getSnapshot(" + index + ") failed, item be removed");
            return null;
        }

        // The key is directory + "/" + name, the same form remove and refreshCache build. The
        // result is stored back even when null, so a lookup miss also clears a snapshot cached
        // earlier for this index.
        SnapshotInfo ret = (SnapshotInfo) snapUtil.get(data.directories[index] + "/" + data.fileNames[index]);
        data.snapshots[index] = ret;
        return ret;
    }

    /**
     *中断其他操作。
     */
    public static void interrupt() {
        TLog.debug("<Index>", "interrupt()");
        if (snapUtil != null)
            snapUtil.stop();
        else
            TLog.warn("<Index>", "snapUtil is null");
    }

    /**
     *方法：重新装入当前的媒体索引。
     *-- 重新索引所有媒体文件，成功后序列化保存，并清理过期缓存、刷新缓存。
     */
    public synchronized static void reload() {
        TLog.info("<Index>", "reload()...");
        // Stops any snapshot work in progress before the scan starts.
        interrupt();
        IndexLoader loader = new IndexLoader();
        boolean failed = false;
        try {
            // Lowers the priority of the calling thread, and it stays lowered after this method
            // returns.
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

            // A full scan. NoSdCardException and ScanException from here leave data and folderSet
            // unchanged.
            IndexData ndata = loader.reload();

            TLog.debug("<Index>", "reload()/reload OK");

            // A zero-length sleep used as a yield point; an interrupt raised here is swallowed.
            try { Thread.sleep(0); } catch (InterruptedException e) { }

            if (ndata != null) {
                // Snapshots are set up and the index rebuilt before saving, so the stored file
                // holds the finished form.
                ndata.initSnapshots();
                ndata.rebuildIndex();

                // Saving happens before publishing, so a SerializationException leaves the old
                // data in place while status becomes INVALID.
                IndexLoader.serialize(ndata);
                TLog.debug("<Index>", "reload()/serialize OK");

                // data and folderSet are replaced together, so a new folder set always matches the
                // new entries.
                data = ndata;
                folderSet = new FolderSet(ndata);

                Prefs.setIndexObsolete(false);

                // Set before MSG_RELOAD_FINISHED, so a receiver that reads getStatus sees READY.
                status = STATUS_READY;
                sendMessage(MSG_RELOAD_FINISHED, 0, 0, null);

                try { Thread.sleep(0); } catch (InterruptedException e) { }

                if(snapUtil != null) {
                    // The shared refresh flag keeps two cache passes from overlapping; the finally
                    // block clears it even if cleaning or refreshing throws.
                    if (SnapshotUtil.isRefreshCacheStatus()) {
                        TLog.debug("<Index>", "cache is refreshing, so skip");
                    } else {
                        SnapshotUtil.setRefreshCacheStatus(true);
                        try {
                            // Both calls synchronize on this class, which reload already holds, so
                            // they run at once on this thread.
                            cleanObsolete();
                            refreshCache();
                        } finally {
                            SnapshotUtil.setRefreshCacheStatus(false);
                        }
                    }
                }
            }
        } catch (NoSdCardException e) {
            // Each handled failure sets INVALID, sends its ERR_ code and marks the run failed so
            // the OK log is skipped.
            status = STATUS_INVALID;
            sendMessage(ERR_NO_SDCARD, 0, 0, null);
            failed = true;
        } catch (ScanException e) {
            status = STATUS_INVALID;
            sendMessage(ERR_SCAN, 0, 0, null);
            failed = true;
        } catch (SerializationException e) {
            status = STATUS_INVALID;
            sendMessage(ERR_INDEX_WRITE, 0, 0, null);
            failed = true;
        } finally { 
            // Sent on every exit, including errors. A null result from the loader is not treated
            // as failure, so it still logs OK.
            sendMessage(MSG_PROGRESS_UPDATE, 0, 0, null);
            // 已处理的错误不记录完成日志
            if (!failed) {
                TLog.info("<Index>", "reload() OK");
            }
        }
    }

    /**
     *从列表中删除指定序号的媒体文件（实际删除）。
     * @param index int。
     * @return boolean删除结果。
     */
    public static boolean remove(int index) {
        boolean result = false;
        // Needs a loaded index and both path parts present.
        if (isIndexValid(index)) {
            String file = data.directories[index] + "/" + data.fileNames[index];
            // Only a successful delete on disk changes the index; otherwise it returns false.
            if (FileUtil.deleteMediaFiles(file)) {
                // The slot is nulled, not removed, so the indices of other entries stay the same
                // and this slot now fails isIndexValid.
                data.directories[index] = null;
                data.fileNames[index] = null;
                result = true;
            }
        }
        return result;
    }

    /**
     *获取指定索引的采样率。
     * @param index int。
     * @return int采样率或-1。
     */
    public static int getBitrate(int index) {
        // Returns the snapshot's height field, or -1; the precondition in getSize applies.
        return (data.snapshots != null && index < data.snapshots.length
                && data.snapshots[index] != null) ? data.snapshots[index].height : -1;
    }

    /**
     *清理过期的缓存。
     */
    public synchronized static void cleanObsolete() {
        TLog.info("<Index>", "cleaning obsolete cache ...");

        // Cache folders sit under the storage directory that DeviceCompat picks; a missing folder
        // is created and skipped for this pass.
        String path = DeviceCompat.getBestStorageDir().getAbsolutePath();
        File dir = new File(path + "/.tplayer");
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }

        dir = new File(path + "/.tplayer/.snapshot");
        // Counts only snapshot files it tried to delete; thumbnail deletions are not counted.
        int count = 0;
        if (!dir.isDirectory()) {
            dir.mkdirs();
        } else {
            File[] files = dir.listFiles();

            try { Thread.sleep(0); } catch (InterruptedException e) { }

            if (files != null && files.length > 0) {
                try {
                    try {
                        TLog.verbose("<Index>", "info_cache.acquire()");
                        // The lock is released both at the end of the loop and in the catch, so an
                        // exception, including one from acquire, still ends in a release.
                        AppConfig.infoCacheLock.acquire();

                        // 30 * 24 * 60 * 60 * 1000 = 2,592,000,000 ms. Files whose age equals this
                        // or more are deleted.
                        final long over = 30 * 24 * 60 * 60 * 1000L; // 30天

                        for (File fi : files) {
                            // Breaking out on stop still reaches the release below.
                            if (stopped) break;

                            if (!fi.isDirectory()) {
                                if ((System.currentTimeMillis() - fi.lastModified()) >= over) {
                                    fi.delete();
                                    ++count;
                                    TLog.debug("<Index>", fi.getName() + " is obsolete, cleaned.");
                                }
                            }
                        }
                        TLog.verbose("<Index>", "info_cache.release()");
                        AppConfig.infoCacheLock.release();
                    } catch (Exception e) {
                        TLog.verbose("<Index>", "info_cache.release()");
                        AppConfig.infoCacheLock.release();
                    }
                } finally {
                    try { Thread.sleep(0); } catch (InterruptedException e) { }
                }
            }
        }

        dir = new File(path + "/.tplayer/.thumbnail");
        if (!dir.isDirectory()) {
            dir.mkdirs();
        } else {
            File[] files = dir.listFiles();

            try { Thread.sleep(0); } catch (InterruptedException e) { }

            // Unlike the snapshot branch, an empty array is let through, and the loop then does
            // nothing.
            if (files != null) {
                try {
                    try {
                        TLog.verbose("<Index>", "thumb_cache.acquire()");
                        AppConfig.thumbCacheLock.acquire();

                        final long over = 30 * 24 * 60 * 60 * 1000L; // 30天

                        for (File fi : files) {
                            if (stopped) break;

                            if (!fi.isDirectory()) {
                                // Same 30-day rule as the snapshot pass, under the thumbnail lock.
                                if ((System.currentTimeMillis() - fi.lastModified()) >= over) {
                                    fi.delete();
                                    TLog.debug("<Index>", fi.getName() + " is obsolete, cleaned.");
                                }
                            }
                        }
                        TLog.verbose("<Index>", "thumb_cache.release()");
                        AppConfig.thumbCacheLock.release();
                    } catch (Exception ex) {
                        TLog.verbose("<Index>", "thumb_cache.release()");
                        AppConfig.thumbCacheLock.release();
                        TLog.error("<Index>", "Exception: " + ex.toString());
                    }
                } finally {
                    try { Thread.sleep(0); } catch (InterruptedException e) { }
                }
            }
        }

        // The message, with the count in arg1, and the OK log both appear only when at least one
        // snapshot file was handled.
        if (count > 0) {
            sendMessage(MSG_OBSOLETE_DELETED, count, 0, null);
            TLog.info("<Index>", "cleaning obsolete cache OK");
        }
    }

    /**
     *获取指定缓存项的时长。
     * @param index int。
     * @return int大小。
     */
    public static int getTime(int index) {
        // Returns the snapshot's width field, or -1; the precondition in getSize applies.
        return (data.snapshots != null && index < data.snapshots.length
                && data.snapshots[index] != null) ? data.snapshots[index].width : -1;
    }

    /**
     *清除所有缓存文件。
     */
    public synchronized static void cleanAll() {
        TLog.info("<Index>", "cleaning all cache ...");

        String path = DeviceCompat.getBestStorageDir().getAbsolutePath();
        File dir = new File(path + "/.tplayer");
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }

        dir = new File(path + "/.tplayer/.snapshot");
        if (!dir.isDirectory()) {
            dir.mkdirs();
        } else {
            // The progress text is sent only when the folder already existed; it needs
            // PlayerLauncher.appContext to be set.
            sendMessage(MSG_PROGRESS_CLEAR, 0, 0, PlayerLauncher.appContext.getString(R.string.tp_status_cache_deleting_info));
            try { Thread.sleep(0); } catch (InterruptedException e) { }

            File[] files = dir.listFiles();

            try { Thread.sleep(0); } catch (InterruptedException e) { }

            if (files != null && files.length > 0) {
                try {
                    try {
                        TLog.verbose("<Index>", "info_cache.acquire()");
                        AppConfig.infoCacheLock.acquire();

                        // Deletes every plain file whatever its age; subfolders and their contents
                        // are left alone.
                        for (File fi : files) {
                            if (stopped) break;

                            if (!fi.isDirectory()) {
                                fi.delete();
                            }
                        }

                        TLog.debug("<Index>", "all info cache cleaned");
                        TLog.verbose("<Index>", "info_cache.release()");
                        AppConfig.infoCacheLock.release();
                    } catch (Exception ex) {
                        TLog.verbose("<Index>", "info_cache.release()");
                        AppConfig.infoCacheLock.release();
                        TLog.error("<Index>", "Exception: " + ex.toString());
                    }
                } finally {
                    try { Thread.sleep(0); } catch (InterruptedException e) { }
                }           
            }
        }

        dir = new File(path + "/.tplayer/.thumbnail");
        if (!dir.isDirectory()) {
            dir.mkdirs();
        } else {
            sendMessage(MSG_PROGRESS_CLEAR, 0, 0, PlayerLauncher.appContext.getString(R.string.tp_status_cache_deleting_thumb));

            File[] files = dir.listFiles();

            try { Thread.sleep(0); } catch (InterruptedException e) { }

            if (files != null && files.length > 0) {
                try {
                    try {
                        TLog.verbose("<Index>", "thumb_cache.acquire()");
                        AppConfig.thumbCacheLock.acquire();

                        // Same loop for thumbnails under their own lock.
                        for (File fi : files) {
                            if (stopped) break;

                            if (!fi.isDirectory()) {
                                fi.delete();
                            }
                        }

                        TLog.debug("<Index>", "all thumb cache cleaned");
                        TLog.verbose("<Index>", "thumb_cache.release()");
                        AppConfig.thumbCacheLock.release();
                    } catch (Exception ex) {
                        TLog.verbose("<Index>", "thumb_cache.release()");
                        AppConfig.thumbCacheLock.release();
                        TLog.error("<Index>", "Exception: " + ex.toString());
                    }
                } finally {
                    try { Thread.sleep(0); } catch (InterruptedException e) { }
                }
            }
        }
        // Sent every time, including when stopped cut a loop short or a folder had just been
        // created.
        sendMessage(MSG_CACHE_DELETE_FINISHED, 0, 0, null);   
        TLog.info("<Index>", "cleaning all cache OK");
    }

    /**
     *获取指定的缓存时长（微秒）。
     * @param index int索引编号。
     * @return long时长（微秒）或-1。
     */
    public static long getDurationUs(int index) {
        // Returns durationUs, or -1L when no snapshot is cached for the index.
        return (data.snapshots != null && index < data.snapshots.length
                && data.snapshots[index] != null) ? data.snapshots[index].durationUs : -1L;
    }

    /**
     *刷新全部视频文件的缓存。
     *注意：本方法需要较长时间。
     */
    public synchronized static void refreshCache() {
        TLog.info("<Index>", "refreshCache()...");
        ArrayList<String> paths = new ArrayList<String>(); 
        // With no entries, paths stays empty and the second branch only logs a warning.
        if (getCount() == 0) {
            TLog.warn("<Index>", "index is not exists or no media item in it");
        } else {
            int count = getCount();
            for (int i = 0; i < count; ++i) {
                // An entry must be shown by the folder set and have both path parts present.
                if (isAvailable(i) && isIndexValid(i)) {
                    String file = data.directories[i] + "/" + data.fileNames[i];
                    if (file != null && file.length() != 0) {
                        // The MIME type comes from the file name alone; only types starting with
                        // "video/" are queued.
                        String mime = FileInfo.getMimeType(data.fileNames[i]);
                        if (mime != null && mime.startsWith("video/")) {
                            paths.add(file);
                        }
                    }
                }
            }
        }
        if (paths.size() == 0) {
            TLog.warn("<Index>", "can't access index or can't find valid media index");
        } else {
            File file;
            int total = paths.size();
            int count = 0;
            // The first message sends 0 of total with a formatted status text, so the receiver can
            // show progress before any file is processed.
            if (total > 0) 
                sendMessage(MSG_PROGRESS_REFRESH_CACHE, 0, total, PlayerLauncher.appContext.getString(R.string.tp_status_cache_prcessing_format, 0, total));
            // One timestamp taken before the loop is used for every staleness check in this pass.
            long tm = System.currentTimeMillis();
            for (String fi : paths) {
                if (stopped) break;
                // Counted before the isFile check, so files missing on disk advance the count but
                // send no progress message.
                ++count;
                file = new File(fi);
                if (file.isFile()) {
                    // Only stale caches are rebuilt; fresh ones are logged and skipped.
                    if (SnapshotUtil.isCacheObsolete(fi, tm)) {
                        SnapshotUtil.refreshCacheOf(fi);
                    } else TLog.debug("<Index>", "refreshCache()/skip fresh cache for " + fi);
                    sendMessage(MSG_PROGRESS_REFRESH_CACHE, count, total, file.getName());
                    try { Thread.sleep(0); } catch (InterruptedException e) { }
                }
            }
            // After a stop, arg1 is less than total: stopping after 4 of 10 sends 4 and 10.
            sendMessage(MSG_REFRESH_CACHE_FINISHED, count, total, null);
            TLog.info("<Index>", "refreshCache() OK");
        }
    }

    /**
     *获取索引项的格式标签（编码名或文件扩展名）。
     * @return 格式描述。
     */
    public static String getLabel(int index) {
        String ext;
        // An invalid index gives "", never null.
        if (!isIndexValid(index)) 
            ext = "";
        else {
            ext = FileInfo.getFileExtension(data.fileNames[index]);

            // A non-empty codec from the cached snapshot takes precedence over the file extension;
            // a null or empty extension becomes "".
            if (data.snapshots != null && index < data.snapshots.length
                    && data.snapshots[index] != null
                    && data.snapshots[index].codec != null && data.snapshots[index].codec.length() != 0) {
                ext =  data.snapshots[index].codec;
            } else {
                if (ext == null || ext.length() == 0) {
                    ext = "";
                }
            }
        }
        return ext;
    }

    /**
     *从Index文件中反序列化数据并设置到当前实例中。
     */
    public synchronized static void deserialize() {
        TLog.info("<Index>", "deserialization()...");
        // Marks loading as in progress; if load returns null, status stays at this value and no
        // message is sent.
        status = 4;
        // Stops snapshot work before the stored index is read.
        interrupt();
        try {
            IndexData tmp = IndexLoader.load();
            if (tmp != null) {
                data = tmp;
                // The folder set is rebuilt from the loaded data so it matches the new entries.
                folderSet = new FolderSet(data);
                status = STATUS_READY;
                // checkObsolete acts only on STATUS_READY, so status is set first. It may drop
                // status to STATUS_IDLE before MSG_LOADED goes out.
                checkObsolete();
                sendMessage(MSG_LOADED, 0, 0, null);
                TLog.info("<Index>", "deserialization() OK. folderSet=" + folderSet);
            }
        } catch (NoSdCardException e) {
            // Each failure leaves data unchanged, sets INVALID and sends its own ERR_ code.
            status = STATUS_INVALID;
            sendMessage(ERR_NO_SDCARD, 0, 0, null);
        } catch (IOException e) {
            status = STATUS_INVALID;
            sendMessage(ERR_INDEX_READ, 0, 0, null);
        } catch (IndexVersionException e) {
            status = STATUS_INVALID;
            sendMessage(ERR_INDEX_FORMAT, 0, 0, null);
        }
    }

    /**
     *返回服务停止标志。
     */
    public static boolean isStopped() {
        return stopped;
    }

    /**
     *方法：获取请求的索引项是否能显示。
     * @param index int。
     * @return boolean。
     */
    public static boolean isAvailable(int index) {
        // Returns false with no index or an index past the end of directories; a negative index is
        // not checked. This call can fill the folder set lazily through getFolderSet.
        return (data == null || index >= data.directories.length) ? false
                : getFolderSet().isShown(data.directories[index]);
    }

    /**
     *方法：检查指定索引项是否有效（检查路径与文件名均不得为空）。
     * @param index int。
     * @return boolean。
     */
    private static boolean isIndexValid(int index) {
        // False when no index is loaded; otherwise IndexData decides, and after remove a slot
        // counts as invalid.
        return (data != null) ? data.isEntryValid(index) : false;
    }
}
