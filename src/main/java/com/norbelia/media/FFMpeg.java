package com.norbelia.media;

import com.norbelia.android.player.media.TLog;

public class FFMpeg {

	private static final String TAG = "<FFMpeg>";

	static { // Entry point: Run the following code when this class loaded.
		// Loads the codec libraries on first use. If they are loaded but ffmpeg failed, a reload
		// is forced before any native call.
		if (!CodecLoader.isLoaded()) {
			TLog.info(TAG, "static/try MyLibs.load()");
			CodecLoader.ensureLoaded();
			TLog.info(TAG, "static/MyLibs.load() end");
		} else if (CodecLoader.isFfmpegFailed()) {
			TLog.info(TAG, "static/isLibFfmpegError, try MyLibs.reload(true)");
			CodecLoader.reload(true);
			TLog.info(TAG, "static/isLibFfmpegError, MyLibs.reload(true) end");
		}
	}

	/**
	 * Constructor of FFMpeg class
	 */
	public FFMpeg() {
		// Native registration runs only when ffmpeg did not fail. Otherwise the object is still
		// built and only a warning is logged.
		if (!CodecLoader.isFfmpegFailed()) {
			native_avcodec_register_all();
			native_av_register_all();
			TLog.debug(TAG, "avcodec & av has been registered");
		} else {
			TLog.warn(TAG, "library has not been loaded");
		}
	}

	private native void native_av_register_all();

	private native void native_avcodec_register_all();

	/**
	 * Save the FFMpeg library version.
	 *
	 * @param libName
	 *            The library name.
	 * @param version
	 *            The library version string.
	 */
	static native void native_setlibffmpeg_version(String libName, String version);
}
