/*
 * Holds details of one media file and moves them to and from a versioned binary record. writeTo
 * emits a version int of 1, the three strings, the numeric fields and 16 reserved longs, and
 * readFrom reads them back in exactly that order, so any change to one method must be mirrored in
 * the other. spannedText and thumbnail are never written, so they come back as null after a round
 * trip. toString turns the fields into localized lines through PlayerLauncher.appContext.
 */
package com.norbelia.android.player.index;

import android.graphics.Bitmap;
import android.text.Spanned;

import com.norbelia.android.player.app.PlayerLauncher;
import com.norbelia.android.player.app.R;
import com.norbelia.android.player.media.FileInfo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

public final class SnapshotInfo {
	public String path;
	public String codec;
	public int width;
	public int height;
	public int bitrate;
	public String audioName;
	public long durationUs;
	public long fileSize;
	public Spanned spannedText;
	public Bitmap thumbnail;
	public int index;
	public int position;
	public int flags;
	public long startPosition;
	public long endPosition;
	public long resumePosition;

	/**
	 * Only the three strings are taken from the caller; every number starts at zero and
	 * spannedText and thumbnail start at null.
	 */
	public SnapshotInfo(String path, String codec, String audioName) {
		this.path = path;
		this.codec = codec;
		this.audioName = audioName;
		width = 0;
		height = 0;
		bitrate = 0;
		durationUs = 0;
		fileSize = 0;
		index = 0;
		position = 0;
		spannedText = null;
		thumbnail = null;
		flags = 0;
		resumePosition = 0;
		startPosition = 0;
		endPosition = 0;
	}

	/**
	 * The version is checked before any field is assigned, so a mismatch leaves this object
	 * untouched. The final 16 reads consume the 128 reserved bytes so the stream ends up just past
	 * this record.
	 */
	final void readFrom(DataInputStream inputStream) throws VersionMismatchException, IOException {
		int version = inputStream.readInt();
		if (version != 1)
			throw new VersionMismatchException(this);
		path = inputStream.readUTF();
		codec = inputStream.readUTF();
		audioName = inputStream.readUTF();
		width = inputStream.readInt();
		height = inputStream.readInt();
		bitrate = inputStream.readInt();
		durationUs = inputStream.readLong();
		fileSize = inputStream.readLong();
		index = inputStream.readInt();
		position = inputStream.readInt();
		flags = inputStream.readInt();
		startPosition = inputStream.readLong();
		endPosition = inputStream.readLong();
		resumePosition = inputStream.readLong();

		// reserved slots
		for (int i = 0; i < 16; i++)
			inputStream.readLong();
	}

	/**
	 * The fixed part after the strings is 64 bytes of fields plus 128 reserved bytes; writeUTF
	 * also adds a two-byte length prefix per string.
	 */
	final void writeTo(DataOutputStream outputStream) throws IOException {
		outputStream.writeInt(1);
		// writeUTF cannot take null, so a null string is written as "" and reads back as "", not
		// null.
		if (path != null)
			outputStream.writeUTF(path);
		else
			outputStream.writeUTF("");
		if (codec != null)
			outputStream.writeUTF(codec);
		else
			outputStream.writeUTF("");
		if (audioName != null)
			outputStream.writeUTF(audioName);
		else
			outputStream.writeUTF("");
		outputStream.writeInt(width);
		outputStream.writeInt(height);
		outputStream.writeInt(bitrate);
		outputStream.writeLong(durationUs);
		outputStream.writeLong(fileSize);
		outputStream.writeInt(index);
		outputStream.writeInt(position);
		outputStream.writeInt(flags);
		outputStream.writeLong(startPosition);
		outputStream.writeLong(endPosition);
		outputStream.writeLong(resumePosition);

		// reserved slots
		for (int i = 0; i < 16; i++)
			outputStream.writeLong(0);
	}

	/**
	 * True when any bit of the mask is set: flags 6 with flag 2 gives 2 > 0, true; with flag 8
	 * gives 0, false.
	 */
	public final boolean hasFlag(int flag) {
		return (flags & flag) > 0;
	}

	/**
	 * Sets bits with OR, so adding a flag twice changes nothing; no method here clears a flag.
	 */
	public final void addFlag(int flag) {
		flags |= flag;
	}

	@Override
	public final String toString() {
		// Each present item is prefixed with a newline, so a non-empty result starts with "\n";
		// with a null path and no distinct audio name the result is "".
		String displayName = "";
		String value = null;

		if (path != null) {
			File file = new File(path);
			String filename = file.getName();
			String filepath = file.getParent();

			if (filename != null)
				displayName += "\n"
						+ PlayerLauncher.appContext.getString(R.string.tp_snapshot_filename, filename.trim());

			// File.getParent returns null for a bare name with no separator, which skips the path
			// line.
			if (filepath != null)
				displayName += "\n"
						+ PlayerLauncher.appContext.getString(R.string.tp_snapshot_filepath,
								FileInfo.stripSdRoot(filepath.trim()));

			if (fileSize > 0)
				displayName += "\n"
						+ PlayerLauncher.appContext.getString(R.string.tp_snapshot_filesize,
								FileInfo.formatSize(fileSize).trim());

			// Age is taken from the file on disk (durationUs is a play length, not a time); a
			// missing file reports 0.
			value = FileInfo.formatAge(System.currentTimeMillis() - file.lastModified());
			displayName += "\n" + PlayerLauncher.appContext.getString(R.string.tp_snapshot_filetime, value.trim());

			if (codec != null)
				displayName += "\n"
						+ PlayerLauncher.appContext.getString(R.string.tp_snapshot_codec, codec.trim());

			// A null from formatResolution drops the picture size line.
			value = FileInfo.formatResolution(width, height);
			if (value != null)
				displayName += "\n"
						+ PlayerLauncher.appContext.getString(R.string.tp_snapshot_picturesize, value.trim());

			if (bitrate > 0)
				displayName += "\n"
						+ PlayerLauncher.appContext.getString(R.string.tp_snapshot_bitrate,
								FileInfo.formatBitrate(bitrate).trim());
		}

		// This check sits outside the path block, so the audio line can appear without file
		// details. It is skipped when audioName equals codec: with codec "aac" and audioName
		// "aac", only the codec line shows.
		if (audioName != null && !audioName.equals(codec))
			displayName += "\n"
					+ PlayerLauncher.appContext.getString(R.string.tp_snapshot_audio, audioName.trim());

		return displayName;
	}
}
