/*
 * Wraps a native media player in a Java API. Each wrapper method checks isLibLoaded, then either
 * calls its native counterpart or logs a warning and returns a fallback such as -1, 0, null or
 * false. The static block loads the codec library and runs native_init, and the constructor picks
 * a player type and hands native_setup a weak reference to this object. Events come in through
 * postEventFromNative, which turns them into Messages for the EventHandler, which then calls the
 * PlayerListener set by setPlayerListener.
 */
package com.norbelia.media;

import android.os.Build;
import android.os.Message;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.norbelia.android.player.media.TLog;
import com.norbelia.android.player.model.DownloadItem;
import com.norbelia.media.CodecLoader;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class TPlayerServer extends DownloadItem {
	private static final String TAG = "<TPlayerServer>";
	private static final String err_lib_not_load = "library has not been loaded";
	private static final String err_invalid_player_type = "invalid player type, using ANDROID_PLAYER by default";

	static {
		// If the library is not loaded yet, it is loaded; if it is loaded but isHttpFailed reports
		// a failure, it is retried with reload(true). native_init runs only when isHttpFailed is
		// false after either step.
		if(!CodecLoader.isLoaded()){
			TLog.info(TAG, "static/try MyLibs.load()");
			CodecLoader.ensureLoaded();
			TLog.info(TAG, "static/MyLibs.load() end");
		}else if(CodecLoader.isHttpFailed()){
			TLog.info(TAG, "static/isLibHttpError, so try MyLibs.reload(true)");
			CodecLoader.reload(true);
			TLog.info(TAG, "static/isLibHttpError MyLibs.reload(true) end");
		}
		
		if(!CodecLoader.isHttpFailed()) {
			native_init();
		} else {
			TLog.warn(TAG, "static/isLibHttpError(), " + err_lib_not_load);
		}
	}
	
	/**
	 * Stays 0 when the library check in the constructor fails, and isLibLoaded then takes its
	 * default branch.
	 */
	private int mPlayerType = 0;

	public static final int ANDROID_PLAYER = 1;
	public static final int FFMPEG_PLAYER = 2;
	public static final int DOWNLOAD_PLAYER = 3;

	/**
	 * Any type other than the three constants falls back to ANDROID_PLAYER with a warning, so 7
	 * becomes 1. Field initializers such as mEventHandler have already run by the time
	 * native_setup receives the weak reference, so events posted afterwards find a handler.
	 */
	public TPlayerServer(int playerType, boolean externalCache) {
		if (!CodecLoader.isHttpFailed()) {
			if (ANDROID_PLAYER == playerType || FFMPEG_PLAYER == playerType
					|| DOWNLOAD_PLAYER == playerType) {
				this.mPlayerType = playerType;
			} else {
				this.mPlayerType = ANDROID_PLAYER;
				TLog.warn(TAG, "TPlayerServer()/" + err_invalid_player_type);
			}

			native_setup(android.os.Build.VERSION.SDK_INT, this.mPlayerType, externalCache,new WeakReference<TPlayerServer>(this));
		} else {
			TLog.warn(TAG, "TPlayerServer()/"+ err_lib_not_load);
		}
	}

	private final native void native_setup(int sdkVersion, int playerType, boolean externalCache,
			Object player_this);

	private native void native_setSurface();

	private final native void native_finalize();

	/**
	 * Returns the source string unchanged whether or not the native call ran.
	 */
	public String setDataSource(String s, int volume, final boolean isVipLive) {
		if (isLibLoaded()) {
			native_setSource(s, volume, isVipLive);
		} else {
			TLog.warn(TAG, "setDataSource()/" + err_lib_not_load);
		}
		return s;
	}

	public native void native_setSource(String source, int volume, boolean isVipLive);

	public String setSaveName(String s, String streamUrl) {
		// Stored before the library check; EventHandler passes this URL to onDownloadError.
		mRawPath = streamUrl;
		if (isLibLoaded()) {
			native_setSaveName(s);
		} else {
			TLog.warn(TAG, "setSaveName()/" + err_lib_not_load);
		}
		return s;
	}

	/**
	 * Falls back to -1 without the library; the sample-rate, stream-switch, buffer-percent and
	 * audio-data wrappers use the same -1.
	 */
	public int getAudioChannels(int which) {
		if (isLibLoaded()) {
			return native_getAudioChannels(which);
		} else {
			TLog.warn(TAG, "getAudioChannels()/" + err_lib_not_load);
			return -1;
		}
	}

	public int getAudioSampleRateInHertz(int which) {
		if (isLibLoaded()) {
			return native_getAudioSampleRateInHertz(which);
		} else {
			TLog.warn(TAG, "getAudioSampleRateInHertz()/" + err_lib_not_load);
			return -1;
		}
	}

	// 获取音轨的个数
	public int getAudioStreamNum() {
		// Falls back to 0 streams, unlike the -1 of the other audio getters.
		if (isLibLoaded()) {
			return native_getAudioStreamNum();
		} else {
			TLog.warn(TAG, "getAudioStreamNum()/" + err_lib_not_load);
			return 0;
		}
	}

	// 选择音轨
	public int changeAudioStream(int which) {
		if (isLibLoaded()) {
			return native_changeAudioStream(which);
		} else {
			TLog.warn(TAG, "changeAudioStream()/" + err_lib_not_load);
			return -1;
		}
	}

	// 获取音轨的编码名
	public String getAudioCodecName(int which) {
		// Returns null without the library, as getVideoCodeType does.
		if (isLibLoaded()) {
			return native_getAudioCodec(which);
		} else {
			TLog.warn(TAG, "getAudioCodecName()/" + err_lib_not_load);
			return null;
		}
	}

	public boolean getAudioStreamInfo(int which, int[] channels, int[] sampleRate,
			byte[] audioType) {
		if (isLibLoaded()) {
			return native_getAudioStreamInfo(which, channels, sampleRate, audioType);
		} else {
			TLog.warn(TAG, "getAudioStreamInfo()/" + err_lib_not_load);
			return false;
		}
	}

	/**
	 * The Surface is stored in mSurface before native_setSurface, which takes no arguments. A null
	 * holder clears the field and still makes the native call.
	 */
	public void setDisplay(SurfaceHolder sh) {
		if (sh != null)
			mSurface = sh.getSurface();
		else
			mSurface = null;
		if (isLibLoaded()) {
			native_setSurface();
		} else {
			TLog.warn(TAG, "setDisplay()/" + err_lib_not_load);
		}
	}

	public int getVideoSourceWidth() {
		// Starts at 0, so a missing library reports a zero width; the height getter works the same
		// way.
		int width = 0;
		if (isLibLoaded()) {
			width = native_getVideoWidth();
			TLog.debug(TAG, "getVideoSourceWidth: " + width);
		} else {
			TLog.warn(TAG, "getVideoSourceWidth()/" + err_lib_not_load);
		}
		return width;
	}

	public int getVideoSourceHeight() {
		int height = 0;
		if (isLibLoaded()) {
			height = native_getVideoHeight();
			TLog.debug(TAG, "getVideoSourceHeight: " + height);
		} else {
			TLog.warn(TAG, "getVideoSourceHeight()/" + err_lib_not_load);
		}
		return height;
	}

	// 获取视频流的帧率
	public double getStreamFPS() {
		// Returns -1.0 when the rate is unavailable; getCurrentFPS reads native_getdecoderCap and
		// uses the same fallback.
		if (isLibLoaded()) {
			return native_getstreamFPS();
		} else {
			TLog.warn(TAG, "getStreamFPS()/" + err_lib_not_load);
			return -1.0;
		}
	}

	public double getCurrentFPS() {
		if (isLibLoaded()) {
			return native_getdecoderCap();
		} else {
			TLog.warn(TAG, "getCurrentFPS()/" + err_lib_not_load);
			return -1.0;
		}
	}

	// 获取视频编码名
	public String getVideoCodeType() {
		if (isLibLoaded()) {
			return native_getVideoCodec();
		} else {
			TLog.warn(TAG, "getVideoCodeType()/" + err_lib_not_load);
			return null;
		}
	}

	// 获取缓存百分比
	public int getBufferPercent() {
		if (isLibLoaded()) {
			return native_getbufferPercent();
		} else {
			TLog.warn(TAG, "getBufferPercent()/" + err_lib_not_load);
			return -1;
		}
	}

	// 获取视频时长
	public long getDuration() {
		// Duration and position both fall back to 0 without the library.
		if (isLibLoaded()) {
			return native_getDuration();
		} else {
			TLog.warn(TAG, "getDuration()/" + err_lib_not_load);
			return 0;
		}
	}

	// 获取视频当前播放位置
	public long getCurrentPosition() {
		if (isLibLoaded()) {
			return native_getPosition();
		} else {
			TLog.warn(TAG, "getCurrentPosition()/" + err_lib_not_load);
			return 0;
		}
	}

	public native final int native_getAudioChannels(int which);

	public native final int native_getAudioSampleRateInHertz(int which);

	public native final int native_getAudioStreamNum();

	public native final int native_changeAudioStream(int which);

	private native final String native_getAudioCodec(int which);

	public native boolean native_getAudioStreamInfo(int which, int[] channels,
			int[] sampleRate, byte[] audioType);

	private native final double native_getstreamFPS();

	private native final double native_getdecoderCap();

	private native final String native_getVideoCodec();

	private native final int native_getbufferPercent();

	public final native void native_setBitmapPixelSize(int type);

	public final native void native_setCPUParameter(int num, int freq);

	private native static final void native_init();

	public native int native_getVideoWidth();

	public native int native_getVideoHeight();

	public native long native_getDuration();

	public native long native_getPosition();

	public native void native_prepare();

	private native void native_start();

	private native void native_pause();

	private native void native_stop();

	public native boolean native_isPlaying();

	public native void native_seekTo(long position);

	public native void native_setIsNetfile(boolean netFile);

	public native void native_setIsUserClick(boolean click);

	public native void native_setEncrypt(int decryptType,int keyLength);

	private native int native_suspend_resume(boolean suspend);

	public native void native_setSaveName(String saveName);

	public native int native_getliveflag();

	private void onError(int framework_err, String msg) {
	}

	private void onSetVideoSize(int width, int height) {

	}

	/**
	 * Any nonzero native_getliveflag result maps to true, and ret starts as true, which is also
	 * what is returned when the check fails.
	 */
	public boolean isBtv() {
		boolean ret = true;
		if (isLibLoaded()) {
			ret = (native_getliveflag() == 0) ? false : true;
		} else {
			TLog.warn(TAG, "isBtv()/" + err_lib_not_load);
		}
		return ret;
	}

	public void setBitmapPixelSize(int type) {
		if (isLibLoaded()) {
			native_setBitmapPixelSize(type);
		} else {
			TLog.warn(TAG, "setBitmapPixelSize()/" + err_lib_not_load);
		}
	}

	public void setCPUParameter(int num, int freq) {
		if (isLibLoaded()) {
			native_setCPUParameter(num, freq);
		} else {
			TLog.warn(TAG, "setCPUParameter()/" + err_lib_not_load);
		}
	}

	public void setEncrypt(int decryptType,int keyLength) {
		if (isLibLoaded()) {
			native_setEncrypt(decryptType,keyLength);
		} else {
			TLog.warn(TAG, err_lib_not_load);
		}
	}

	public void setIsNetfile(boolean netFile) {
		if (isLibLoaded()) {
			native_setIsNetfile(netFile);
		} else {
			TLog.warn(TAG, "setIsNetfile()/" + err_lib_not_load);
		}
	}

	public void setIsUserClick(boolean click) {
		if (isLibLoaded()) {
			native_setIsUserClick(click);
		} else {
			TLog.warn(TAG, err_lib_not_load);
		}
	}

	public final native int native_setSubtitleFont(int fontWidth, int fontHeight,
			int fontPadding, String fontPath);

	public int setSubtitleFont(int fontWidth, int fontHeight, int fontPadding,
			String fontPath) {
		// Returns the native result directly, or -1 after the warning; setDisplaySubtitle follows
		// the same pattern.
		if (isLibLoaded()) {
			return native_setSubtitleFont(fontWidth, fontHeight, fontPadding,
					fontPath);
		}

		TLog.warn(TAG, "setSubtitleFont()/" + err_lib_not_load);
		return -1;
	}

	// 设置外挂字幕位置
	public final native int native_setSubtitle(String subtitlePath);

	public int setDisplaySubtitle(String subtitlePath) {
		if (isLibLoaded()) {
			return native_setSubtitle(subtitlePath);
		}
		TLog.warn(TAG, "setDisplaySubtitle()/" + err_lib_not_load);
		return -1;
	}

	public void start() {
		if (isLibLoaded()) {
			native_start();
		} else {
			TLog.warn(TAG, "start()/" + err_lib_not_load);
		}
	}

	public void prepare() {
		if (isLibLoaded()) {
			native_prepare();
		} else {
			TLog.warn(TAG, "prepare()/" + err_lib_not_load);
		}
	}

	public void pause() {
		if (isLibLoaded()) {
			native_pause();
		} else {
			TLog.warn(TAG, "pause()/" + err_lib_not_load);
		}
	}

	/**
	 * native_stop runs before native_finalize, and this is the only call site of native_finalize,
	 * so stopping always finalizes the native side too.
	 */
	public void stop() {
		if (isLibLoaded()) {
			native_stop();
			TLog.warn(TAG, "stop()/native_stop end.");
			native_finalize();
			TLog.warn(TAG, "stop()/native_finalize end.");
		} else {
			TLog.warn(TAG, "stop()/" + err_lib_not_load);
		}
	}

	public boolean isPlaying() {
		if (isLibLoaded()) {
			return native_isPlaying();
		} else {
			TLog.warn(TAG, "isPlaying()/" + err_lib_not_load);
		}

		return false;
	}

	public void seekTo(long msec) {
		if (isLibLoaded()) {
			native_seekTo(msec);
		} else {
			TLog.warn(TAG, "seekTo()/" + err_lib_not_load);
		}
	}

	public native int native_getAudioData(byte[] shortValues, int size);

	/**
	 * 检查底层库是否已经加载完毕。
	 * 
	 * @return 当底层库已经加载完毕时，返回true，否则返回false。
	 */
	boolean isLibLoaded() {
		// FFMPEG_PLAYER needs hasAnyFailure to be false, while every other type, including the 0
		// left after a failed construction, only needs isHttpFailed to be false. The result is
		// worked out on each call rather than cached.
		boolean bRet = false;
		switch (mPlayerType) {
		case FFMPEG_PLAYER:
			if (!CodecLoader.hasAnyFailure())
				bRet = true;
			break;
		default:
			if (!CodecLoader.isHttpFailed())
				bRet = true;
			break;
		}
		return bRet;
	}

	public int getAudioData(byte[] shortValues, int size) {
		if (isLibLoaded()) {
			return native_getAudioData(shortValues, size);
		} else {
			TLog.warn(TAG, "getAudioData()/" + err_lib_not_load);
			return -1;
		}
	}

	/**
	 * Read by EventHandler when a message is handled, not when it is posted, so a listener set
	 * after an event was posted still receives it.
	 */
	PlayerListener mProxyListener = null;

	public void setPlayerListener(PlayerListener listener) {
		mProxyListener = listener;
	}

	/**
	 * Written only by setSaveName and read by EventHandler for onDownloadError.
	 */
	String mRawPath;
	/**
	 * Passes this object for both EventHandler roles and runs before the constructor body, so
	 * every listener callback is dispatched on the constructing thread's Looper.
	 */
	private EventHandler mEventHandler = new EventHandler(this, this);

	// 底层上报的事件类型
	static final int MEDIA_ERROR = 100;
	/**
	 * These values serve both as the what codes passed to postEventFromNative and as the Message
	 * what values EventHandler switches on, except MEDIA_INFO, which is never forwarded as itself.
	 */
	static final int MEDIA_BUFFERING_UPDATE = 3;
	static final int MEDIA_INFO = 200;
	static final int MEDIA_SET_VIDEO_SIZE = 5;
	static final int MEDIA_SEEK_COMPLETE = 4;
	static final int MEDIA_PLAYBACK_COMPLETE = 2;
	static final int MEDIA_PREPARED = 1;
	static final int MEDIA_DOWNLOAD_ERROR = 618;

	// MEDIA_INFO 事件的附加信息
	static final int MEDIA_INFO_UNKNOWN = 1;
	/**
	 * Only buffering start and end are forwarded, and each becomes the Message what, so 701 and
	 * 702 must stay distinct from the event codes above; the other codes are only logged.
	 */
	static final int MEDIA_INFO_VIDEO_TRACK_LAGGING = 700;
	static final int MEDIA_INFO_BUFFERING_START = 701;
	static final int MEDIA_INFO_BUFFERING_END = 702;
	static final int MEDIA_INFO_BAD_INTERLEAVING = 800;
	static final int MEDIA_INFO_NOT_SEEKABLE = 801;
	static final int MEDIA_INFO_METADATA_UPDATE = 802;

	private int mNativeContext;
	private Surface mSurface;

	/**
	 * Expects server_ref to be the WeakReference<TPlayerServer> passed to native_setup, and
	 * returns early once that player has been collected. Each case sends a Message through the
	 * player's handler, so listener callbacks run later on the handler's thread, not on the
	 * caller's.
	 */
	@SuppressWarnings("unchecked")
	private static void postEventFromNative(Object server_ref, int what,
			int arg1, int arg2) {
		TLog.info(TAG, "postEventFromNative()..." + what + ", " + arg1 + ", "
				+ arg2);
		TPlayerServer p = (TPlayerServer) ((WeakReference < TPlayerServer > ) server_ref)
				.get();
		if (p == null) {
			return;
		}
		switch (what) {
		// arg2 is dropped here; for example, what 100 with arg1 -5 and arg2 9 reaches onError as
		// (player, 100, -5).
		case MEDIA_ERROR: {
			Message m = p.mEventHandler.obtainMessage(what);
			Map < String, Integer > map = new HashMap < String, Integer > ();
			map.put("what", what);
			map.put("extra", arg1);
			m.obj = map;
			p.mEventHandler.sendMessage(m);
		}
			break;
		// arg1 becomes the width and arg2 the height in the map that EventHandler reads.
		case MEDIA_SET_VIDEO_SIZE: {
			Message m = p.mEventHandler.obtainMessage(what);
			Map < String, Integer > map = new HashMap < String, Integer > ();
			map.put("width", arg1);
			map.put("height", arg2);
			m.obj = map;
			TLog.info(TAG, "MEDIA_SET_VIDEO_SIZE\uff1a width = " + arg1
					+ ", height = " + arg2);
			p.mEventHandler.sendMessage(m);
			TLog.debug(TAG,
					"MEDIA_SET_VIDEO_SIZE\uff1a call onSetVideoSize() completed.");
		}
			break;
		// Sent with no payload, because EventHandler supplies mRawPath instead.
		case MEDIA_DOWNLOAD_ERROR: {
			Message m = p.mEventHandler.obtainMessage(what);

			p.mEventHandler.sendMessage(m);
		}
			break;
		// Neither event carries data, so arg1 and arg2 are ignored.
		case MEDIA_PREPARED:
		case MEDIA_PLAYBACK_COMPLETE: {
			Message m = p.mEventHandler.obtainMessage(what);

			p.mEventHandler.sendMessage(m);
		}
			break;
		case MEDIA_BUFFERING_UPDATE:
		case MEDIA_SEEK_COMPLETE: {
			Message m = p.mEventHandler.obtainMessage(what);
			// Only arg1 is kept, boxed as an Integer; for a seek it is the position given to
			// onSeekComplete.
			m.obj = arg1;
			p.mEventHandler.sendMessage(m);
			break;
		}
		// arg1 picks the detail code; for example, (200, 701, 0) sends a Message with what 701,
		// which EventHandler turns into onBufferingStart.
		case MEDIA_INFO: {
			String res = null;
			switch (arg1) {
			case MEDIA_INFO_UNKNOWN:
				res = "Unspecified media player info.";
				break;
			case MEDIA_INFO_VIDEO_TRACK_LAGGING:
				res = "The video is too complex for the decoder: it can't decode frames fast enough.";
				break;
			case MEDIA_INFO_BUFFERING_START: {
				// 缓冲开始/结束以附加信息作为消息类型转发
				Message m = p.mEventHandler.obtainMessage(arg1);
				p.mEventHandler.sendMessage(m);
				res = "MediaPlayer is temporarily pausing playback internally in order to buffer more data.";
				break;
			}
			case MEDIA_INFO_BUFFERING_END: {
				Message m = p.mEventHandler.obtainMessage(arg1);
				p.mEventHandler.sendMessage(m);
				res = "MediaPlayer is resuming playback after filling buffers.";
				break;
			}
			case MEDIA_INFO_BAD_INTERLEAVING:
				res = "Bad interleaving means that a media has been improperly interleaved or not interleaved at all, e.g has all the video samples first then all the audio ones.";
				break;
			case MEDIA_INFO_NOT_SEEKABLE:
				res = "The media cannot be seeked (e.g live stream)";
				break;
			case MEDIA_INFO_METADATA_UPDATE:
				res = "A new set of metadata is available.";
				break;
			default:
				res = null;
				break;
			}
			// The text is used only for debug logging, and unknown codes leave it null, so nothing
			// is logged for them.
			if (res != null) {
				TLog.debug(TAG, "postEventFromNative()/Info: " + res);
			}
			break;
		}

		// Unlisted codes are dropped without sending a Message.
		default:
			break;
		}
	}

}
