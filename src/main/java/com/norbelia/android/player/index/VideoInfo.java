/*
 * Builds a description of a video file found on disk, filling identity, title, MIME type, path and
 * times from the File and the caller's directory id and name. Duration and thumbnail path are left
 * unset, and recognized starts false.
 */
package com.norbelia.android.player.index;


import java.io.File;

public final class VideoInfo {
	public long mediaId = -1;
	public long bucketId = -1;
	public String title = null;
	public String fileUrl = null;
	public String mimeType = null;
	public long dateAddedInSec = 0;
	public long dateTakenInMs = 0;
	public long dateModifiedInSec = 0;
	public int durationInSec;
	public String bucketName = null;
	public String thumbPath = null;
	public File file = null;
	public FileInfo attribute = null;
	public boolean recognized = false;

	public final static VideoInfo create(final File mediaFile,
			final long dirId, final String dirName) {
		// A null file gives a null result rather than an exception.
		VideoInfo mediaInfo = null;
		if (null == mediaFile) {
			mediaInfo = null;
		} else {
			mediaInfo = new VideoInfo();
			// The id is the hash of the absolute path, so it can be negative and two different
			// paths can share one.
			mediaInfo.mediaId = mediaFile.getAbsolutePath().hashCode();
			mediaInfo.title = mediaFile.getName();
			final int posOfDot = mediaInfo.title.lastIndexOf(".");
			// The extension is removed only when the dot is neither first nor last. For example,
			// "movie.mp4" becomes "movie", while ".hidden" and "clip." stay as they are.
			if (posOfDot > 0 && posOfDot < mediaInfo.title.length() - 1) {
				mediaInfo.title = mediaInfo.title.substring(0, posOfDot);
			}
			mediaInfo.mimeType = com.norbelia.android.player.media.FileInfo.getMimeType(mediaFile.getName());
			mediaInfo.fileUrl = mediaFile.getAbsolutePath();
			// All three dates come from the file's last-modified time, and the two second values
			// are that time divided by 1000, for example 1500 ms gives 1 s.
			mediaInfo.dateTakenInMs = mediaFile.lastModified();
			mediaInfo.dateAddedInSec = mediaInfo.dateTakenInMs / 1000;
			mediaInfo.dateModifiedInSec = mediaInfo.dateAddedInSec;
			mediaInfo.durationInSec = 0;
			mediaInfo.bucketId = dirId;
			mediaInfo.bucketName = dirName;
			mediaInfo.file = mediaFile;
			mediaInfo.attribute = new FileInfo(mediaFile);
			mediaInfo.recognized = false;
		}
		return mediaInfo;
	}

	@Override
	public final String toString() {
		return new StringBuilder("VideoInfo [").append("id=").append(mediaId)
				.append(", bucket_id=").append(bucketId).append(", title=")
				.append(title).append(", fileUrl=").append(fileUrl).append(
						", mimeType=").append(mimeType).append(
						", dateAddedInSec=").append(dateAddedInSec).append(
						", dateTakenInMs=").append(dateTakenInMs).append(
						", dateModifiedInSec=").append(dateModifiedInSec)
				.append(", durationInSec=").append(durationInSec)
				.append(", thumbPath=").append(thumbPath).append(
						", recognized=").append(recognized).append(
						", attribute=").append(attribute).append("]")
				.toString();
	}
}
