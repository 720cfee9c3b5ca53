/*
 * Keeps the download task lists and starts, queues, pauses, resumes, cancels, restarts and deletes
 * downloads, keeping each task's list row and its TB_DownloadItem record up to date. The first
 * constructor in a process fills the static map listCache with two lists read from the database:
 * "download list" for statuses 1, 3, 4 and 5, and "reDownload list" for status 2. addTask turns a
 * Bundle into a DownloadItem, picks a free file name and id, and submits a ConnectionTask to the
 * shared TaskPool. It then inserts the row and puts the item at the head of the cached list. Every
 * task writes to src + name + ".tmp" and resumes from that file's length, and onDownSuccess moves
 * the data to the final name. The static counter changed by updateBusyCount drives
 * AppConfig.downloadActive, and setHandler must be called before startDownload or continueDownload
 * because they pass this.handler to the item.
 */
package com.norbelia.android.player.appmanager;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.norbelia.android.player.app.PlayerLauncher;
import com.norbelia.android.player.app.R;
import com.norbelia.android.player.cache.AppConfig;
import com.norbelia.android.player.media.FileInfo;
import com.norbelia.android.player.media.FileUtil;
import com.norbelia.android.player.media.MediaFileScanner;
import com.norbelia.android.player.media.TLog;
import com.norbelia.android.player.media.UrlUtil;
import com.norbelia.android.player.model.DownloadItem;
import com.norbelia.android.player.service.cache.SnapshotUtil;
import com.norbelia.android.player.service.db.DataManager;
import com.norbelia.android.player.service.download.DownloadHelper;
import com.norbelia.android.player.service.file.FileHelper;
import com.norbelia.android.player.service.network.ConnectionTask;
import com.norbelia.android.player.service.task.TaskPool;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 下载管理器
 */
public final class DownloadManager {
   
    /**
     * Used for toasts, string and color resources and the notification service lookup.
     */
    private Context context;
    private AlertDialog progressDialog = null;
    private AlertDialog confirmDialog = null;
    public DownloadItem currentItem = null;
    public String currentUrl = null;
    /**
     * Set by addTask to the same list object that listCache holds, so changes made through it are
     * seen by every instance.
     */
    private ArrayList downloadList;
    /**
     * Static and shared by all instances, keyed "download list" and "reDownload list". Each key is
     * filled at most once per process, by the first constructor that finds it missing.
     */
    public static HashMap listCache = new HashMap();
    /**
     * When the singleton is null, the constructor returns early, so sizeFormat and
     * notificationManager are not created on that path, although formatSize and deleteTask depend
     * on them.
     */
    private DataManager database;
    /**
     * Passed to each item in startDownload and continueDownload, and enqueueTask sends status
     * messages through the item's handler.
     */
    private Handler handler;
    /**
     * Sets both the TaskPool size and the thread count at which enqueueTask marks a new task as
     * waiting.
     */
    private static int maxConcurrent = 3;
    /**
     * Counts tasks that are treated as running or waiting, across all instances, and is changed
     * only through updateBusyCount.
     */
    private static int activeCount = 0;
    private static List pendingTasks;
    /**
     * A single pool shared by every instance, created by the first constructor.
     */
    private static TaskPool taskExecutor;
    /**
     * The pattern ".#" prints at most one decimal and drops a zero fraction, so 3.0 prints as "3".
     */
    public static DecimalFormat sizeFormat = null;
    /**
     * deleteTask uses it to cancel the notification whose id is the item's parsed id.
     */
    private static NotificationManager notificationManager;
    private static DialogInterface.OnKeyListener keyListener = new SearchKeyListener();
    
    /**
     * Loads the cached lists first and then creates the shared helpers that are still missing.
     * Each static is created only when null, so later instances reuse the first instance's
     * objects.
     */
    public DownloadManager(Context context) {
        this.context = context;
        // Creating the pool before the database check means it exists even when the constructor
        // returns early.
        if (taskExecutor == null) {
           taskExecutor = new TaskPool(maxConcurrent);
        }
        
        this.database = DataManager.getInstance();
        if (database == null) {
           return;
        }
        
        if (listCache != null) {
           // The column values are mapped onto DownloadItem fields by the query call below.
           String columns[] = {"id", "downUrl", "length", "name", "src", "status", "referer", "killStatus", "virusUrl"};       
           // These are the statuses that describeTask shows as process (1), wait (3), pause (4)
           // and fail (5). Status 2, success, goes into the separate list below.
           String conditionStr = "status=4 or status=1 or status=5 or status=3";      
           // The key check means the table is read only once per process, and later instances use
           // the cached list.
           if (!listCache.containsKey("download list")) { 
              if(database!=null){
           	   // Rows left at status 1 are rewritten to status 4 before the query, so they load as
           	   // paused rather than running.
           	   ContentValues values = new ContentValues();
           	   values.put("status", 4);
           	   database.update("TB_DownloadItem", values, "status = 1");
           	   values.clear();
           	   database.update("TB_DownloadItem", values, "status = 1");
              }
                  
              // The list is ordered by id descending, and addTask later puts new items at index 0.
              ArrayList list = database.query("TB_DownloadItem", columns, conditionStr, "id desc", DownloadItem.class);
              listCache.put("download list", list);
           } 
           
           if (!listCache.containsKey("reDownload list")) {
              // This builds the condition "status=2" for finished downloads.
              ArrayList list = database.query("TB_DownloadItem", columns, new StringBuffer().append("status").append("=").append(2).toString(), "id desc", DownloadItem.class);
              listCache.put("reDownload list", list);
           } 
        }
        
        if (pendingTasks == null) {
           pendingTasks = new ArrayList();
        }
        if (taskExecutor == null) {
           taskExecutor = new TaskPool(maxConcurrent);
        }
        if (sizeFormat == null) {
           sizeFormat = new DecimalFormat(".#");
        }
        if (DownloadManager.notificationManager == null) {
           // "notification" is the value of Context.NOTIFICATION_SERVICE.
           DownloadManager.notificationManager = (NotificationManager)context.getSystemService("notification");
        } 
    }
   
    public final void setHandler(Handler handler) {
        this.handler = handler;
    }
    
    /**
     * Returns the cached list itself, not a copy, so callers that add or remove change the shared
     * list. A missing key gives a new empty list that is not stored, so anything added to it is
     * lost.
     */
    public static ArrayList getDownloadList(String key) {
        synchronized (listCache) {
           ArrayList list = (ArrayList)listCache.get(key);
           if (list == null) {
              list = new ArrayList();
           } 
           return list;
        }
    }
    
    /**
     * Picks a unit by magnitude with 1024 as the step. For example, 500 gives "500B" and 1536
     * gives 1536/1024 = 1.5, so "1.5KB". The KB test uses integer division, so 1048575 still goes
     * to KB, where 1023.999 rounds to "1024KB". A negative size gives "0.0B". When checkZero is
     * set and the size is 0, the localized unknown text is returned, as long as appContext is set.
     */
    public static String formatSize(long size, boolean checkZero) {
        String result = null;
        if (checkZero && size == 0L && PlayerLauncher.appContext != null) {
           result = PlayerLauncher.appContext.getString(R.string.tp_util_fileinfo_unknown);
        }
        else {
           if (size < 0L) {
              result = "0.0B";
           }
           else if (size < 1024L) {
              result = sizeFormat.format((double)size) + "B";
           }
           else if (size / 1024L < 1024L) {
              result = sizeFormat.format((double)size / 1024D) + "KB";
           }
           else {
              result = sizeFormat.format((double)size / 1024D / 1024D) + "MB";
           } 
           
           // DecimalFormat with ".#" has no minimum integer digits, so any result that begins with
           // a dot gets a leading zero here.
           if (result.startsWith(".")) {
              result = "0" + result;
           } 
        } 
        return result;
    }
  
    /**
     * Scales the bar's layout width to the completed fraction. For example, a full width of 300
     * with 50 of 200 bytes gives 300*50/200 = 75. Multiplying before dividing keeps small
     * fractions from truncating to zero, and either size at 0 gives width 0.
     */
    private static void setProgressWidth(ImageView progressBar, long downSize, long totalSize) {
        if (progressBar != null ) {
           ViewGroup.LayoutParams params = progressBar.getLayoutParams();
           int width = 0;
           if (downSize == 0L || totalSize == 0L) {
              width = 0;
           }
           else {
              width = (int)(AppConfig.progressBarWidth * downSize / totalSize);
           } 
           params.width = width;
           progressBar.setLayoutParams(params);
        } 
    }
   
    /**
     * AppConfig.downloadActive changes only when the count crosses between 0 and 1, so it stays
     * true while any counted task remains.
     */
    public static void updateBusyCount(boolean increase) {
        if (increase) {
           ++DownloadManager.activeCount;
           if (DownloadManager.activeCount == 1) {
               AppConfig.downloadActive = true;
           } 
        }
        else {
           --DownloadManager.activeCount;
           if (DownloadManager.activeCount == 0) {
               AppConfig.downloadActive = false;
           } 
        } 
    }
    
    private void showToast(String infoText) {
        if (context != null && infoText != null) {
            TLog.verbose("<DownloadManager>", infoText);
            Toast.makeText(context, infoText, Toast.LENGTH_LONG).show();
         } 
    }
    
    /**
     * Builds a one-line log summary, or returns null for a null item. The id is parsed as a
     * decimal int, which throws for non-numeric ids, and is printed in hex. For example, id "255",
     * 250 of 1000 bytes, status 4 and name "a.mp4" give "ff, 25%, pause, a.mp4". The percent part
     * is left out unless the length is positive and 0 ≤ downLen ≤ length.
     */
    public static StringBuffer describeTask(DownloadItem item) {
        StringBuffer buffer;
        if (item == null) {
           buffer = null;
        }
        else {
           buffer = new StringBuffer();
           buffer.append(Integer.toHexString(Integer.parseInt(item.id)));
           buffer.append(", ");
           if (item.getLength() > 0L && item.getDownLen() >= 0L && item.getLength() >= item.getDownLen()) {
               buffer.append(100L * item.getDownLen() / item.getLength());
               buffer.append("%, "); 
           }
           
           switch (item.getStatus()) {
               case 1:
                    buffer.append("proccess");
                    break;
                    
               case 3:
                    buffer.append("wait");
                    break;
                 
               case 4:
                    buffer.append("pause");
                    break;
               
               case 5:
                    buffer.append("fail");
                    break;
               
               case 2:
                    buffer.append("success");
                    break; 
               
               default:
                    buffer.append("unknown");
                    break;
           }
           buffer.append(", ");
           buffer.append(item.name);
        } 
       
        return buffer;
    }
    
    /**
     * Makes the item's play button visible and does nothing when the item or its button is null.
     */
    public static void onReceiveData(DownloadItem item) {
        TLog.debug("<DownloadManager>", "onReceiveData()..." + describeTask(item));
        if (item == null) { 
           return ; 
        }
        if (item.getPlayButton() == null) { 
        	return ; 
        }
        item.getPlayButton().setVisibility(View.VISIBLE);
        return ;
    }
   
    public static void touchUpdateTime(DownloadItem item) {
        item.setWhenUpdated(System.currentTimeMillis());
    }
    
    // Marks the item as waiting when the pool is already running the maximum number of tasks
    private static void enqueueTask(DownloadItem item) {
        if (item != null && taskExecutor.getThreadCount() >= maxConcurrent) {
           item.setStatus(3);
           // The message's what value is the new status, 3, and its obj is the item. The caller
           // still submits the task to the pool afterwards.
           item.getHandler().sendMessage(item.getHandler().obtainMessage(item.getStatus(), item));
        }
    }
    
    // Keeps only the last path segment of a file name so it always refers to an entry of its folder
    private static String baseFileName(String filename) {
        // For example, "a/b/c.mp4" gives "c.mp4". Empty names, ".", ".." and null give null, and
        // addTask then skips the download.
        if (filename == null) {
           return null;
        }
        String name = new File(filename).getName();
        if (name.length() == 0 || ".".equals(name) || "..".equals(name)) {
           return null;
        }
        return name;
    }
    
    /**
     * Puts the index before the last dot only. For example, ("movie.mp4", 2) gives "movie(2).mp4",
     * ("a.tar.gz", 2) gives "a.tar(2).gz" and ("readme", 3) gives "readme(3)".
     */
    private static String renameWithIndex(String filename, int index) {
        String name;
        if (filename == null) {
           name = null;
        }
        else if (filename.lastIndexOf(".") >= 0) {
           name = filename.substring(0, filename.lastIndexOf(".")) + "(" + index + ").";
           name = name + filename.substring(filename.lastIndexOf(".") + 1, filename.length());
        }
        else {
           name = filename + "(" + index + ")";
        } 
        
        return name;
    }
    
    /**
     * The directory and name are joined by plain concatenation, so the directory must end with a
     * separator. Only an existing non-empty file blocks a name. The counter is pre-incremented, so
     * the first alternative is "(2)". Each candidate comes from the original name, so there are no
     * nested suffixes. For example, if movie.mp4 and movie(2).mp4 exist, it returns movie(3).mp4.
     */
    public static String findAvailableName(String directory, String filename) {
        String candidate = null;
        if (directory == null || filename == null ) { 
    	 return candidate;
        }
        candidate = filename;
        
        int i = 1;
        boolean isContinue = true;
        while (isContinue) {
           File file = new File(directory + candidate);
           if (file.isFile() && file.length() != 0L) {
               candidate = renameWithIndex(filename, ++i);
               isContinue = true;
           }
           else {
               isContinue = false;
           } 
        }   
     
        return candidate;
    }
    
    // Returns the last numbered name that already exists as a non-empty file, or null if none does
    public static String findRecentFilename(String directory, String filename) {
        // Uses the same numbering walk as findAvailableName and keeps the last name that was
        // taken. For example, if movie.mp4 and movie(2).mp4 exist, it returns "movie(2).mp4",
        // which is the name just before the one findAvailableName would pick.
        String recent = null;
        if (directory == null || filename == null) { 
          return recent;
        }
        
        String candidate = filename;
        int i = 1;
        boolean isContinue = true;
        while (isContinue) {
           File file = new File(directory + candidate);
           if (file.isFile() && file.length() != 0L) {
               String next = renameWithIndex(filename, ++i);
               recent = candidate;
               candidate = next;
               isContinue = true;
           }
           else {
               isContinue = false;
           } 
        } 
        
        if (recent == null) {
           TLog.debug("<DownloadManager>", "recent filename not found");
        }
        else {
           TLog.debug("<DownloadManager>", "recent filename: " + recent);
        } 
        
        return recent;
    }
    
    /**
     * Matches on URLs cleaned by UrlUtil, with each URL classified by its own site type, so two
     * different raw URLs can still match. It returns the first match in list order, and null when
     * nothing matches or an argument is null.
     */
    public static DownloadItem findTaskByUrl(String url, ArrayList taskList) {
        if (taskList == null || url == null) {
            return null;
         }
         
         for (int i = 0; i < taskList.size(); ++i) {
            DownloadItem item = (DownloadItem)taskList.get(i);
            if (url != null && item != null && item.downUrl != null) {
               String urlSiteType = UrlUtil.getSiteTypeAlt(url);
               String urlKey = UrlUtil.cleanUrl(url, urlSiteType);
               String itemSiteType = UrlUtil.getSiteTypeAlt(item.downUrl);
               String itemKey = UrlUtil.cleanUrl(item.downUrl, itemSiteType);
               if (urlKey != null && itemKey != null && urlKey.equals(itemKey)) {
                   return item;
               }
            } 
         } 
         
         return null;
    }

    /**
     * Resumes from the current length of the .tmp file. Unlike continueDownload, it leaves the
     * status, referer and busy count unchanged, and restartDownload depends on this method for the
     * fresh start.
     */
    public final void startDownload(DownloadItem item) {
    	TLog.debug("<DownloadManager>", "startDownload()..." + describeTask(item));
    	if(item != null) {
    		item.setWhenUpdated(System.currentTimeMillis());
            item.setHandler(this.handler);
            item.setTask(new ConnectionTask(item, item.downUrl));
            item.getTask().setDownFile(item.src, new StringBuilder(String.valueOf(item.name)).append(".tmp").toString());
            item.getTask().setRangeStart(FileHelper.getFileSize(new StringBuilder(String.valueOf(item.src)).append(item.name).append(".tmp").toString()));
            DownloadManager.enqueueTask(item);
            DownloadManager.taskExecutor.submit(item.getTask());
    	}
    }
    
    /**
     * Takes a task off the given list and removes its notification, its stored row and both of its
     * files. The busy count is lowered only for statuses 1 and 3, which are the states in which it
     * was counted.
     */
    public final void deleteTask(ArrayList downloadList, DownloadItem item) {
    	TLog.debug("<DownloadManager>", "deleteTask()..." + describeTask(item) + ", " + true);
    	if(downloadList == null || item == null || this.database == null){
    		return;
    	}
    	
        if (item.getStatus() == 1 || item.getStatus() == 3) {
            DownloadManager.updateBusyCount(false);
        }
        // Integer.parseInt throws for a non-numeric id. The parsed value is also used as the
        // notification id.
        int id = Integer.parseInt(item.id);
        TLog.debug("<DownloadManager>", "cancel---" + Integer.toHexString(id));
        notificationManager.cancel(id);
        if (item.getTask() != null) {
            item.getTask().abort();
        } 
        if (downloadList.contains(item)) {
            downloadList.remove(item);
        } 
        database.delete("TB_DownloadItem", item);
        FileHelper.deleteFile(new StringBuilder(String.valueOf(item.src)).append(item.name).append(".tmp").toString());
        FileHelper.deleteFile(new StringBuilder(String.valueOf(item.src)).append(item.name).toString());
    }
    
    /**
     * Aborts any old task first so that two tasks do not write the same .tmp file, then starts a
     * new one from that file's length. The status is set to 1 before enqueueTask, so enqueueTask
     * can still change it to 3 when the pool is full. The busy count raised here is lowered again
     * by pauseTask, cancelTask or deleteTask.
     */
    public final void continueDownload(DownloadItem item) {
    	TLog.debug("<DownloadManager>", "continueDownload()..." + describeTask(item));
    	if(item != null ) {
    		if (item.getTask() != null) {
                item.getTask().abort();
             }
         	DownloadManager.updateBusyCount(true);
         	item.setHandler(this.handler);
            item.setTask(new ConnectionTask(item, item.downUrl));
            item.getTask().setDownFile(item.src, new StringBuilder(String.valueOf(item.name)).append(".tmp").toString());
            item.getTask().setReferer(item.referer);
            item.setRate("");
            item.setStatus(1);
            item.getTask().setRangeStart(FileHelper.getFileSize(new StringBuilder(String.valueOf(item.src)).append(item.name).append(".tmp").toString()));
            DownloadManager.enqueueTask(item);
            DownloadManager.taskExecutor.submit(item.getTask());
            if (item != null && item.getLength() > 0L) {
               int progress = Math.round(100F * item.getDownLen() / item.getLength());
               progress = Math.max(0, Math.min(100, progress));
               item.setWhenUpdated(System.currentTimeMillis());
            } 
    	}
    }
    
    /**
     * Drops the old task, stores the item, refreshes the name view and resets downLen, then hands
     * off to startDownload. It does not change the busy count.
     */
    public final void restartDownload(DownloadItem item) {
    	TLog.debug("<DownloadManager>", "restartDownload()..." + describeTask(item)+ ", " + false);
    	if (item != null) {
            if (item.getTask() != null) {
               item.getTask().abort();
               item.setTask(null);
            } 
    		// The files are deleted before startDownload below, so it reads a .tmp length of 0 and
    		// starts over from byte 0.
    		FileHelper.deleteFile(new StringBuilder(String.valueOf(item.src)).append(item.name).append(".tmp").toString());
    		FileHelper.deleteFile(new StringBuilder(String.valueOf(item.src)).append(item.name).toString());
            this.database.updateBean("TB_DownloadItem", item);
            this.onChangeName(item);
            item.setDownLen(0);
            this.startDownload(item);
         }
    }
    
    /**
     * Lowers the busy count before any checks, so each call lowers it once, even for a null item
     * or one without a task.
     */
    public final void pauseTask(DownloadItem item) {
    	TLog.debug("<DownloadManager>", "pauseTask()..." + describeTask(item));
    	DownloadManager.updateBusyCount(false);
        if (item != null && item.getTask() != null && this.database != null) {
        	// pause keeps the .tmp file in place, so a later continueDownload resumes from its
        	// length.
        	item.getTask().pause();
            item.setStatus(4);
            this.database.updateBean("TB_DownloadItem", item);
         } 
        if (item != null && item.getLength() > 0L) {
           int progress = Math.round(100F * item.getDownLen() / item.getLength());
           progress = Math.max(0, Math.min(100, progress));
           item.setWhenUpdated(System.currentTimeMillis());
        } 
    }
    
    /**
     * Status 0 is in neither list query, and describeTask shows it as "unknown". downLen is reset
     * and stored, but the files are kept here, and onCancelTask deletes them.
     */
    public final void cancelTask(DownloadItem item) {
    	TLog.debug("<DownloadManager>", "cancelTask()..." + describeTask(item));
    	if (item != null && (item.getStatus() == 1 || item.getStatus() == 3)) {
    		DownloadManager.updateBusyCount(false);
    	}
        if (item != null && item.getTask() != null && this.database != null) {
        	item.getTask().cancel();
            item.setStatus(0);
            item.setDownLen(0);
            this.database.updateBean("TB_DownloadItem", item);
        } 
        if (item != null && item.getLength() > 0L) {
           int progress = Math.round(100F * item.getDownLen() / item.getLength());
           progress = Math.max(0, Math.min(100, progress));
           item.setWhenUpdated(System.currentTimeMillis());
        } 
    }
    
    /**
     * Updates the row views only when getDownRate is non-null, which is the same test the other
     * row updaters use for a bound row. It shows the re-download label and error icon, stores the
     * item and deletes both the .tmp and final files.
     */
    public final void onCancelTask(DownloadItem item) {
    	TLog.debug("<DownloadManager>", "onCancelTask()..." + describeTask(item));
    	if (item != null && this.database != null) {
    		if (item.getDownRate() != null) {
    			item.getDownRate().setText(formatSize(item.getDownLen(), false) + "/" + formatSize(item.getLength(), true));
    			item.getCancelText().setText(R.string.tp_download_reDownload);
    			item.getStatusIcon().setBackgroundResource(R.drawable.tp_download_icon_file_error);
                DownloadManager.setProgressWidth(item.getProgressBar(), item.getDownLen(), item.getLength());
             } 
             this.database.updateBean("TB_DownloadItem", item);
         } 
    	 if (item != null) {
    		 FileHelper.deleteFile(new StringBuilder(String.valueOf(item.src)).append(item.name).append(".tmp").toString());
    		 FileHelper.deleteFile(new StringBuilder(String.valueOf(item.src)).append(item.name).toString());
    	 } 
    }
    
    /**
     * Shows the continue label, an APK or file pause icon and the resting bar color, clears the
     * rate text and then stores the item. The name test here ignores case.
     */
    public final void onPauseTask(DownloadItem item) {
    	TLog.debug("<DownloadManager>", "onPauseTask()..." + describeTask(item));
    	if (item != null && this.database != null) {
    		if (item.getDownRate() != null) {
    			item.getDownRate().setText(formatSize(item.getDownLen(), false) + "/" + formatSize(item.getLength(), true));
                item.getCancelText().setText(R.string.tp_download_continue);
                if (item.name.toLowerCase().endsWith(".apk")) {
                   item.getStatusIcon().setBackgroundResource(R.drawable.tp_ico_download_pause);
                }
                else {
                    item.getStatusIcon().setBackgroundResource(R.drawable.tp_download_icon_file_pause);
                } 
                 
                DownloadManager.setProgressWidth(item.getProgressBar(), item.getDownLen(), item.getLength());
                item.getRateText().setText("");
                item.getProgressBar().setBackgroundColor(this.context.getResources().getColor(R.color.tp_bar_rest));
             } 
             this.database.updateBean("TB_DownloadItem", item);
         } 
    }
    
    /**
     * Shows the waiting label and the downloading icon with the downloading bar color. It changes
     * only the views and does not store anything.
     */
    public final void onDownWait(DownloadItem item) {
    	TLog.debug("<DownloadManager>", "onDownWait()..." + describeTask(item));
    	if (item != null && item.getDownRate() != null) {
    		item.getDownRate().setText(formatSize(item.getDownLen(), false) + "/" + formatSize(item.getLength(), true));
    		item.getCancelText().setText(R.string.tp_download_wait);
            if (item.name.toLowerCase().endsWith(".apk")) {
               item.getStatusIcon().setBackgroundResource(R.drawable.tp_ico_downloading);
            }
            else {
                item.getStatusIcon().setBackgroundResource(R.drawable.tp_download_icon_file_downloading);
            } 
             
            DownloadManager.setProgressWidth(item.getProgressBar(), item.getDownLen(), item.getLength());
            item.getRateText().setText("");
            item.getProgressBar().setBackgroundColor(this.context.getResources().getColor(R.color.tp_bar_down));
         } 
    }
    
    /**
     * When views are bound, refreshes the size text, pause label, icon, rate and bar. Without
     * bound views, it only touches the update time when the length is known.
     */
    public final void onDownRunning(DownloadItem item) {    	
    	if (item != null && item.getDownRate() != null) {
    		item.getDownRate().setText(formatSize(item.getDownLen(), false) + "/" + formatSize(item.getLength(), true));
    		item.getCancelText().setText(R.string.tp_download_pause);
             if (item.name.toLowerCase().endsWith(".apk")) {
                item.getStatusIcon().setBackgroundResource(R.drawable.tp_ico_downloading);
             }
             else {
                item.getStatusIcon().setBackgroundResource(R.drawable.tp_download_icon_file_downloading);
             } 
             item.getRateText().setText(item.getRate());
             DownloadManager.setProgressWidth(item.getProgressBar(), item.getDownLen(), item.getLength());
             item.getProgressBar().setBackgroundColor(this.context.getResources().getColor(R.color.tp_bar_down));
          }
         else if (item != null && item.getLength() > 0L) {
               int progress = Math.round(100F * item.getDownLen() / item.getLength());
               progress = Math.max(0, Math.min(100, progress));
               item.setWhenUpdated(System.currentTimeMillis());
         } 
    }
    
    /**
     * The final path is passed first and the .tmp path second. After that, any leftover .tmp is
     * deleted and the status is set to 2.
     */
    public final void onDownSuccess(DownloadItem item) {
    	TLog.debug("<DownloadManager>", "onDownSuccess()..." + describeTask(item));
    	 if (item != null) {
        	 FileUtil.renameMediaFiles(new StringBuilder(String.valueOf(item.src)).append(item.name).toString(), new StringBuilder(String.valueOf(item.src)).append(item.name).append(".tmp").toString());
        	 FileUtil.deleteMediaFiles(new StringBuilder(String.valueOf(item.src)).append(item.name).append(".tmp").toString());
        	 File file;
        	 // Only non-APK files that now exist are media-scanned and get their snapshot cache
        	 // cleared and rebuilt. The ".apk" test here is case-sensitive.
        	 if (!item.name.endsWith(".apk") && (file = new File(item.src, item.name)).isFile()) {
        		 new MediaFileScanner(PlayerLauncher.appContext).scanFile(file);
        		 SnapshotUtil.cleanCacheOf(new StringBuilder(String.valueOf(item.src)).append(item.name).toString());
        		 SnapshotUtil.refreshCacheOf(new StringBuilder(String.valueOf(item.src)).append(item.name).toString());
        	 } 
        	 item.setStatus(2);
         } 
		
    	item.setWhenUpdated(System.currentTimeMillis());
    	
    	StringBuilder infoText = new StringBuilder();
    	String installNow = context.getString(R.string.tp_dialog_install_app_text, item.name);
    	// An APK is handed to DownloadHelper for installation as a path Uri with ACTION_VIEW. Any
    	// other file gets a toast with its name, size and folder.
    	if (item.name.endsWith(".apk")) {
    		Uri uri = Uri.parse(item.src + item.name);
    		if (context != null && uri != null) {
    			DownloadHelper.installApk(context, Intent.ACTION_VIEW, uri);
            }
    	}
    	else {
    		
    		infoText.append(context.getString(R.string.tp_notify_download_OK)).append("\n");
    		infoText.append(context.getString(R.string.tp_download_file_name)).append("\n").append(item.name).append("\n");
    		infoText.append(context.getString(R.string.tp_download_file_size)).append(FileInfo.formatSize(item.getLength())).append("\n");
    		infoText.append(context.getString(R.string.tp_download_file_address)).append(item.src);
    		this.showToast(infoText.toString());
    	}                        
    }
    
    /**
     * Stores the item and shows a failure toast. It does not change the status, and nothing runs
     * when the database is null.
     */
    public final void onDownFail(DownloadItem item) {
    	TLog.debug("<DownloadManager>", "onDownFail()..." + describeTask(item));
    	if (this.database != null) {
    		if (item != null && item.getDownRate() != null) {
    			item.getDownRate().setText(formatSize(item.getDownLen(), false) + "/" + formatSize(item.getLength(), true));
    			item.getCancelText().setText(R.string.tp_download_continue);
                item.getStatusIcon().setBackgroundResource(R.drawable.tp_download_icon_file_error);
                item.getRateText().setText("");
                DownloadManager.setProgressWidth(item.getProgressBar(), item.getDownLen(), item.getLength());
                item.getProgressBar().setBackgroundColor(this.context.getResources().getColor(R.color.tp_bar_rest));
            } 
            else if (item != null && item.getLength() > 0L) {
                int progress = Math.round(100F * item.getDownLen() / item.getLength());
                progress = Math.max(0, Math.min(100, progress));
                item.setWhenUpdated(System.currentTimeMillis());
            } 
            
            this.database.updateBean("TB_DownloadItem", item);
	        if (this.context != null) {
	             String filename = null;
	             // The "#TTMINI" marker is removed from the name shown in the toast, while the
	             // stored name keeps it.
	             if(item.name != null && item.name.contains("#TTMINI")){
	          	    filename = item.name.replace("#TTMINI", "");
	             } else {
	          	    filename = item.name;
	             }
	             StringBuilder infoText = new StringBuilder();
	             infoText.append(item.src).append(filename);
	             infoText.append(context.getString(R.string.tp_download_fail_alert));
	             this.showToast(infoText.toString());
            }                       
    	 } 
    }
    
    /**
     * Refreshes the name label when row views are bound, then stores the item so the new name is
     * saved.
     */
    public final void onChangeName(DownloadItem item) {
    	TLog.debug("<DownloadManager>", "onChangeName()..." + describeTask(item));
    	if (item != null && item.getDownRate() != null) {
    		item.getNameView().setText(item.name);
         }

    	if (this.database != null) {
    		this.database.updateBean("TB_DownloadItem", item);
         } 
    }
    
    /**
     * Stores the item so the content length just received is saved.
     */
    public final void onReceiveContentLength(DownloadItem item) {
    	TLog.debug("<DownloadManager>", "onRceiveContentLen()..." + describeTask(item));
    	if (item != null && this.database != null) {
    		this.database.updateBean("TB_DownloadItem", item);
         } 
    }
    
    // Returns the given id, or the next value that no listed task uses
    private static String uniqueTaskId(int id) {
        // Both cached lists are copied into one list, so ids of finished downloads are also
        // avoided.
        ArrayList tasks = new ArrayList(getDownloadList("download list"));
        tasks.addAll(getDownloadList("reDownload list"));
        for (int i = 0; i < tasks.size(); ++i) {
            if (Integer.toString(id).equals(((DownloadItem)tasks.get(i)).id)) {
                ++id;
                // Setting i to -1 restarts the scan at 0 after the loop's increment, so the new
                // value is checked against every task. For example, with ids "5" and "6", a start
                // of 5 gives "7".
                i = -1;
            }
        }
        return Integer.toString(id);
    }
    
    /**
     * The Bundle keys read are "downloadUrl", "reference" and "filename". Nothing happens unless
     * both a URL and a usable file name are present.
     */
    public final void addTask(Bundle bundle, Handler handler) {   
    	DownloadItem item = new DownloadItem();
    	item.setHandler(handler);
    	if (bundle.containsKey("downloadUrl")) {
    		item.downUrl = bundle.getString("downloadUrl");
    	}
    	if (bundle.containsKey("reference")) {
    		item.referer = bundle.getString("reference");
    	}
    	if (bundle.containsKey("filename")) {
    		item.name = DownloadManager.baseFileName(bundle.getString("filename"));
    	}    	
    	if (item.downUrl != null && item.name != null ) {
    		String downUrl = item.downUrl;
           	boolean isDownloading = false;
           	TLog.debug("<DownloadManager>", "checkDownLoading()..." + downUrl);
           	this.downloadList = DownloadManager.getDownloadList("download list");
           	DownloadItem foundTask;
            if (this.downloadList != null && downUrl != null && (foundTask = DownloadManager.findTaskByUrl(downUrl, this.downloadList)) != null) {
                 TLog.debug("<DownloadManager>", "checkDownLoading() found 1 item from download list, status=" + foundTask.getStatus());
                 // Only running (1) or waiting (3) tasks count as duplicates. A paused, failed or
                 // finished task with the same URL does not stop a new task.
                 if (1 == foundTask.getStatus() || 3 == foundTask.getStatus()) {
                	 isDownloading = true;
                 }
            }
            
            if (isDownloading) {            	 
                if (this.context != null) {
                	this.showToast(this.context.getString(R.string.tp_download_task_exist_ing));
                }
            }
            else {
            	item.src = FileHelper.getDirForFile(item.name);
            	File file;
            	// An existing non-APK file with this name ends the call with a toast describing
            	// that file, and no task is created. APKs skip this check and get a numbered name
            	// instead.
            	if (!item.name.endsWith(".apk") && (file = new File(item.src, item.name)).isFile()) {
            		if (this.context != null) {
            			StringBuilder infoText = new StringBuilder();
            			infoText.append(context.getString(R.string.tp_notify_download_success)).append("\n");
            			infoText.append(context.getString(R.string.tp_snapshot_filename, file.getName())).append("\n");
            			infoText.append(context.getString(R.string.tp_snapshot_filesize, FileInfo.formatSize(file.length()))).append("\n");
            			infoText.append(context.getString(R.string.tp_snapshot_filepath, file.getParent()));
            			this.showToast(infoText.toString());
            		}
            		return ;            		
            	}
            	
            	// The name is chosen before the task is built, so the .tmp name and the resume
            	// offset below both use the final name.
            	item.name = DownloadManager.findAvailableName(item.src, item.name);
                item.setTask(new ConnectionTask(item, item.downUrl));
                item.getTask().setDownFile(item.src, new StringBuilder(String.valueOf(item.name)).append(".tmp").toString());
                item.getTask().setRangeStart(FileHelper.getFileSize(new StringBuilder(String.valueOf(item.src)).append(item.name).append(".tmp").toString()));
                item.getTask().setReferer(item.referer);
                // Status 1 is set before enqueueTask, which may change it to 3 when the pool is
                // full.
                item.setStatus(1);
                item.setDownLen(0);
                // Placeholder values until the real length is known, set before the task starts so
                // they cannot overwrite it. With 0 of 100, describeTask logs "0%".
                item.setLength(100);
                DownloadManager.enqueueTask(item);
               
                if (DownloadManager.taskExecutor != null) {
                   DownloadManager.taskExecutor.submit(item.getTask());
                   if(context != null){
                	  showToast(context.getString(R.string.tp_notify_download_start, item.name));
                   }
                   
                }
               
                // The count is raised after submission, so a queued task is counted too, which
                // matches deleteTask lowering it for status 3.
                DownloadManager.updateBusyCount(true);
                if(item.downUrl != null){
                	String siteType = UrlUtil.getSiteTypeAlt(item.downUrl);
                	// The id starts from the hash of the cleaned URL and moves to the next free
                	// value when another row already uses it. It may be negative. deleteTask
                	// parses it back as the notification id.
                	item.id = this.uniqueTaskId(UrlUtil.cleanUrl(item.downUrl, siteType).hashCode());
                }
                // The row is inserted with the id set above, so updates and deletes by id find it.
                long dbId = database.insert("TB_DownloadItem", item);
                if(item.downUrl == null){
                	item.id = String.valueOf(dbId);
                }
                // The task goes at the head of the shared cached list, which keeps the newest task
                // first, matching the id-descending load order.
                DownloadManager.getDownloadList("download list").add(0, item);
                item.setWhenUpdated(System.currentTimeMillis());
                item.setWhenUpdated(System.currentTimeMillis());
                TLog.debug("<DownloadManager>", "addTask()..." + DownloadManager.describeTask(item));
            }
    	}
    }
}
