/*
 * Holds bucket ids, timestamps, sizes and states as four public arrays.
 */
package com.norbelia.android.player.app.cache;

public final class CacheIndex {
	public long bucketIds[];
	public long timestamps[];
	public long sizes[];
	public int states[];
}
