// Stand-in for the outside library class com.gallery.data.BucketIdResolver (not available here):
// the media-store bucket id of a scanned file, or, for a file the store does not hold, the
// lower-case hash of its folder path (as the app's own FileScanner forms bucket ids).
package com.gallery.data;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

public final class BucketIdResolver
{
    public static long resolve(ContentResolver resolver, Uri uri)
    {
        String path = uri.getPath();
        if (path == null)
        {
            return -1L;
        }
        Cursor cursor = null;
        try
        {
            cursor = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    new String[] { MediaStore.Video.Media.BUCKET_ID },
                    MediaStore.Video.Media.DATA + "=?", new String[] { path }, null);
            if (cursor != null && cursor.moveToFirst())
            {
                return cursor.getLong(0);
            }
        }
        catch (RuntimeException e)
        {
            // no media store row: fall back to the folder hash below
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        String parent = new File(path).getParent();
        return parent == null ? -1L : parent.toLowerCase().hashCode();
    }
}
