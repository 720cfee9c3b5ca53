/*
 * Picks one entry from the CacheService index at random, loads it with BitmapLoader using 1024 by
 * 1024 as the size arguments, and applies that entry's stored state with BitmapTransform.
 */
package com.valrerex;

import android.content.Context;
import android.graphics.Bitmap;

import com.photo.image.BitmapLoader;
import com.photo.image.BitmapTransform;
import com.norbelia.android.player.app.cache.CacheIndex;
import com.norbelia.android.player.app.cache.CacheService;

import java.io.IOException;
import java.net.URISyntaxException;

/**
 * This {@link BitmapSource} loads a random Bitmap listed in the cache index of
 * {@link CacheService}
 */
public final class RandomCacheBitmapSource implements BitmapSource {

	@Override
	public final Bitmap loadBitmap(Context context) {
		CacheIndex index = CacheService.loadIndex(context);
		Bitmap bm = null;
		// With no bucket ids in the index, nothing is loaded and null is returned.
		if (index.bucketIds != null) {
			// Math.random() is in [0,1), so with three bucket ids the index is 0, 1 or 2, never
			// the array length.
			int bucketIndex = (int) (Math.random() * index.bucketIds.length);
			long expectedHash = index.sizes[bucketIndex];
			String id = CacheService.pathPrefix + index.bucketIds[bucketIndex];
			// Out-of-memory, I/O and URI errors are swallowed, so a failed load returns null
			// instead of throwing.
			try {
				bm = BitmapLoader.load(context, id, 1024, 1024, expectedHash, null);
				if (bm != null) {
					bm = BitmapTransform.apply(bm, index.states[bucketIndex]);
				}
			} catch (OutOfMemoryError | IOException | URISyntaxException e) {
			}
		}
		return bm;
	}
}
