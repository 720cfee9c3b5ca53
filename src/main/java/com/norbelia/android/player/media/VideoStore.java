package com.norbelia.android.player.media;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore.Video;
import android.provider.MediaStore.Video.Media;
import android.provider.MediaStore.Video.Thumbnails;

import com.norbelia.android.player.app.PlayerLauncher;
import com.norbelia.android.player.index.Bucket;
import com.norbelia.android.player.index.CacheIndex;
import com.norbelia.android.player.index.FileInfo;
import com.norbelia.android.player.index.FolderSet;
import com.norbelia.android.player.index.IndexData;
import com.norbelia.android.player.index.VideoInfo;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A simple cache for storing information about the video status
 *
 */
public final class VideoStore {

    /************************
     * Fields
     ***********************/
    /** synchronized lock */
    public static final Object lock = new Object();

    /** Has the VideoStore been initialized? */
    private static boolean initialized = false;

    /************************
     * Data
     ***********************/
    /** all video files */
    private static ArrayList videos = null;

    /** table of video information indexed by path*/
    private static ConcurrentHashMap pathMap = null;

    /** table of video information indexed by mediaId*/
    private static ConcurrentHashMap idMap = null;

    /** table of videos with thumbnail indexed by path*/
    private static ConcurrentHashMap thumbnailsByPath = null;

    /** table of videos with thumbnail indexed by mediaId*/
    private static ConcurrentHashMap thumbnailsById = null;

    /** buckets indexed by path */
    private static ConcurrentHashMap bucketsByPath = null;

    /** buckets indexed by bucket id */
    private static ConcurrentHashMap bucketsById = null;

    /** all video bucket */
    private static FolderSet folderSet = null;

    /************************
     * Filters and Columns
     * ***********************/
    /**
     * filter for video
     */
    private static final FileFilter videoFilter = new VideoFileFilter();

    /**
     * columns
     */
    public static final String[] mediaColumns = new String[] {
        Video.Media._ID, Video.Media.TITLE,
        Video.Media.MIME_TYPE, Video.Media.DATA,
        Video.Media.DATE_ADDED, Video.Media.DATE_TAKEN,
        Video.Media.DATE_MODIFIED, Video.Media.DURATION,
        Video.Media.BUCKET_ID, Video.Media.BUCKET_DISPLAY_NAME
    };

    /**
     * Returns whether the VideoStore has been initialized
     *
     * @return true if initialized
     */
    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * Returns the number of videos in Store
     *
     * @return the number of videos in Store
     */
    public static int getVideoCount() {
        // 0 before the first init.
        return null == videos ? 0 : videos.size();
    }

    /**
     * Returns the id of the video with the given path.
     * @param videoPath The video file path
     * @return the id of the video with the given path.
     */
    public static long getVideoIdByPath(final String videoPath) {
        // Only an exact path string matches here. Unlike getVideoId, no canonical path is tried,
        // and -1 means not found.
        if ((null != pathMap) && (null != videoPath)) {
            VideoInfo video = (VideoInfo)pathMap.get(videoPath);
            if (null != video) {
                return video.mediaId;
            }
        }

        return -1;
    }

    /**
     * Returns the Id of video with the given file.
     * @param videoFile The video file
     * @return the Id of video with the given file.
     */
    public static long getVideoId(final File videoFile) {
        TLog.verbose("<VideoStore>", "getVideoId()...");

        long videoId = -1;

        // null pointer check
        if (null==videoFile || null==pathMap || 0==pathMap.size()) {
            // Returns -1 for a null file or when no table is built or it is empty.
            return videoId;
        }

        String filePath = videoFile.getAbsolutePath();
        Object cachedInfo = pathMap.get(filePath);
        // A miss, or an entry whose mediaId is -1, is retried under the canonical path. This way a
        // path written with ".." or through a symbolic link, e.g. /sdcard/../sdcard/a.mp4, can
        // still match the cached key.
        if (null==cachedInfo || -1==((VideoInfo)cachedInfo).mediaId) {
            // retry with the canonical path
            String canonicalPath;
            try {
                canonicalPath = videoFile.getCanonicalPath();
            } catch (IOException e) {
                TLog.error("<VideoStore>", e.toString());
                // Falling back to the absolute path makes the equality check below skip the second
                // lookup, so -1 is returned.
                canonicalPath = filePath;
            }

            if (!filePath.equals(canonicalPath)) {
                cachedInfo = pathMap.get(canonicalPath);
                if (null != cachedInfo && -1 != ((VideoInfo)cachedInfo).mediaId) {
                    videoId = ((VideoInfo)cachedInfo).mediaId;
                }
            }
        }
        else {
            videoId = ((VideoInfo)cachedInfo).mediaId;
        }
        return videoId;
    }

    /**
     * Returns true if the video with the given id is from MediaStore.
     *
     * @param mediaId the id of the video
     * @return true if the video is from MediaStore
     */
    public static boolean isFromMediaStore(final long mediaId) {
        // -1 is never looked up. This returns true only for entries marked recognized, which
        // queryVideos sets for every MediaStore row.
        if (idMap==null || -1==mediaId){
            return false;
        }

        VideoInfo cachedInfo = (VideoInfo)idMap.get(mediaId);
        if (cachedInfo != null) {
            return cachedInfo.recognized;
        }
        else {
            return false;
        }
    }

    /**
     * Gets the list of all local video files and load them into cache
     * @param resolver The content resolver used to query the MediaStore
     *
     * @return true if request is accepted false if not
     */
    private static boolean queryVideos(final ContentResolver resolver,
            final ArrayList videos, final ConcurrentHashMap fileMap,
            final ConcurrentHashMap idMap) {
        if ((null == resolver) || (null == videos) || (null == fileMap) || (null == idMap)) {
            TLog.warn("<VideoStore>", "queryVideos() failed: null param");
            return false;
        }

        TLog.verbose("<VideoStore>", "queryVideos()...");

        Cursor mediaCursor = resolver.query(Video.Media.EXTERNAL_CONTENT_URI, mediaColumns,
                null, null, null);

        try {
            if ( mediaCursor == null ) {
                //data not available
            } else if (!mediaCursor.moveToFirst()) {
                // data is available, but no moves move to first succeed
            } else {
                do {
                    VideoInfo video = null;
                    if (null == mediaCursor) {
                        // no video
                    } else {
                        video = new VideoInfo();
                        // The column indexes 0 to 9 follow the order of mediaColumns, so
                        // reordering that array breaks these reads. DATE_TAKEN (5) is read before
                        // DATE_ADDED (4), so keep the index, not the line order.
                        video.mediaId = mediaCursor.getLong(0/*VideoColumns._ID*/);
                        video.title = mediaCursor.getString(1/*VideoColumns.TITLE*/);
                        video.mimeType = mediaCursor.getString(2/*VideoColumns.MIME_TYPE*/);
                        video.fileUrl = mediaCursor.getString(3/*VideoColumns.DATA*/);
                        video.dateTakenInMs = mediaCursor.getLong(5/*VideoColumns.DATE_TAKEN*/);
                        video.dateAddedInSec = mediaCursor.getLong(4/*VideoColumns.DATE_ADDED*/);
                        video.dateModifiedInSec = mediaCursor.getLong(6/*VideoColumns.DATE_MODIFIED*/);
                        // DATE_TAKEN is read as milliseconds and DATE_MODIFIED as seconds. When
                        // both hold the same number, the DATE_TAKEN value is treated as seconds
                        // and scaled to milliseconds, e.g. 1400000000 becomes 1400000000000.
                        if (video.dateTakenInMs == video.dateModifiedInSec)
                            video.dateTakenInMs = video.dateModifiedInSec * 1000L;
                        video.durationInSec = mediaCursor.getInt(7/*VideoColumns.DURATION*/);
                        video.bucketId = mediaCursor.getLong(8/*VideoColumns.BUCKET_ID*/);
                        video.bucketName = mediaCursor.getString(9/*VideoColumns.BUCKET_DISPLAY_NAME*/);
                        video.attribute = null;
                        video.recognized = true;
                    }

                    // Rows whose DATA is null, or no longer names a regular file, are skipped.
                    // Every entry added here points at a file that existed at query time.
                    if (video.fileUrl != null && (new File(video.fileUrl)).isFile()) {
                        videos.add(video);
                        fileMap.put(video.fileUrl, video);
                        idMap.put(video.mediaId, video);
                    }

                } while (mediaCursor.moveToNext());
            }

        } finally {
            // Runs on every exit from the loop, including an exception thrown by a cursor read.
            if ( mediaCursor != null ) {
                mediaCursor.close();
                mediaCursor = null;
            }
        }

        // confirm stored video
        boolean hasVideo = false;
        // Reports videos only when the list and both maps are non-empty. A null or empty cursor
        // gives false.
        if (null!=videos && videos.size()>0
                && null!=idMap && idMap.size()>0
                && null!=fileMap && fileMap.size()>0 ) {
            hasVideo = true;
        }
        else {
            hasVideo = false;
        }

        return hasVideo;
    }

    /**
     * Query the MediaStore to get all thumbnails and load them into cache
     * @param resolver The content resolver used to query the MediaStore
     */
    private static boolean queryThumbnails(final ContentResolver resolver,
            final ConcurrentHashMap idMap,
            final ConcurrentHashMap pathMap, final ConcurrentHashMap cacheMap) {
        if ((null == resolver) || (null == idMap) || (null == pathMap) || (null == cacheMap)) {
            TLog.warn("<VideoStore>", "queryThumbnails() failed: null param");
            return false;
        }

        TLog.verbose("<VideoStore>", "queryThumbnails()...");

        final String[] thumbColumns = new String[] {Media.DATA, Thumbnails.VIDEO_ID};
        Cursor cur = resolver.query(Thumbnails.EXTERNAL_CONTENT_URI,
                            thumbColumns, null, null, null);
        if (null != cur) {
            try {
                if (!cur.moveToFirst()) {
                    // data is available, but no moves move to first succeed
                } else {
                    do {
                        int id = cur.getInt(cur.getColumnIndexOrThrow(Thumbnails.VIDEO_ID));
                        // VIDEO_ID is read as an int and cast to long so the key autoboxes to
                        // Long, like the keys put by queryVideos. An Integer key would never
                        // match them.
                        VideoInfo video = (VideoInfo)idMap.get((long) id);
                        if (null == video) {
                            // no such video
                        }
                        else {
                            String path = cur.getString(cur.getColumnIndexOrThrow(Media.DATA));
                            video.thumbPath = path;
                            if (null != video.thumbPath) {
                                // These maps are keyed by the video's own path and mediaId, not by
                                // the thumbnail's path. Only videos whose thumbnail row has a DATA
                                // value are added. In init they are thumbnailsByPath and
                                // thumbnailsById.
                                pathMap.put(video.fileUrl, video);
                                cacheMap.put(video.mediaId, video);
                            }
                        }
                    } while (cur.moveToNext());
                }
            } finally {
                if (null != cur) {
                    cur.close();
                    cur = null;
                }
            }
        }

        // Returns true whenever every parameter is non-null, even when the query gives no cursor
        // or no rows.
        return true;
    }


    /**
     * Gets the thumbnail of the specified video.
     *
     * @param context The context used to access database
     * @param videoId The id of the video whose thumbnail is loaded
     * @return The bitmap of the thumbnail.
     */
    public static Bitmap getThumbnail(final Context context, final long videoId) {
        // Returns null for a null context, when MediaStore returns no MINI_KIND thumbnail, or
        // after an OutOfMemoryError.
        Bitmap bitmap = null;

        if (null != context) {
            TLog.debug("<VideoStore>", "getThumbnail(" + videoId + ")");

            try {
                // The cancel thread is started before the blocking getThumbnail call so that it
                // runs alongside it for the same videoId.
                ThumbnailCancelThread cancelThread = new ThumbnailCancelThread(context, videoId);
                cancelThread.start();

                bitmap = Video.Thumbnails.getThumbnail(context.getContentResolver(),
                        videoId, Video.Thumbnails.MINI_KIND, null);

                if (null != bitmap) {
                    TLog.debug("<VideoStore>", "getThumbnail(" + videoId + ") OK");
                } else {
                    TLog.debug("<VideoStore>", "getThumbnail(" + videoId + ") failed");
                }
            }
            catch (OutOfMemoryError oome) {
                bitmap = null;
                TLog.warn("<VideoStore>", "getThumbnail(" + videoId + ") OutOfMemoryError: " + oome.toString());
            }
        }

        return bitmap;
    }

    /**
     * Checks whether the thumbnail of a specified video is cached
     * @param videoId the unique id of the video
     * @return true if the video of the specified id has a cached thumbnail
     */
    public static boolean hasThumbnail(final long videoId) {
        // videoId autoboxes to Long, matching the keys put by queryThumbnails.
        return (null != thumbnailsById) && thumbnailsById.containsKey(videoId);
    }
    /**
     * Checks whether the thumbnail is cached
     * @param videoFilePath the file path of the video
     * @return true if the video of the specified path has a cached thumbnail
     */
    public static boolean hasThumbnailForPath(final String videoFilePath) {
        return (null != thumbnailsByPath) && thumbnailsByPath.containsKey(videoFilePath);
    }

    /**
     * get the path of video bucket
     *
     * @param bucketId the id of video bucket
     * @return path of this bucket
     */
    public static String getBucketPath(final long bucketId) {
        String path = null;
        Bucket bucket = null;

        if (null != bucketsById) {
            bucket = (Bucket)bucketsById.get(bucketId);
        }
        if (null != bucket) {
            path = bucket.path;
        }

        // Not cached: ask MediaStore for a video in this bucket and use the parent directory of
        // the first row, e.g. /sdcard/Movies/a.mp4 gives /sdcard/Movies. Every early return below
        // closes the cursor and returns null.
        if (null == path) {
            String debugString = "getAbsoluatePathOfBucket(" + bucketId + ")=";

            // -1 is the no-bucket value used throughout this class, so it is never queried.
            if (null==PlayerLauncher.appContext || -1==bucketId){
                TLog.warn("<VideoStore>", debugString + path);
                return path;
            }

            Uri uri = Video.Media.EXTERNAL_CONTENT_URI;
            ContentResolver resolver = PlayerLauncher.appContext.getContentResolver();
            // bucketId is a long, so the selection is a plain number and needs no quoting.
            String selection = Video.Media.BUCKET_ID + "=" + bucketId;

            Cursor cursor = resolver.query(uri,
                    new String[] {Video.Media.DATA},
                    selection, null, null);

            if ( cursor == null || 0 == cursor.getCount()) {
                if (null != cursor) {
                    cursor.close();
                }
                TLog.warn("<VideoStore>", debugString + path);
                return path;
            }

            boolean next = cursor.moveToFirst();
            if (!next) {
                cursor.close();
                TLog.warn("<VideoStore>", debugString + path);
                return path;
            }

            int dataIndex = cursor.getColumnIndex(Video.Media.DATA);
            if (-1 == dataIndex) {
                cursor.close();
                TLog.warn("<VideoStore>", debugString + path);
                return path;
            }

            String videoFilePath = cursor.getString(dataIndex);
            cursor.close();
            if (videoFilePath==null || 0==videoFilePath.length()) {
                TLog.warn("<VideoStore>", debugString + path);
                return path;
            }

            File videoFile = new File(videoFilePath);
            path = videoFile.getParent();
            TLog.verbose("<VideoStore>", debugString + path);
        }

        return path;
    }

    /**
     * Gets the video bucket
     *
     * @return video bucket
     */
    public static FolderSet getFolderSet() {
        // Created on demand, so this never returns null, even before init.
        if (null == folderSet) {
            folderSet = new FolderSet();
        }

        if (null != videos) {
            synchronized (videos) {
                // get folderset based on video data
                if (getVideoCount()>0 && folderSet.isEmpty()) {
                    folderSet.loadFromList(videos);
                }
            }
        }

        return folderSet;
    }

    /**
     * Returns the file path of the video with the given Uri.
     * @param videoUri The video Uri
     * @return the file path of the video, or null if it is not an existing file.
     */
    public static String getVideoPath(Uri videoUri) {
        if ((null == PlayerLauncher.appContext) || (null == videoUri)) {
            return null;
        }

        String videoPath = null;
        ContentResolver resolver = PlayerLauncher.appContext.getContentResolver();
        Cursor cursor = resolver.query(videoUri,
                                       new String[] { Media.DATA },
                                       null, null, null);
        // Returns null unless the Uri yields a non-empty DATA path that names an existing regular
        // file.
        if ( cursor == null || 0 == cursor.getCount() ) {
            if (null != cursor) {
                cursor.close();
            }
            return videoPath;
        }

        cursor.moveToFirst();
        int videoPathIndex = cursor.getColumnIndex(Media.DATA);
        if (-1 == videoPathIndex) {
            cursor.close();
            return videoPath;
        }

        videoPath = cursor.getString(videoPathIndex);
        cursor.close();
        if (videoPath==null || 0==videoPath.length()) {
            return null;
        }
        File videoFile = new File(videoPath);
        if (!videoFile.isFile()) {
            return null;
        }

        return videoPath;
    }

    /**
     * refresh folder
     *
     * @param parent the folder needs to refresh
     * @param videos the list of video
     * @param folders the folder set
     * @param fileMap  table of video information indexed by path
     * @param idMap table of video information indexed by mediaId
     * @param bucketsByPath buckets indexed by path
     * @param bucketsById buckets indexed by bucket id
     * @param refresh whether to rebuild the folder set's lists
     */
    private static void searchFolder(final File parent,
            final ArrayList  videos , final FolderSet folders,
            final ConcurrentHashMap fileMap,
            final ConcurrentHashMap idMap,
            final ConcurrentHashMap bucketsByPath,
            final ConcurrentHashMap bucketsById,
            final boolean refresh){
        if((null==parent)||(null==videos)||(null==fileMap)
                ||(null==idMap) || (null==bucketsByPath)
                || (null==bucketsById)) {
            TLog.verbose("<VideoStore>", "searchMore() failed: null param");
            return ;
        }

        String path = parent.getAbsolutePath();
        if (null==path) {
            TLog.verbose("<VideoStore>", "searchMore() failed: null path");
            return;
        }

        if (!parent.isDirectory()) {
            TLog.verbose("<VideoStore>", "searchMore() failed: not a directory: " + path);
            return;
        }

        if (!parent.canRead()) {
            TLog.verbose("<VideoStore>", "searchMore() failed: cant read: " + path);
            return;
        }

        File[] filterFiles = parent.listFiles(videoFilter);
        if (null==filterFiles) {
            TLog.verbose("<VideoStore>", "searchMore() failed: no qualified file found");
            return;
        }

        int recordCount = folders.countOf(path);

        // something new in this folder
        if (null!=filterFiles && filterFiles.length>recordCount ) {
            TLog.warn("<VideoStore>", "searchMore() / found "
                    + (filterFiles.length-recordCount)
                    + " added in folder " + path);

            long bucketId = -1;
            String bucketName = null;
            Bucket bucket = (Bucket)bucketsByPath.get(path);
            if (null != bucket) {
                bucketId = bucket.bucketId;
                bucketName = bucket.bucketName;
            }
            else {
                // A folder without a known bucket gets an id derived from its path and uses its
                // own name as bucket name. initFromIndex and searchMoreFromIndex derive them the
                // same way.
                bucketId = FileScanner.lowerCaseHash(path);
                bucketName = parent.getName();
            }

            int totalAdded = 0;
            for(File file: filterFiles){
                Object cachedInfo = fileMap.get(file.getAbsolutePath());
                VideoInfo video = (VideoInfo)cachedInfo;
                if (null == video) {
                    video = VideoInfo.create(file, bucketId, bucketName);

                    TLog.warn("<VideoStore>", "searchMore() / found: "+ video);
                    videos.add(video);
                    fileMap.put(video.fileUrl, video);
                    idMap.put(video.mediaId, video);

                    totalAdded++;
                    // The stored count grows by one per added file, e.g. a recorded 3 with two new
                    // files becomes 4, then 5.
                    folders.putFolder(path, recordCount+totalAdded);
                }
                else {
                    // already cached, fill in missing file and attribute
                    if (null==video.file) {
                        video.file = file;
                    }
                    if (null==video.attribute) {
                        video.attribute = new FileInfo(file);
                    }
                }
            }

            // Rebuilding here is optional. init rebuilds the lists once after searchMore returns
            // true.
            if (refresh) { // rebuild folders' sorted list
                folders.buildSortedList();
                folders.buildLeafMap();
                folders.buildSelectedMap();
            }
        }
    }

    /**
     * seach more qualified file from directory
     *
     * @param videos the list of video
     * @param folders the folder set
     * @param fileMap  table of video information indexed by path
     * @param idMap table of video information indexed by mediaId
     * @param bucketsByPath buckets indexed by path
     * @param bucketsById buckets indexed by bucket id
     * @return true if a new folder was found
     */
    private static boolean searchMore(final ArrayList videos,
            final FolderSet folders,
            final ConcurrentHashMap fileMap,
            final ConcurrentHashMap idMap,
            final ConcurrentHashMap bucketsByPath,
            final ConcurrentHashMap bucketsById) {
        // Confirm input params
        if((null==videos)||(null==fileMap)
                ||(null==idMap) || (null==bucketsByPath)
                || (null==bucketsById)) {
            TLog.verbose("<VideoStore>", "searchMore() failed: null param");
            return false;
        }

        boolean foundNewFolder = false;

        // The index is searched only when its folder set differs from this one. foundNewFolder is
        // set even if the index adds nothing.
        if (null!=CacheIndex.getFolderSet()
                && !CacheIndex.getFolderSet().sameFolders(folders) ) {
            TLog.verbose("<VideoStore>", "searchMore()/search more in index data..."
                    + CacheIndex.getFolderSet());

            searchMoreFromIndex(videos, folders, fileMap, idMap,
                    bucketsByPath, bucketsById);
            foundNewFolder = true;
        }

        final ArrayList files = folders.getSortedList();
        if (null!=files && files.size()>0) {
            TLog.verbose("<VideoStore>", "searchMore()/search more in legacy folderset...");
            for (Iterator filesIt = files.iterator(); filesIt.hasNext();) {
                final File parent = (File)filesIt.next();
                if (null != parent) {
                    if (!folders.containsFolder(parent.getAbsolutePath())) {
                        TLog.warn("<VideoStore>", "searchMore()/found new folder: "
                                + parent.getAbsolutePath());
                        foundNewFolder = true;
                    }
                }

                // Rebuilding after each folder happens only with debug logging on. Otherwise the
                // caller rebuilds once at the end.
                final boolean refresh = TLog.isAnyEnabled();
                searchFolder(parent, videos, folders, fileMap, idMap,
                        bucketsByPath, bucketsById, refresh);
            }
        }

        // Each storage root is scanned, then its download folder, then its camera folder.
        // containsFolder is checked before searchFolder looks at the directory, so a folder
        // missing from the set counts as new even if it does not exist on disk.
        final File[] roots = DeviceCompat.getStorageDirs();
        if ((null!=roots) && roots.length>0) {
            int count = 0;
            File parent = null;

            TLog.verbose("<VideoStore>", "searchMore()/search more in root folderset...");
            for (count = 0; count < roots.length; count++) {
                parent = roots[count];
                if (!folders.containsFolder(parent.getAbsolutePath())) {
                    TLog.warn("<VideoStore>", "searchMore()/found new folder: "
                            + parent.getAbsolutePath());
                    foundNewFolder = true;
                }
                searchFolder(parent, videos, folders, fileMap, idMap,
                        bucketsByPath, bucketsById, false);
            }

            TLog.verbose("<VideoStore>", "searchMore()/search more in download folderset...");
            for (count = 0; count < roots.length; count++) {
                // The child starts with "/", but File(File, String) still places it under the
                // root, e.g. /sdcard/TTDownload/multimedia for /sdcard.
                parent = new File(roots[count], "/TTDownload/multimedia");
                if (!folders.containsFolder(parent.getAbsolutePath())) {
                    TLog.warn("<VideoStore>", "searchMore()/found new folder: "
                            + parent.getAbsolutePath());
                    foundNewFolder = true;
                }
                searchFolder(parent, videos, folders, fileMap, idMap,
                        bucketsByPath, bucketsById, false);
            }

            TLog.verbose("<VideoStore>", "searchMore()/search more in camera folder...");
            for (count = 0; count < roots.length; count++) {
                parent = new File(roots[count], "/DCIM/Camera");
                if (!folders.containsFolder(parent.getAbsolutePath())) {
                    TLog.warn("<VideoStore>", "searchMore()/found new folder: "
                            + parent.getAbsolutePath());
                    foundNewFolder = true;
                }
                searchFolder(parent, videos, folders, fileMap, idMap,
                        bucketsByPath, bucketsById, false);
            }
        }

        return foundNewFolder;
    }

    /**
     * searchMoreFromIndex
     *
     * @param videos the list of video
     * @param folders the folder set
     * @param fileMap  table of video information indexed by path
     * @param idMap table of video information indexed by mediaId
     * @param bucketsByPath buckets indexed by path
     * @param bucketsById buckets indexed by bucket id
     * @return true if any video was added
     */
    private static boolean searchMoreFromIndex(final ArrayList videos,
            final FolderSet folders,
            final ConcurrentHashMap fileMap,
            final ConcurrentHashMap idMap,
            final ConcurrentHashMap bucketsByPath,
            final ConcurrentHashMap bucketsById) {
        // confirm CacheIndex's availability
        int indexCount = CacheIndex.getCount();
        IndexData indexData = CacheIndex.getData();
        if ((0 == indexCount) || (null == indexData)
                || (null==videos) || (null==folders) || (null==fileMap) || (null==idMap)
                || (null==bucketsByPath) || (null==bucketsById)) {
            TLog.warn("<VideoStore>", "searchMoreFromIndex() failed: null param or"
                    + " Index is empty");
            return false;
        }

        TLog.verbose("<VideoStore>", "searchMoreFromIndex()...");
        int totalAdded = 0;
        for(int i=0; i<indexCount; i++){
            final File file = indexData.getFile(i);
            // Index entries that no longer name a regular file are skipped.
            if (null!=file && file.isFile()) {
                String parentPath = null;
                long bucketId = -1;
                String bucketName = null;
                Bucket bucket = null;

                parentPath = file.getParent();
                File parent = file.getParentFile();

                if (null != bucketsByPath) {
                    bucket = (Bucket)bucketsByPath.get(parentPath);
                }
                if (null != bucket) {
                    bucketId = bucket.bucketId;
                    bucketName = bucket.bucketName;
                }
                else {
                    if (null != parentPath) {
                        bucketId = FileScanner.lowerCaseHash(parentPath);
                    }
                    if (null != parent) {
                        bucketName = parent.getName();
                    }
                    TLog.verbose("<VideoStore>", "searchMoreFromIndex / new path: " + parentPath
                            + " from: " + file.getAbsolutePath());
                }

                Object cachedInfo = fileMap.get(file.getAbsolutePath());
                VideoInfo video = (VideoInfo)cachedInfo;
                if (null == video) {
                    // The count is read for each file because consecutive files can sit in
                    // different folders. Each added file raises its folder's count by one.
                    int recordCount = folders.countOf(parentPath);
                    video = VideoInfo.create(file, bucketId, bucketName);

                    TLog.warn("<VideoStore>", "searchMoreFromIndex() / found: "+ video);
                    videos.add(video);
                    fileMap.put(video.fileUrl, video);
                    idMap.put(video.mediaId, video);

                    totalAdded++;
                    folders.putFolder(parentPath, recordCount+1);
                }
                else {
                    // already cached, fill in missing file and attribute
                    if (null==video.file) {
                        video.file = file;
                    }
                    if (null==video.attribute) {
                        video.attribute = new FileInfo(file);
                    }
                }
            }
        }

        TLog.warn("<VideoStore>", "searchMoreFromIndex() / total " + totalAdded + " found");
        // rebuild folders' sorted list, leaf map and selected map
        folders.buildSortedList();
        folders.buildLeafMap();
        folders.buildSelectedMap();

        return totalAdded > 0;
    }

    /**
     * build buckets hashmap
     *
     * @param resolver the content resolver
     * @param videos the list of video
     * @param fileMap  buckets indexed by path
     * @param idMap buckets indexed by bucket id
     */
    private static boolean buildBuckets(final ContentResolver resolver,
            final ArrayList videos,
            final ConcurrentHashMap fileMap,
            final ConcurrentHashMap idMap){
        // confirm content resolver's availability
        if ((null == resolver) || (null==videos) || (null==fileMap) || (null==idMap)) {
            TLog.warn("<VideoStore>", "buildBuckets() failed: null param");
            return false;
        }

        // Buckets are derived from the cached videos, one per parent directory. The resolver is
        // only null-checked. In init, fileMap and idMap are bucketsByPath and bucketsById.
        TLog.verbose("<VideoStore>", "buildBuckets()...");

        for (Iterator videoIt = videos.iterator(); videoIt.hasNext();) {
            final VideoInfo video = (VideoInfo)videoIt.next();
            String path = video.fileUrl;
            if (null==path || 0==path.length()) {
                continue;
            }

            // e.g. "/sdcard/Movies/a.mp4" gives "/sdcard/Movies". A path with no "/", or only a
            // leading one, keeps its full value as the bucket path.
            final int separatorIndex = path.lastIndexOf("/");
            if (separatorIndex>0) {
                path = path.substring(0, separatorIndex);
            }

            if (null == path || path.length()==0) {
                continue;
            }

            // A bucket is created when either its path or its id is missing. Whatever entry the
            // other map held under its key is replaced.
            if ( (!fileMap.containsKey(path))
                    || (!idMap.containsKey(video.bucketId)) ) {
                // new path found, add a new bucket
                Bucket newBucket = new Bucket(path, video.bucketId, video.bucketName);
                fileMap.put(path, newBucket);
                idMap.put(video.bucketId, newBucket);
            }
        }

        return true;
    }

    /**
     * Initializes
     * @param ctx The context used to access the MediaStore
     * @param verbose whether to log the found items
     * @return true if any video was found
     */
    public static boolean init(final Context ctx, boolean verbose) {
        if (null == ctx) {
            TLog.warn("<VideoStore>", "init() failed: null param");
            return false;
        }

        // Cleared first so isInitialized reports false while the tables are rebuilt. The previous
        // static tables stay in place until they are replaced at the end.
        initialized = false;

        boolean found = false;

        ContentResolver resolver = ctx.getContentResolver();
        if (null == resolver){
            TLog.warn("<VideoStore>", "init() / getContentResolver() failed");
            return false;
        }

        // load video from MediaStore
        ArrayList videos =
                new ArrayList();
        ConcurrentHashMap pathMap =
                new ConcurrentHashMap();
        ConcurrentHashMap idMap =
           new ConcurrentHashMap();
        ConcurrentHashMap bucketsByPath =
                new ConcurrentHashMap();
        ConcurrentHashMap bucketsById =
           new ConcurrentHashMap();
        ConcurrentHashMap thumbnailsByPath =
                new ConcurrentHashMap();
        ConcurrentHashMap thumbnailsById =
           new ConcurrentHashMap();

        TLog.verbose("<VideoStore>", "init()/query videos...");
        found = queryVideos(resolver, videos, pathMap, idMap) ;
        // The index is used only when MediaStore gave no video at all.
        if (videos.size() > 0) {
            TLog.warn("<VideoStore>", "init()/found " + videos.size()
                    + " videos. " + (verbose? videos:""));
        }
        else {
            // no videos found in media store
            TLog.warn("<VideoStore>", "init()/No videos found on MediaStore");

            // load videos info in index data
            if (null!=CacheIndex.getData() && CacheIndex.getCount()>0) {
                TLog.verbose("<VideoStore>", "init()/init videos from Index...");
                found = initFromIndex(videos, pathMap, idMap);
                TLog.warn("<VideoStore>", "init()/found " + videos.size()
                        + " videos. " + (verbose? videos:""));
            }
        }

        // Thumbnails and buckets are built only when one of the sources reported videos.
        if (found) {
            // query thumbnails
            TLog.verbose("<VideoStore>", "init()/query thumbnails...");
            queryThumbnails(resolver, idMap, thumbnailsByPath, thumbnailsById) ;

            // load buckets from MediaStore
            TLog.verbose("<VideoStore>", "init()/build  buckets map...");
            buildBuckets(resolver, videos, bucketsByPath, bucketsById);
        }

        // load foldersets
        TLog.verbose("<VideoStore>", "init()/build FolderSet...");
        // The folder set is rebuilt from the merged list on every init.
        folderSet = new FolderSet(videos);
        if (folderSet.count()>0) {
            TLog.warn("<VideoStore>", "init()/found " + folderSet.count()
                    + " folders. " + (verbose? folderSet:""));
        }

        // search more qualified videos
        TLog.verbose("<VideoStore>", "init()/search more qualified videos...");
        // searchMore can add videos to the list and both maps. Buckets are rebuilt afterwards so
        // that new folders get entries.
        if (searchMore(videos, folderSet, pathMap, idMap, bucketsByPath, bucketsById)) {
            // refresh folderset
            TLog.verbose("<VideoStore>", "init()/found new path, refresh folderset...");
            folderSet.buildSortedList();
            folderSet.buildLeafMap();
            folderSet.buildSelectedMap();
            if (null!=folderSet && folderSet.count()>0) {
                TLog.warn("<VideoStore>", "init()/found " + folderSet.count()
                        + " folders. " + (verbose? folderSet:""));
            }

            // rebuild buckets if necessary
            TLog.verbose("<VideoStore>", "init()/found new path, rebuild  buckets map...");
            buildBuckets(resolver, videos, bucketsByPath, bucketsById);
        }

        if (videos.size() > 0) {
            // sort videos
            Collections.sort(videos, new TitleComparator());

            TLog.warn("<VideoStore>", "init()/found " + videos.size()
                    + " videos. " + (verbose? videos:""));
        }
        else {
            TLog.warn("<VideoStore>", "init()/No videos found");
        }

        if (thumbnailsByPath.size()>0) {
            TLog.warn("<VideoStore>", "init()/found " + thumbnailsByPath.size()
                    + " thumbnails. " + (verbose? thumbnailsByPath.keySet():""));
        }
        else {
            TLog.warn("<VideoStore>", "init()/No thumbnals found");
        }

        // All tables were filled in locals and are assigned here together. initialized is set only
        // after every table has been replaced.
        VideoStore.videos = videos;
        // update hashtables in thread safe way
        synchronized (VideoStore.videos) {
            VideoStore.pathMap = pathMap;
            VideoStore.idMap = idMap;
            VideoStore.bucketsByPath = bucketsByPath;
            VideoStore.bucketsById = bucketsById;
            VideoStore.thumbnailsByPath = thumbnailsByPath;
            VideoStore.thumbnailsById = thumbnailsById;

            initialized = true;
        }

        TLog.verbose("<VideoStore>", "init()/initialize finished");
        return found;
    }

    /**
     * Gets the list of all video files in the index data and load them into cache
     *
     * @return true if any video was found
     */
    private static boolean initFromIndex(final ArrayList videos,
            final ConcurrentHashMap fileMap,
            final ConcurrentHashMap idMap) {
        if ((null==videos) || (null==fileMap) || (null==idMap)) {
            TLog.warn("<VideoStore>", "initFromIndex() failed: null param");
            return false;
        }

        // confirm CacheIndex's availability
        int indexCount = CacheIndex.getCount();
        IndexData indexData = CacheIndex.getData();
        if ((0 == indexCount) || (null == indexData)) {
            TLog.warn("<VideoStore>", "initFromIndex() failed: Index is empty");
            return false;
        }

        TLog.verbose("<VideoStore>", "initFromIndex()...");
        int totalAdded = 0;
        for(int i=0; i<indexCount; i++){
            final File file = CacheIndex.getFile(i);
            // Index entries that no longer name a regular file are skipped.
            if (null!=file && file.isFile()) {
                long bucketId = -1;
                String bucketName = null;
                String parentPath = file.getParent();
                File parent = file.getParentFile();

                // A file without a parent keeps bucket id -1 and a null bucket name.
                if (null != parentPath) {
                    bucketId = FileScanner.lowerCaseHash(parentPath);
                }
                if (null != parent) {
                    bucketName = parent.getName();
                }

                VideoInfo video = VideoInfo.create(file, bucketId, bucketName);

                TLog.verbose("<VideoStore>", "initFromIndex() / found: "+ video);
                videos.add(video);
                fileMap.put(video.fileUrl, video);
                idMap.put(video.mediaId, video);

                totalAdded++;
            }
        }

        TLog.warn("<VideoStore>", "initFromIndex() / total " + totalAdded + " found");
        return totalAdded > 0;
    }

    /**
     * check whether videoInfo cache has contained this video.
     *
     * @param filePath the path of a video file
     * @return true if the filePath is in cache. false as not
     */
    public static boolean containsPath(final String filePath) {
        // The lookup matches the exact path string; no canonical form is tried.
        return ((null != pathMap) && (null != filePath))
                ? pathMap.containsKey(filePath) : false;
    }

    /**
     * rename video file
     *
     * @param newFilePath new video file path
     * @param oldFilePath old video file path
     */
    public static void renameVideo(final String newFilePath, final String oldFilePath) {
        // Only a cached old path is renamed, and newFilePath must be non-null.
        if (!containsPath(oldFilePath) || (null == newFilePath)) {
            return;
        }

        Object cachedInfo = pathMap.get(oldFilePath);
        if (cachedInfo != null) {
            VideoInfo video = (VideoInfo)cachedInfo;

            pathMap.remove(oldFilePath);
            pathMap.put(newFilePath, video);

            // The thumbnail entry moves only if the video had one.
            if ((null!=thumbnailsByPath)
                    && (thumbnailsByPath.containsKey(oldFilePath))) {
                thumbnailsByPath.remove(oldFilePath);
                thumbnailsByPath.put(newFilePath, video);
            }

            if (!video.recognized) {
                // String.hashCode is an int widened to long, so this key always equals the mediaId
                // assigned to the video further down.
                long cachId = newFilePath.hashCode();
                // For a video not from MediaStore, the id key is the hash of its path, so a rename
                // moves its idMap and thumbnailsById entries to the new path's hash. This has to
                // run before mediaId is overwritten below, because the old keys are found through
                // the old mediaId.
                if ((null!=idMap) && (idMap.containsKey(video.mediaId))) {
                    idMap.remove(video.mediaId);
                    idMap.put(cachId, video);
                }

                if ((null!=thumbnailsById) && (thumbnailsById.containsKey(video.mediaId))) {
                    thumbnailsById.remove(video.mediaId);
                    thumbnailsById.put(cachId, video);
                }
            }

            // update VideoInfo info
            video.fileUrl = newFilePath;
            video.file = new File(newFilePath);
            // Cleared so appendVideoInfo takes name, size and time from the renamed File instead
            // of attributes cached for the old path.
            video.attribute = null;
            if (!video.recognized) {
                video.mediaId = newFilePath.hashCode();
                video.title = video.file.getName();
                // Strip the last extension, e.g. "clip.mp4" gives "clip". A leading dot (".clip")
                // or a trailing dot ("clip.") leaves the name whole.
                int dot = video.title.lastIndexOf(".");
                if (dot>0 && dot<video.title.length()-1) {
                    video.title = video.title.substring(0, dot);
                }
            }
        }
    }

    /**
     * remove video file
     *
     * @param filePath path of the video file
     */
    public static void removeVideo(final String filePath) {
        // Only a cached path is removed. The list entry goes first, then the path keys, then the
        // mediaId keys.
        if (!VideoStore.containsPath(filePath)) {
            return;
        }

        Object cachedInfo = pathMap.get(filePath);
        VideoInfo video = (VideoInfo)cachedInfo;
        // remove this record in videos if cached
        if (null != video) {
            synchronized (videos) {
                videos.remove(video);
            }
        }

        if ((null!=pathMap) && (pathMap.containsKey(filePath))) {
            pathMap.remove(filePath);
        }

        if ((null!=thumbnailsByPath) && (thumbnailsByPath.containsKey(filePath))) {
            thumbnailsByPath.remove(filePath);
        }

        if ((null!=idMap) && (idMap.containsKey(video.mediaId))) {
            idMap.remove(video.mediaId);
        }

        if ((null!=thumbnailsById) && (thumbnailsById.containsKey(video.mediaId))) {
            thumbnailsById.remove(video.mediaId);
        }
    }

    /**
     * get information of video files
     *
     * @param videoNames the list of video file names
     * @param videoUrls the list of video urls
     * @param videoCleanNames the list of video cleaned names
     * @param videoCleanUrls the list of video cleaned url
     * @param videoSizes the list of video sizes
     * @param videoLastModifiedTimes the list of last modified time of video
     */
    public static void appendVideoInfo(final ArrayList videoNames,
            final ArrayList videoUrls, final ArrayList videoCleanNames,
            final ArrayList videoCleanUrls, final ArrayList videoSizes,
            final ArrayList videoLastModifiedTimes) {
        // null pointer check
        if (null == videoNames || null == videoUrls
                || null == videoCleanNames || null == videoCleanUrls
                || null == videoSizes || null == videoLastModifiedTimes) {
            TLog.verbose("<VideoStore>", "append() failed: null param");
            return;
        }

        if (!initialized) {
            TLog.verbose("<VideoStore>", "append() failed: !initialized");
            return;
        }

        if (getVideoCount() == 0) {
            TLog.verbose("<VideoStore>", "append() failed: getCount() == 0");
            return;
        }

        FileInfo attr = null;

        // get all videos's parent directories
        synchronized (videos) {
            TLog.verbose("<VideoStore>", "append()/total video: " + getVideoCount());

            long totalAppened = 0;
            for (Iterator videoIt=videos.iterator(); videoIt.hasNext();) {
                VideoInfo video = (VideoInfo)videoIt.next();
                if (null==video) {
                    continue;
                }

                attr = video.attribute;
                // Cached attributes are used only when both name and parentPath are set. Otherwise
                // a File is built from fileUrl, and a video with neither file nor fileUrl is
                // skipped.
                if (null != attr && null!=attr.name && null!=attr.parentPath) {
                    // cached file attributes available
                    videoNames.add(attr.name);
                    videoUrls.add(attr.parentPath);
                    videoCleanNames.add(attr.cleanName);
                    videoCleanUrls.add(attr.cleanParent);
                    // Sizes and modification times are stored as Long objects.
                    videoSizes.add(Long.valueOf(attr.size));
                    videoLastModifiedTimes.add(Long.valueOf(attr.modified));
                    TLog.verbose("<VideoStore>", "append()/added: " + attr.parentPath + "/" + attr.name);
                    totalAppened++;
                }
                else{
                    // no cached attributes, using File instance instead
                    File file = video.file;
                    if (null==file && null!=video.fileUrl) {
                        file = new File(video.fileUrl);
                    }

                    if (null!=file) {
                        videoNames.add(file.getName());
                        videoUrls.add(file.getParent());
                        videoCleanNames.add(PinyinConverter.toPinyin(file.getName()));
                        videoCleanUrls.add(PinyinConverter.toPinyin(file.getParent()));
                        videoSizes.add(Long.valueOf(file.length()));
                        videoLastModifiedTimes.add(Long.valueOf(file.lastModified()));
                        TLog.verbose("<VideoStore>", "append()/added: " + file.getParent() + "/" + file.getName());
                        totalAppened++;
                    }
                }
            }
            TLog.verbose("<VideoStore>", "append()/total added: " + totalAppened);
        }
    }

    /**
     * Gets the list of all videos
     *
     * @return the list of all videos
     */
    public static ArrayList getVideos() {
        return videos;
    }
}
