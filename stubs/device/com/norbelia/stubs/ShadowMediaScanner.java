// Device stand-in: the device's media-scanner service, as MediaScannerConnection reaches it. On a
// device connect() binds the scanner service and the client hears onMediaScannerConnected on the
// main thread; scanFile(path, mimeType) has the service read the file into the media store, and
// onScanCompleted(path, uri) then gives the file's row (null when the file can't be read, whose
// old row the scanner drops). Here the scan writes that row through the content resolver into the
// media store (Robolectric's provider, or DeviceMediaStore when installed). Robolectric's own
// shadow of this class is extended, so its static scanFile (which records the paths) stays.
package com.norbelia.stubs;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.MediaScannerConnectionClient;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.MediaStore.MediaColumns;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@Implements(MediaScannerConnection.class)
public class ShadowMediaScanner extends ShadowMediaScannerConnection
{
    @RealObject
    private MediaScannerConnection connection;

    private volatile boolean connected;

    private final Handler main = new Handler(Looper.getMainLooper());

    private MediaScannerConnectionClient client()
    {
        return ReflectionHelpers.getField(connection, "mClient");
    }

    @Implementation
    protected void connect()
    {
        if (!connected)
        {
            connected = true;
            final MediaScannerConnectionClient client = client();
            main.post(() ->
            {
                // A connection dropped before the service answered hears nothing.
                if (connected && client != null)
                {
                    client.onMediaScannerConnected();
                }
            });
        }
    }

    @Implementation
    protected void disconnect()
    {
        connected = false;
    }

    @Implementation
    protected void scanFile(final String path, final String mimeType)
    {
        if (!connected)
        {
            throw new IllegalStateException("not connected to MediaScannerService");
        }
        final Context context = ReflectionHelpers.getField(connection, "mContext");
        final MediaScannerConnectionClient client = client();
        // The service scans after the call returns; its answer comes even when the client has
        // disconnected meanwhile.
        main.post(() ->
        {
            Uri uri = scan(context.getContentResolver(), path, mimeType);
            if (client != null)
            {
                client.onScanCompleted(path, uri);
            }
        });
    }

    /** Puts the file's row in the media store, or drops it for a file that can't be read. */
    static Uri scan(ContentResolver resolver, String path, String mimeType)
    {
        Uri table = mimeType == null ? MediaStore.Files.getContentUri("external")
                : mimeType.startsWith("video/") ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : mimeType.startsWith("image/") ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                : mimeType.startsWith("audio/") ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Files.getContentUri("external");
        Uri row = null;
        Cursor cursor = resolver.query(MediaStore.Files.getContentUri("external"), new String[] { MediaColumns._ID },
                MediaColumns.DATA + "=?", new String[] { path }, null);
        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                row = ContentUris.withAppendedId(table, cursor.getLong(0));
            }
            cursor.close();
        }
        File file = new File(path);
        if (!file.isFile() || !file.canRead())
        {
            if (row != null)
            {
                resolver.delete(row, null, null);
            }
            return null;
        }
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        File folder = file.getAbsoluteFile().getParentFile();
        ContentValues values = new ContentValues();
        values.put(MediaColumns.DATA, path);
        values.put(MediaColumns.DISPLAY_NAME, name);
        values.put(MediaColumns.TITLE, dot > 0 ? name.substring(0, dot) : name);
        values.put(MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaColumns.SIZE, file.length());
        values.put(MediaColumns.DATE_MODIFIED, file.lastModified() / 1000L);
        if (folder != null)
        {
            values.put(MediaColumns.BUCKET_ID, folder.getPath().toLowerCase().hashCode());
            values.put(MediaColumns.BUCKET_DISPLAY_NAME, folder.getName());
        }
        if (row == null)
        {
            // Robolectric's provider takes no DATA from an app and names a new row itself; the
            // scanner, as the system, then writes the file's own facts into it.
            row = resolver.insert(table, new ContentValues());
        }
        if (row != null)
        {
            resolver.update(row, values, null, null);
        }
        return row;
    }
}
