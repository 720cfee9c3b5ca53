// Stand-in for the outside library class com.photo.image.BitmapTransform (not available here):
// applies a stored orientation state to a bitmap. The state's low two bits are the number of
// clockwise quarter turns; bit 2 (value 4) mirrors the image horizontally before the turn.
package com.photo.image;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public final class BitmapTransform
{
    public static final int FLIP_HORIZONTAL = 4;

    public static Bitmap apply(Bitmap bitmap, int state)
    {
        int quarterTurns = state & 3;
        boolean flip = (state & FLIP_HORIZONTAL) != 0;
        if (bitmap == null || (quarterTurns == 0 && !flip))
        {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        if (flip)
        {
            matrix.postScale(-1f, 1f);
        }
        matrix.postRotate(90f * quarterTurns);
        Bitmap result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        if (result != bitmap)
        {
            bitmap.recycle();
        }
        return result;
    }
}
