package com.norbelia.media;

import android.graphics.Bitmap;

import com.norbelia.android.player.media.TLog;

import java.lang.ref.WeakReference;

/**
 * FFMpegRetriever class provides a unified interface for querying and getting metadata
 * from an input media file or retrieving a frame image at a given time.
 */
public class FFMpegRetriever {

	private final static String TAG = "<FFMpegRetriever>"; //$NON-NLS-1$

	/**
	 * Message logged when loading the library has failed.
	 */
	private static final String err_lib_not_load = "library has not been loaded";

	/**
	 * Constructor. It will invoke {@link #native_setup(Object)} automatically.
	 */
	public FFMpegRetriever() {
		// The native side gets only a weak reference, which does not keep this object from being
		// collected and finalized.
		if (!CodecLoader.hasFfmpegOrRetrieverFailure()) {
			native_setup(new WeakReference<FFMpegRetriever>(this));
		} else {
			TLog.warn(TAG, err_lib_not_load);
		}
	}

	/**
	 * Key values do not follow the order of the names. Keys 0, 11, 12, 14 and 15 are declared at
	 * the end of the class. Always pass the constants, never positions.
	 */
	public static final int METADATA_KEY_ALBUM = 1;
	public static final int METADATA_KEY_ALBUMARTIST = 13;
	public static final int METADATA_KEY_ARTIST = 2;
	public static final int METADATA_KEY_AUTHOR = 3;
	public static final int METADATA_KEY_COMPOSER = 4;
	public static final int METADATA_KEY_DATE = 5;
	public static final int METADATA_KEY_GENRE = 6;
	public static final int METADATA_KEY_TITLE = 7;
	public static final int METADATA_KEY_YEAR = 8;
	public static final int METADATA_KEY_DURATION = 9;
	public static final int METADATA_KEY_NUM_TRACKS = 10;

	public static final int METADATA_MODE_FRAME_CAPTURE_AND_METADATA_RETRIEVAL = 3;
	public static final int MODE_CAPTURE_FRAME_ONLY = 2;
	public static final int MODE_GET_METADATA_ONLY = 1;

	/**
	 * Values for the option argument of getFrameAtTime(Bitmap, long, int).
	 */
	public static final int OPTION_CLOSEST_SYNC = 2;
	public static final int OPTION_NEXT_SYNC = 1;
	public static final int OPTION_PREVIOUS_SYNC = 0;

	/**
	 * Returns the metadata value stored under the given key.
	 *
	 * @param metadataKey key to retrieve
	 * @see #METADATA_KEY_ALBUM
	 * @see #METADATA_KEY_ALBUMARTIST
	 * @see #METADATA_KEY_ARTIST
	 * @see #METADATA_KEY_AUTHOR
	 * @see #METADATA_KEY_COMPOSER
	 * @see #METADATA_KEY_DATE
	 * @see #METADATA_KEY_DURATION
	 * @see #METADATA_KEY_GENRE
	 * @see #METADATA_KEY_TITLE
	 * @see #METADATA_KEY_YEAR
	 * @see #METADATA_KEY_CD_TRACK_NUMBER
	 */
	public final native String extractMetadata(int metadataKey);

	public final native long getDuration();

	public final native long getFileSize();

	public final native int getFrameAtTime(Bitmap bitmap, long timeUs, int option);

	/**
	 * Sets the data source (path) to use.
	 *
	 * @param path The path of the media
	 */
	public final native void setDataSource(String path);

	/**
	 * Call this method will release the native objects created by the class.
	 */
	@Override
	public void finalize() throws Throwable {
		// Native objects are freed only when the libraries are usable. super.finalize runs even if
		// native_finalize throws.
		try {
			if (!CodecLoader.hasFfmpegOrRetrieverFailure()) {
				native_finalize();
			} else {
				TLog.warn(TAG, err_lib_not_load);
			}
		} finally {
			super.finalize();
		}
	}

	public final native int getVideoWidth();

	public final native int getVideoHeight();

	public final native int getBitRate();

	public final native double getVideoStreamFPS();

	public final native String getAudioCodecName();

	public final native int getAudioChannels();

	public final native int getAudioSampleRateInHertz();

	/**
	 * Checks whether the given picture is bad.
	 *
	 * @param bitmap The picture to check.
	 * @return true for a null bitmap or when the native check reports a positive
	 *         value; false when the library has not been loaded.
	 */
	public boolean isBadPicture(Bitmap bitmap) {
		// A null bitmap counts as bad. A native result of 0 or less means good. When the libraries
		// failed, a non-null bitmap is reported as not bad.
		boolean bad = true;
		if (bitmap != null) {
			if (!CodecLoader.hasFfmpegOrRetrieverFailure()) {
				if (native_isBadPicture(bitmap) <= 0) {
					bad = false;
				}
			} else {
				TLog.warn(TAG, err_lib_not_load);
				bad = false;
			}
		}
		return bad;
	}

	public final native int native_isBadPicture(Bitmap picture);

	/**
	 * Get the format name. The method actually invokes {@link #getCodecName()}
	 * to implement the fuctionality. When the library has not been loaded,
	 * return an empty string.
	 *
	 * @return format name.
	 */
	public String getFormatName() {
		if (!CodecLoader.hasFfmpegOrRetrieverFailure()) {
			return getCodecName();
		}
		return "";
	}

	/**
	 * Captures the frame at time 0 into the given bitmap.
	 *
	 * @param bitmap the bitmap receiving the frame
	 * @return the native result, or -1 when the library has not been loaded.
	 */
	public int getFrameAtTime(Bitmap bitmap) {
		// Always captures at time 0 with OPTION_NEXT_SYNC.
		if (!CodecLoader.hasFfmpegOrRetrieverFailure()) {
			return getFrameAtTime(bitmap, 0L, OPTION_NEXT_SYNC);
		} else {
			TLog.warn(TAG, err_lib_not_load);
			return -1;
		}
	}

	/**
	 * Captures a frame into the given bitmap. A position outside the duration
	 * falls back to 0; a position at or past 95% of the duration is moved back
	 * to 95% of the duration.
	 *
	 * @param picture the bitmap receiving the frame
	 * @param timeUs position to jump
	 * @return the native result, or -1 when the library has not been loaded.
	 */
	public int getFrameAtTime(Bitmap picture, long timeUs) {
		// Example with duration 100,000,000 us: 96,000,000 becomes 95,000,000, 50,000,000 stays,
		// and -1 or 100,000,000 becomes 0. getDuration is called again for each check.
		if (CodecLoader.hasFfmpegOrRetrieverFailure()) {
			return -1;
		}
		if (timeUs < 0 || timeUs >= getDuration()) {
			timeUs = 0;
		} else if (!(timeUs < (getDuration() * 0.95))) {
			if (timeUs < getDuration()) {
				timeUs = (long) (getDuration() * 0.95);
			} else {
				timeUs = 0;
			}
		}
		if (!CodecLoader.hasFfmpegOrRetrieverFailure()) {
			return getFrameAtTime(picture, timeUs, OPTION_NEXT_SYNC);
		} else {
			return -1;
		}
	}

	// Used by the native code.
	@SuppressWarnings("unused")
	private int mNativeContext;

	/**
	 * Set up the native objects. This method will be called by constructor
	 */
	private final native void native_setup(Object mediaretriever_this);

	/**
	 * Release the native objects. This method will be called by finalize()
	 */
	private final native void native_finalize();

	/**
	 * Get the decoder codec name.
	 *
	 * @return name
	 */
	public final native String getCodecName();

	static {
		// Loads or reloads the libraries. Constructing FFMpeg registers the codecs before
		// native_init runs. On failure the class still loads, and the instance methods fall back
		// to warnings, empty strings or -1.
		if (!CodecLoader.isLoaded()) {
			TLog.info(TAG, "static/try MyLibs.load()");
			CodecLoader.ensureLoaded();
			TLog.info(TAG, "static/MyLibs.load() end");
		} else if (CodecLoader.hasFfmpegOrRetrieverFailure()) {
			TLog.info(TAG, "static/isFfmpegRetrieverError, try MyLibs.reload(true)");
			CodecLoader.reload(true);
			TLog.info(TAG, "static/isFfmpegRetrieverError, MyLibs.reload(true) end");
		}
		if (!CodecLoader.hasFfmpegOrRetrieverFailure()) {
			/*
			 * Constructing FFMpeg registers the avcodec and av handlers.
			 */
			new FFMpeg();
			native_init();
		} else {
			TLog.warn(TAG, err_lib_not_load);
		}
	}

	/**
	 * Called by static constructor.
	 */
	static final native void native_init();

	/**
	 * The CD track number key is 0, below every other key.
	 */
	public static final int METADATA_KEY_CD_TRACK_NUMBER = 0;

	public static final int METADATA_KEY_COMPILATION = 15;
	public static final int METADATA_KEY_DISC_NUMBER = 14;
	public static final int METADATA_KEY_MIMETYPE = 12;
	public static final int METADATA_KEY_WRITER = 11;
}
