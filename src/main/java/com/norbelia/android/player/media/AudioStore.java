/*
 * Builds a multi-line description of one audio file for display: first the file's name, parent
 * folder, size and age from the file system, then title, album, artist and duration from the first
 * matching row of the external MediaStore audio table. Each piece is added through a formatted
 * string resource, and every line is prefixed with a newline, so a non-empty result starts with
 * one. Null arguments or a path that is not a regular file give an empty string.
 */
package com.norbelia.android.player.media;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.norbelia.android.player.app.R;

import java.io.File;

public final class AudioStore {

	/**
	 * @param context context
	 * @param file audio file
	 * @return audio information
	 */
	public static String getAudioInfo(final Context context, final File file) {
		TLog.verbose("<AudioStore>", "getAudioInfo()...");
		String output = "";
		if (context == null || file == null || !file.isFile())
			return output;

		final String name = file.getName();
		final String path = file.getParent();
		final String size = FileInfo.formatSize(file.length());
		// Age is now minus the last-modified time; File.lastModified() returns 0 on error, which
		// gives an age counted from the epoch.
		final String time = FileInfo.formatAge(System.currentTimeMillis() - file.lastModified());

		if (name != null)
			output = output + "\n" + context.getString(R.string.tp_snapshot_filename, name.trim());
		if (path != null)
			output = output + "\n" + context.getString(R.string.tp_snapshot_filepath, FileInfo.stripSdRoot(path.trim()));
		if (size != null)
			output = output + "\n" + context.getString(R.string.tp_snapshot_filesize, size.trim());
		if (time != null)
			output = output + "\n" + context.getString(R.string.tp_snapshot_filetime, time.trim());

		// match both the plain path and its /mnt-prefixed form
		final String selection = MediaStore.Audio.Media.DATA + " IN ('" + file.getAbsolutePath().replace("'", "''") + "','/mnt" + file.getAbsolutePath().replace("'", "''") + "')";
		// Only the first row is read; the selection doubles single quotes so a path such as
		// /sdcard/it's.mp3 stays inside its SQL string literal.
		final Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, selection, null, MediaStore.Audio.Media.DEFAULT_SORT_ORDER);
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			final String title = orEmpty(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)));
			final String album = orEmpty(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM)));
			final String artist = orEmpty(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)));
			final int duration = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
			cursor.close();
			if (title != null)
				output = output + "\n" + context.getString(R.string.tp_snapshot_title, title.trim());
			if (album != null)
				output = output + "\n" + context.getString(R.string.tp_snapshot_album, album.trim());
			if (artist != null)
				output = output + "\n" + context.getString(R.string.tp_snapshot_artist, artist.trim());
			// A duration of zero leaves out the duration line.
			if (duration > 0)
				output = output + "\n" + context.getString(R.string.tp_snapshot_duration, FileInfo.formatTotalDuration(duration));
		} else if (cursor != null) {
			cursor.close();
		}

		return output;
	}

	/**
	 * Maps null or whitespace-only text to an empty string; other text is returned untrimmed.
	 */
	private static String orEmpty(final String text) {
		return (text == null || text.trim().length() == 0) ? "" : text;
	}

}
