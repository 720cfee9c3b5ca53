// Stand-in for the device's native download proxy (a TPlayerServer of type DOWNLOAD_PLAYER): it
// reads the stream's playlist (an m3u8's segment URIs, relative or absolute; a master playlist's
// first variant) or takes a plain file as its one segment, fetches the segments in order into
// "<save name>.tmp" and renames that to the save name when the last one is in (the side file
// FileUtil knows of the native saver). Its position and duration are playlist time in ms (a plain
// file's length at the nominal bit rate); progress, completion and errors go back as native events.
package com.norbelia.stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

final class StandInDownload implements Runnable
{
	private static final int MEDIA_PLAYBACK_COMPLETE = 2;
	private static final int MEDIA_BUFFERING_UPDATE = 3;
	private static final int MEDIA_DOWNLOAD_ERROR = 618;
	private static final int TIMEOUT_MS = 20000;

	private final ShadowTPlayerServer owner;
	private final String source;
	private final String saveName;
	private final List<URL> segments = new ArrayList<>();
	private final List<Long> segmentMs = new ArrayList<>();
	private boolean opened = false;
	private volatile long durationMs = 0L;
	private volatile long positionMs = 0L;
	/** The next segment to fetch, and the bytes and time of those already in the file */
	private int next = 0;
	private long keptBytes = 0L;
	private long keptMs = 0L;
	private volatile boolean running = false;
	private volatile boolean done = false;
	private Thread worker;

	StandInDownload(ShadowTPlayerServer owner, String source, String saveName)
	{
		this.owner = owner;
		this.source = source;
		this.saveName = saveName;
	}

	long durationMs()
	{
		return durationMs;
	}

	long positionMs()
	{
		return positionMs;
	}

	/** Reads the source on the first start, then fetches from where a halt left off. */
	synchronized void start()
	{
		if (done || (worker != null && worker.isAlive()))
		{
			return;
		}
		if (!opened)
		{
			try
			{
				read(new URL(source));
				opened = true;
			}
			catch (IOException | NumberFormatException e)
			{
				segments.clear();
				segmentMs.clear();
				durationMs = 0L;
				owner.post(MEDIA_DOWNLOAD_ERROR, 0, 0);
				return;
			}
		}
		running = true;
		worker = new Thread(this, "stand-in download " + saveName);
		worker.start();
	}

	/** Pause or stop: the fetch ends after its current chunk. */
	synchronized void halt()
	{
		running = false;
		if (worker != null)
		{
			try
			{
				worker.join(TIMEOUT_MS);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
		}
	}

	public void run()
	{
		File part = new File(saveName + ".tmp");
		try
		{
			try (RandomAccessFile out = new RandomAccessFile(part, "rw"))
			{
				// a segment cut short by a halt is fetched again whole
				out.setLength(keptBytes);
				out.seek(keptBytes);
				while (running && next < segments.size())
				{
					if (!fetch(segments.get(next), segmentMs.get(next), out))
					{
						return;
					}
					keptBytes = out.length();
					keptMs += segmentMs.get(next);
					next++;
					owner.post(MEDIA_BUFFERING_UPDATE, (int) (100L * next / segments.size()), 0);
				}
			}
			if (running && part.renameTo(new File(saveName)))
			{
				done = true;
				positionMs = durationMs;
				owner.post(MEDIA_PLAYBACK_COMPLETE, 0, 0);
			}
		}
		catch (IOException e)
		{
			running = false;
			owner.post(MEDIA_DOWNLOAD_ERROR, 0, 0);
		}
	}

	/** Appends one segment; false when halted part way. */
	private boolean fetch(URL url, long ms, RandomAccessFile out) throws IOException
	{
		HttpURLConnection conn = connect(url);
		long length = conn.getContentLengthLong();
		long got = 0L;
		try (InputStream in = conn.getInputStream())
		{
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0)
			{
				out.write(buf, 0, n);
				got += n;
				positionMs = keptMs + (length > 0 ? Math.min(ms, ms * got / length) : 0L);
				if (!running)
				{
					return false;
				}
			}
		}
		return true;
	}

	/** A playlist gives its segments (the first variant's, for a master one); anything else is one. */
	private void read(URL url) throws IOException
	{
		HttpURLConnection conn = connect(url);
		long length = conn.getContentLengthLong();
		String text;
		try (InputStream in = conn.getInputStream())
		{
			byte[] head = new byte[7];
			int n = 0;
			int r;
			while (n < head.length && (r = in.read(head, n, head.length - n)) > 0)
			{
				n += r;
			}
			if (!"#EXTM3U".equals(new String(head, 0, n, StandardCharsets.US_ASCII)))
			{
				long ms = length > 0 ? length * 1000L / StandInSource.BYTES_PER_SECOND : 0L;
				segments.add(url);
				segmentMs.add(ms);
				durationMs = ms;
				return;
			}
			ByteArrayOutputStream rest = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			while ((r = in.read(buf)) > 0)
			{
				rest.write(buf, 0, r);
			}
			text = rest.toString("UTF-8");
		}
		long ms = 0L;
		boolean variant = false;
		for (String line : text.split("\r?\n"))
		{
			line = line.trim();
			if (line.startsWith("#EXTINF:"))
			{
				String seconds = line.substring(8).split(",")[0].trim();
				ms = Math.round(Double.parseDouble(seconds) * 1000.0);
			}
			else if (line.startsWith("#EXT-X-STREAM-INF"))
			{
				variant = true;
			}
			else if (line.length() > 0 && !line.startsWith("#"))
			{
				if (variant)
				{
					read(new URL(url, line));
					return;
				}
				segments.add(new URL(url, line));
				segmentMs.add(ms);
				durationMs += ms;
				ms = 0L;
			}
		}
		if (segments.isEmpty())
		{
			throw new IOException("no segments in " + url);
		}
	}

	private static HttpURLConnection connect(URL url) throws IOException
	{
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(TIMEOUT_MS);
		conn.setReadTimeout(TIMEOUT_MS);
		int code = conn.getResponseCode();
		if (code / 100 != 2)
		{
			conn.disconnect();
			throw new IOException("HTTP " + code + " for " + url);
		}
		return conn;
	}
}
