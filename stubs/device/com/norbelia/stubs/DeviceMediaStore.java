// Device stand-in: the device's media store (authority "media"). Robolectric's FakeMediaProvider
// keeps the media files table but has no video thumbnails table, where a device answers
// MediaStore.Video.Thumbnails queries with the thumbnails it has made (none yet here: an empty
// cursor of the asked columns). Robolectric's provider keeps every file in one table, where a device's
// images, audio and video tables each hold their own kind: a query of one of those keeps the rows of
// its MIME type. Everything else goes to Robolectric's provider. At install (the card is mounted) the
// pictures on the card are in its images table, as the system's scanner puts them there; the videos
// are left to the app's own scan, as before.
package com.norbelia.stubs;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore.MediaColumns;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.List;

public class DeviceMediaStore extends ContentProvider
{
    private final ContentProvider media;

    private DeviceMediaStore(ContentProvider media)
    {
        this.media = media;
    }

    /** Puts the device's media store before Robolectric's (after the application exists). */
    public static void install()
    {
        ContentProvider media = ShadowContentResolver.getProvider(Uri.parse("content://media"));
        if (!(media instanceof DeviceMediaStore))
        {
            ProviderInfo info = new ProviderInfo();
            info.authority = "media";
            DeviceMediaStore store = new DeviceMediaStore(media);
            store.attachInfo(RuntimeEnvironment.getApplication(), info);
            ShadowContentResolver.registerProviderInternal("media", store);
            scanPictures(store.getContext().getContentResolver(), Environment.getExternalStorageDirectory());
        }
    }

    private static void scanPictures(ContentResolver resolver, File dir)
    {
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++)
        {
            String type = URLConnection.guessContentTypeFromName(files[i].getName());
            if (files[i].isDirectory() && !files[i].isHidden())
            {
                scanPictures(resolver, files[i]);
            }
            else if (type != null && type.startsWith("image/"))
            {
                ShadowMediaScanner.scan(resolver, files[i].getPath(), type);
            }
        }
    }

    @Override
    public boolean onCreate()
    {
        return true;
    }

    private static Cursor thumbnails(Uri uri, String[] projection)
    {
        return uri.getPath() != null && uri.getPath().contains("/thumbnails")
                ? new MatrixCursor(projection != null ? projection : new String[] { "_id", "_data", "video_id" })
                : null;
    }

    /** The query's arguments, narrowed to the MIME type of the images, audio or video table it names. */
    private static Bundle ofKind(Uri uri, Bundle queryArgs)
    {
        List<String> path = uri.getPathSegments();
        String table = path.size() > 2 && "media".equals(path.get(2)) ? path.get(1) : "";
        String kind = "images".equals(table) ? "image" : "video".equals(table) || "audio".equals(table) ? table : null;
        if (kind == null)
        {
            return queryArgs;
        }
        Bundle narrowed = queryArgs == null ? new Bundle() : new Bundle(queryArgs);
        String selection = narrowed.getString(ContentResolver.QUERY_ARG_SQL_SELECTION);
        String[] values = narrowed.getStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS);
        String[] all = values == null ? new String[1] : Arrays.copyOf(values, values.length + 1);
        all[all.length - 1] = kind + "/%";
        narrowed.putString(ContentResolver.QUERY_ARG_SQL_SELECTION,
                (selection == null ? "" : "(" + selection + ") AND ") + MediaColumns.MIME_TYPE + " LIKE ?");
        narrowed.putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, all);
        return narrowed;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder)
    {
        return query(uri, projection, selection, args, sortOrder, null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder,
            CancellationSignal signal)
    {
        return query(uri, projection, ContentResolver.createSqlQueryBundle(selection, args, sortOrder), signal);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, Bundle queryArgs, CancellationSignal signal)
    {
        Cursor none = thumbnails(uri, projection);
        return none != null ? none : media.query(uri, projection, ofKind(uri, queryArgs), signal);
    }

    @Override
    public String getType(Uri uri)
    {
        return media.getType(uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        return media.insert(uri, values);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args)
    {
        return media.delete(uri, selection, args);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args)
    {
        return media.update(uri, values, selection, args);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
    {
        return media.openFile(uri, mode);
    }
}
