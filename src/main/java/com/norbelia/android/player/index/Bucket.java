package com.norbelia.android.player.index;

/**
 * A folder of videos: its path, its media-store bucket id and its display name.
 */
public final class Bucket {
	public final String path;
	public final long bucketId;
	public final String bucketName;

	public Bucket(String path, long bucketId, String bucketName) {
		this.path = path;
		this.bucketId = bucketId;
		this.bucketName = bucketName;
	}
}
