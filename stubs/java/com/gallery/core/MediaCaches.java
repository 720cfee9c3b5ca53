// Stand-in for the outside library class com.gallery.core.MediaCaches (not available here): the
// gallery's in-memory caches of thumbnails, album covers and decoded images, keyed by path.
package com.gallery.core;

import android.graphics.Bitmap;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class MediaCaches
{
    public static final Map<String, Bitmap> thumbnailCache = new ConcurrentHashMap<String, Bitmap>();
    public static final Map<String, Bitmap> albumCache = new ConcurrentHashMap<String, Bitmap>();
    public static final Map<String, Bitmap> imageCache = new ConcurrentHashMap<String, Bitmap>();
}
