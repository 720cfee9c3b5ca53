// Stand-in for the native metadata retriever behind FFMpegRetriever (the device's FFmpeg
// library). It reports the same facts as the stand-in player (StandInSource): duration at the
// nominal bit rate, video size and audio from the header. Nothing is decoded, so no frame is
// captured.
package com.norbelia.stubs;

import android.graphics.Bitmap;

import com.norbelia.media.FFMpegRetriever;


import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(FFMpegRetriever.class)
public class ShadowFFMpegRetriever
{
	private StandInSource facts = new StandInSource();

	@Implementation
	protected void setDataSource(String source)
	{
		facts = StandInSource.open(source);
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

	/** No frame is decoded: the capture always fails. */
	@Implementation
	protected int getFrameAtTime(Bitmap bitmap, long timeUs, int option)
	{
		return -1;
	}
}
