// Stand-in for the native metadata retriever behind FFMpegRetriever (the device's FFmpeg
// library). It reports the same facts as the stand-in player (StandInSource): duration at the
// nominal bit rate, video size and audio from the header. Nothing is decoded: a captured frame is
// one solid colour (from the source's name, so videos tell apart), scaled into the app's bitmap.
package com.norbelia.stubs;

import android.graphics.Bitmap;

import com.norbelia.media.FFMpegRetriever;


import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(FFMpegRetriever.class)
public class ShadowFFMpegRetriever
{
	private StandInSource facts = new StandInSource();
	private String source = "";

	@Implementation
	protected void setDataSource(String source)
	{
		facts = StandInSource.open(source);
		this.source = String.valueOf(source);
	}

	@Implementation
	protected String extractMetadata(int metadataKey)
	{
		if (facts.readable && metadataKey == FFMpegRetriever.METADATA_KEY_DURATION)
		{
			return String.valueOf(facts.durationMs());
		}

		return null;
	}

	/** In microseconds, as the retriever reports it. */
	@Implementation
	protected long getDuration()
	{
		return facts.durationMs() * 1000L;
	}

	@Implementation
	protected long getFileSize()
	{
		return Math.max(facts.length, 0L);
	}

	@Implementation
	protected int getVideoWidth()
	{
		return facts.width;
	}

	@Implementation
	protected int getVideoHeight()
	{
		return facts.height;
	}

	/** In bytes per second. */
	@Implementation
	protected int getBitRate()
	{
		return facts.readable ? StandInSource.BYTES_PER_SECOND : 0;
	}

	@Implementation
	protected double getVideoStreamFPS()
	{
		return facts.width > 0 ? 25.0 : 0.0;
	}

	@Implementation
	protected String getCodecName()
	{
		return facts.width > 0 ? "h264" : null;
	}

	@Implementation
	protected String getAudioCodecName()
	{
		return facts.readable && facts.audioStreams > 0 ? "aac" : null;
	}

	@Implementation
	protected int getAudioChannels()
	{
		return facts.readable && facts.audioStreams > 0 ? 2 : 0;
	}

	@Implementation
	protected int getAudioSampleRateInHertz()
	{
		return facts.readable && facts.audioStreams > 0 ? 44100 : 0;
	}

	/** A plain frame for a source with video: 0, as the native capture reports success. */
	@Implementation
	protected int getFrameAtTime(Bitmap bitmap, long timeUs, int option)
	{
		if (facts.width <= 0 || bitmap == null)
		{
			return -1;
		}
		bitmap.eraseColor(0xFF000000 | (source.hashCode() & 0x7F7F7F) + 0x303030);
		return 0;
	}
}
