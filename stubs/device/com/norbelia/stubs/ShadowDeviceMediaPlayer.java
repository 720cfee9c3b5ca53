// Stand-in for what the device's system media player (android.media.MediaPlayer) learns when it
// opens a source: one it can read has the duration the stand-in player gives it (StandInSource:
// its length at a nominal bit rate), and one it can't read makes setDataSource throw IOException.
// Robolectric's player shadow is extended, so preparing, playing and completion in device time stay
// its own, and media info a test gives a source is kept. Nothing is decoded.
package com.norbelia.stubs;

import android.media.MediaPlayer;

import java.io.IOException;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@Implements(MediaPlayer.class)
public class ShadowDeviceMediaPlayer extends ShadowMediaPlayer
{
	@Override
	public void setDataSource(DataSource dataSource) throws IOException
	{
		if (getMediaInfo(dataSource) == null)
		{
			String source = ReflectionHelpers.getField(dataSource, "dataSource");
			StandInSource facts = StandInSource.open(source);
			if (!facts.readable)
			{
				throw new IOException("cannot open " + source);
			}
			addMediaInfo(dataSource, new MediaInfo((int) facts.durationMs(), 0));
		}
		super.setDataSource(dataSource);
	}
}
