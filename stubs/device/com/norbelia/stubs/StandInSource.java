// Stand-in for what the device's native FFmpeg player learns when it opens a source: whether it
// can be read (a missing or empty source can't), its duration, video size and audio tracks.
// Nothing is decoded: the duration is the source's length at a nominal bit rate (an HLS playlist's
// #EXTINF time), and the size and tracks come from an MP4/3GP/MOV header when the source has one
// (a nominal 640x360 with one track otherwise, no video for audio files).
package com.norbelia.stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

final class StandInSource
{
	/** Nominal bit rate of a source: 1 Mbit/s, in bytes per second */
	static final int BYTES_PER_SECOND = 125000;

	private static final String[] AUDIO_EXTENSIONS = {
		"mp3", "aac", "m4a", "wav", "ogg", "oga", "flac", "wma", "amr", "ape", "mid", "midi", "ra"
	};

	boolean readable = false;
	/** Length in bytes, -1 for a stream of unknown length (live) */
	long length = -1L;
	int width = 0;
	int height = 0;
	int audioStreams = 1;
	/** An HLS playlist's time: the sum of its #EXTINF lines in ms, -1 for other sources */
	long playlistMs = -1L;

	static StandInSource open(String source)
	{
		StandInSource facts = new StandInSource();
		if (source == null || source.length() == 0)
		{
			return facts;
		}
		String lower = source.toLowerCase(Locale.US);
		InputStream in = null;
		try
		{
			if (lower.startsWith("http://") || lower.startsWith("https://"))
			{
				HttpURLConnection conn = (HttpURLConnection) new URL(source).openConnection();
				conn.setConnectTimeout(5000);
				conn.setReadTimeout(5000);
				if (conn.getResponseCode() / 100 != 2)
				{
					conn.disconnect();
					return facts;
				}
				facts.length = conn.getContentLengthLong();
				in = conn.getInputStream();
			}
			else
			{
				String path = source;
				if (lower.startsWith("file://"))
				{
					path = URLDecoder.decode(source.substring(7), "UTF-8");
				}
				File file = new File(path);
				if (!file.isFile() || !file.canRead())
				{
					return facts;
				}
				facts.length = file.length();
				in = new FileInputStream(file);
			}
			// A source with no bytes has nothing to open, as a real demuxer finds.
			facts.readable = facts.length != 0;
			byte[] head = new byte[65536];
			int n = 0;
			int r;
			while (n < head.length && (r = in.read(head, n, head.length - n)) > 0)
			{
				n += r;
			}
			facts.readHeader(head, n, lower);
		}
		catch (IOException e)
		{
			facts.readable = false;
		}
		finally
		{
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (IOException e)
				{
				}
			}
		}
		return facts;
	}

	/** Duration in ms at the nominal bit rate; 0 for a live stream */
	long durationMs()
	{
		if (playlistMs >= 0)
		{
			return playlistMs;
		}
		return length > 0 ? length * 1000L / BYTES_PER_SECOND : 0L;
	}

	boolean isLive()
	{
		return readable && length < 0;
	}

	private void readHeader(byte[] head, int n, String lowerName)
	{
		String text = new String(head, 0, n, StandardCharsets.ISO_8859_1);
		if (text.startsWith("#EXTM3U") && text.contains("#EXTINF:"))
		{
			double seconds = 0;
			for (String line : text.split("\\r?\\n"))
			{
				if (line.startsWith("#EXTINF:"))
				{
					seconds += Double.parseDouble(line.substring(8).split(",")[0].trim());
				}
			}
			playlistMs = Math.round(seconds * 1000);
		}
		int tracks = 0;
		int sounds = 0;
		for (int i = 4; i + 4 <= n; i++)
		{
			if (head[i] == 't' && head[i + 1] == 'k' && head[i + 2] == 'h' && head[i + 3] == 'd')
			{
				// tkhd: version 0 box ends with width and height as 16.16 fixed point, 84 bytes
				// after the type; version 1 adds 12 bytes of 64-bit times.
				int end = i + 4 + (head[i + 4] == 1 ? 96 : 84);
				if (end <= n)
				{
					int w = readInt(head, end - 8) >>> 16;
					int h = readInt(head, end - 4) >>> 16;
					if (w > 0 && h > 0 && width == 0)
					{
						width = w;
						height = h;
					}
				}
				tracks++;
			}
			else if (head[i] == 'h' && head[i + 1] == 'd' && head[i + 2] == 'l' && head[i + 3] == 'r'
					&& i + 16 <= n && head[i + 12] == 's' && head[i + 13] == 'o' && head[i + 14] == 'u'
					&& head[i + 15] == 'n')
			{
				sounds++;
			}
		}
		boolean audioOnly = false;
		for (String ext : AUDIO_EXTENSIONS)
		{
			if (lowerName.endsWith("." + ext))
			{
				audioOnly = true;
			}
		}
		if (tracks > 0)
		{
			audioStreams = sounds;
		}
		else if (!audioOnly)
		{
			width = 640;
			height = 360;
		}
	}

	private static int readInt(byte[] b, int off)
	{
		return ((b[off] & 0xff) << 24) | ((b[off + 1] & 0xff) << 16) | ((b[off + 2] & 0xff) << 8)
				| (b[off + 3] & 0xff);
	}
}
