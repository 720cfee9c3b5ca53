package com.valrerex;

import android.content.Context;
import android.graphics.Bitmap;

public interface BitmapSource {

	/**
	 * Retrieves a new {@link Bitmap} to display
	 * 
	 * @param context
	 *            An Android context
	 * @return a {@link Bitmap} to display, or null
	 */
	public Bitmap loadBitmap(Context context);
}
