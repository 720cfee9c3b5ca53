// Stand-in for the outside library class com.photo.image.BitmapLoader (not available here):
// decodes a cached image file, given by path or file: URI, sampled down to fit maxWidth x
// maxHeight. A non-zero expectedSize that differs from the file's length marks a stale cache
// entry, which gives null.
package com.photo.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

public final class BitmapLoader
{
    public static Bitmap load(Context context, String id, int maxWidth, int maxHeight, long expectedSize,
            BitmapFactory.Options options) throws IOException, URISyntaxException
    {
        URI uri = new URI(id);
        File file = "file".equals(uri.getScheme()) ? new File(uri) : new File(id);
        if (!file.isFile())
        {
            throw new FileNotFoundException(id);
        }
        if (expectedSize != 0 && expectedSize != file.length())
        {
            return null;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), bounds);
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
        return BitmapFactory.decodeFile(file.getPath(), decode);
    }
}
