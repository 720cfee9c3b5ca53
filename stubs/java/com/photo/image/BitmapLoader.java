// Stand-in for the outside library class com.photo.image.BitmapLoader (not available here):
// decodes an image given by a content: URI, a file: URI or a path, sampled down to fit maxWidth x
// maxHeight. For a file, a non-zero expectedSize that differs from its length marks a stale cache
// entry, which gives null.
package com.photo.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;

public final class BitmapLoader
{
    public static Bitmap load(Context context, String id, int maxWidth, int maxHeight, long expectedSize,
            BitmapFactory.Options options) throws IOException, URISyntaxException
    {
        URI uri = new URI(id);
        Uri source;
        if ("content".equals(uri.getScheme()))
        {
            source = Uri.parse(id);
        }
        else
        {
            File file = "file".equals(uri.getScheme()) ? new File(uri) : new File(id);
            if (!file.isFile())
            {
                throw new FileNotFoundException(id);
            }
            if (expectedSize != 0 && expectedSize != file.length())
            {
                return null;
            }
            source = Uri.fromFile(file);
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        decode(context, source, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0)
        {
            throw new IOException("not an image: " + id);
        }
        BitmapFactory.Options decode = (options != null) ? options : new BitmapFactory.Options();
        decode.inJustDecodeBounds = false;
        decode.inSampleSize = 1;
        while (bounds.outWidth / (decode.inSampleSize * 2) >= maxWidth
                || bounds.outHeight / (decode.inSampleSize * 2) >= maxHeight)
        {
            decode.inSampleSize *= 2;
        }
        return decode(context, source, decode);
    }

    private static Bitmap decode(Context context, Uri source, BitmapFactory.Options options) throws IOException
    {
        InputStream in = context.getContentResolver().openInputStream(source);
        if (in == null)
        {
            throw new FileNotFoundException(source.toString());
        }
        try
        {
            return BitmapFactory.decodeStream(in, null, options);
        }
        finally
        {
            in.close();
        }
    }
}
