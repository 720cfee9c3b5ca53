package com.valrerex;

import android.app.Activity;
import android.os.Bundle;

import com.norbelia.android.player.index.CacheIndex;
import com.norbelia.android.player.media.VideoStore;

/**
 * Shows the slideshow full screen, with random pictures of the folders in the media cache index.
 */
public final class SlideshowActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Started on its own, the app has not loaded its index yet: load it as its start does.
		if (!VideoStore.isInitialized()) {
			CacheIndex.deserialize();
			VideoStore.init(this, false);
		}
		SlideshowView view = new SlideshowView(this);
		view.setSource(new RandomCacheBitmapSource());
		setContentView(view);
	}
}
