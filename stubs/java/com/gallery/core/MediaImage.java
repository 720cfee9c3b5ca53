// Stand-in for the outside library class com.gallery.core.MediaImage (not available here): one
// image of the gallery, given by its file path, decoded on demand.
package com.gallery.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class MediaImage
{
    public final String path;

    public MediaImage(String path)
    {
        this.path = path;
    }

    /**
     * The decoded image, or null when the file is not a readable image.
     */
    public Bitmap getBitmap()
    {
        return BitmapFactory.decodeFile(path);
    }
}
