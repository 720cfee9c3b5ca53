// Stand-in for the native player behind TPlayerServer (the device's FFmpeg/tplayer renderer).
// Nothing is decoded: prepare reads the source's facts (StandInSource), the position runs on the
// main looper's clock (SystemClock.uptimeMillis) while playing, and every event goes back through
// TPlayerServer.postEventFromNative, as the native side sends them. A download player (type 3)
// fetches its stream into the save name instead (StandInDownload).
package com.norbelia.stubs;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.norbelia.media.TPlayerServer;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(TPlayerServer.class)
public class ShadowTPlayerServer
{
	private static final int MEDIA_PREPARED = 1;
	private static final int MEDIA_PLAYBACK_COMPLETE = 2;
	private static final int MEDIA_SEEK_COMPLETE = 4;
	private static final int MEDIA_SET_VIDEO_SIZE = 5;
	private static final int MEDIA_ERROR = 100;
	/** Index in tp_error_ffmpeg_player: the source could not be opened */
	private static final int ERROR_OPEN = 1;
	private static final double NOMINAL_FPS = 25.0;
	private static final int DOWNLOAD_PLAYER = 3;

	private final Handler clock = new Handler(Looper.getMainLooper());
	private final Runnable completion = new Runnable()
	{
		public void run()
		{
			positionMs = facts.durationMs();
			playing = false;
			post(MEDIA_PLAYBACK_COMPLETE, 0, 0);
		}
	};

	private Object weakThis;
	private int type;
	private String source;
	private String saveName;
	private StandInDownload download;
	private long startMs;
	private StandInSource facts = new StandInSource();
	private boolean prepared = false;
	private boolean playing = false;
	private long positionMs = 0L;
	private long playingSince = 0L;
	private int audioStream = 0;

	@Implementation
	protected void native_setup(int sdkVersion, int type, boolean externalCache, Object player_this)
	{
		weakThis = player_this;
		this.type = type;
	}

	@Implementation
	protected void native_setSource(String s, int startPosition, boolean hw)
	{
		source = s;
		startMs = startPosition;
	}

	@Implementation
	protected void native_setSaveName(String saveName)
	{
		this.saveName = saveName;
	}

	@Implementation
	protected void native_prepare()
	{
		facts = StandInSource.open(source);
		if (!facts.readable)
		{
			post(MEDIA_ERROR, ERROR_OPEN, 0);
			return;
		}
		prepared = true;
		positionMs = Math.min(startMs, facts.durationMs());
		post(MEDIA_PREPARED, 0, 0);
		if (facts.width > 0 && facts.height > 0)
		{
			post(MEDIA_SET_VIDEO_SIZE, facts.width, facts.height);
		}
	}

	@Implementation
	protected void native_start()
	{
		if (type == DOWNLOAD_PLAYER)
		{
			if (download == null)
			{
				download = new StandInDownload(this, source, saveName);
			}
			download.start();
		}
		else if (prepared && !playing)
		{
			playing = true;
			playingSince = SystemClock.uptimeMillis();
			scheduleCompletion();
		}
	}

	@Implementation
	protected void native_pause()
	{
		if (download != null)
		{
			download.halt();
		}
		else if (playing)
		{
			positionMs = native_getPosition();
			playing = false;
			clock.removeCallbacks(completion);
		}
	}

	@Implementation
	protected void native_stop()
	{
		native_pause();
		prepared = false;
	}

	@Implementation
	protected void native_finalize()
	{
		clock.removeCallbacks(completion);
		prepared = false;
		playing = false;
	}

	@Implementation
	protected boolean native_isPlaying()
	{
		return playing;
	}

	@Implementation
	protected void native_seekTo(long position)
	{
		if (!prepared || facts.isLive())
		{
			return;
		}
		positionMs = Math.max(0L, Math.min(position, facts.durationMs()));
		playingSince = SystemClock.uptimeMillis();
		if (playing)
		{
			scheduleCompletion();
		}
		post(MEDIA_SEEK_COMPLETE, (int) positionMs, 0);
	}

	@Implementation
	protected long native_getDuration()
	{
		if (download != null)
		{
			return download.durationMs();
		}
		return prepared ? facts.durationMs() : 0L;
	}

	@Implementation
	protected long native_getPosition()
	{
		if (download != null)
		{
			return download.positionMs();
		}
		long position = positionMs;
		if (playing)
		{
			position += SystemClock.uptimeMillis() - playingSince;
		}
		return facts.isLive() ? position : Math.min(position, facts.durationMs());
	}

	@Implementation
	protected int native_getVideoWidth()
	{
		return prepared ? facts.width : 0;
	}

	@Implementation
	protected int native_getVideoHeight()
	{
		return prepared ? facts.height : 0;
	}

	@Implementation
	protected int native_getliveflag()
	{
		return facts.isLive() ? 1 : 0;
	}

	@Implementation
	protected int native_getbufferPercent()
	{
		return prepared ? 100 : 0;
	}

	@Implementation
	protected double native_getstreamFPS()
	{
		return facts.width > 0 ? NOMINAL_FPS : 0.0;
	}

	@Implementation
	protected double native_getdecoderCap()
	{
		return playing && facts.width > 0 ? NOMINAL_FPS : 0.0;
	}

	@Implementation
	protected String native_getVideoCodec()
	{
		return facts.width > 0 ? "h264" : null;
	}

	@Implementation
	protected int native_getAudioStreamNum()
	{
		return prepared ? facts.audioStreams : 0;
	}

	@Implementation
	protected int native_changeAudioStream(int which)
	{
		if (which < 0 || which >= facts.audioStreams)
		{
			return -1;
		}
		audioStream = which;
		return 0;
	}

	@Implementation
	protected int native_getAudioChannels(int which)
	{
		return which < facts.audioStreams ? 2 : -1;
	}

	@Implementation
	protected int native_getAudioSampleRateInHertz(int which)
	{
		return which < facts.audioStreams ? 44100 : -1;
	}

	@Implementation
	protected String native_getAudioCodec(int which)
	{
		return which < facts.audioStreams ? "aac" : null;
	}

	/** No PCM is produced, so the engine-2 audio thread ends at once. */
	@Implementation
	protected boolean native_getAudioStreamInfo(int which, int[] channels, int[] sampleRate, byte[] audioType)
	{
		return false;
	}

	@Implementation
	protected int native_setSubtitle(String subtitlePath)
	{
		return subtitlePath != null && new File(subtitlePath).isFile() ? 0 : -1;
	}

	private void scheduleCompletion()
	{
		clock.removeCallbacks(completion);
		if (!facts.isLive())
		{
			long left = Math.max(0L, facts.durationMs() - positionMs);
			clock.postAtTime(completion, playingSince + left);
		}
	}

	void post(int what, int arg1, int arg2)
	{
		ReflectionHelpers.callStaticMethod(TPlayerServer.class, "postEventFromNative",
				ClassParameter.from(Object.class, weakThis), ClassParameter.from(int.class, what),
				ClassParameter.from(int.class, arg1), ClassParameter.from(int.class, arg2));
	}
}
