// Stand-in for the outside library class com.gallery.data.MediaCaches (not available here): the
// gallery's thumbnail, snapshot and subtitle caches, keyed by path; close() empties a cache when
// its storage goes away.
package com.gallery.data;

import java.util.concurrent.ConcurrentHashMap;

public final class MediaCaches
{
    public static final Cache thumbnailCache = new Cache();
    public static final Cache snapshotCache = new Cache();
    public static final Cache subtitleCache = new Cache();

    public static final class Cache extends ConcurrentHashMap<String, Object>
    {
        public void close()
        {
            clear();
        }
    }
}
