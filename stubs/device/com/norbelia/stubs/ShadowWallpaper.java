// Stand-in for the device's wallpaper service as WallpaperManager reaches it. Robolectric's own
// WallpaperManager shadow needs a platform class that this android-all jar lacks, so this one
// takes its place: the wallpaper set last is kept, as the device would show it.
package com.norbelia.stubs;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(WallpaperManager.class)
public class ShadowWallpaper
{
	private static WallpaperManager instance;

	/** The bitmap set last, or null. */
	public static Bitmap wallpaper;

	@Implementation
	protected static WallpaperManager getInstance(Context context)
	{
		if (instance == null)
		{
			instance = Shadow.newInstanceOf(WallpaperManager.class);
		}
		return instance;
	}

	@Implementation
	protected void setBitmap(Bitmap bitmap)
	{
		wallpaper = bitmap;
	}
}
