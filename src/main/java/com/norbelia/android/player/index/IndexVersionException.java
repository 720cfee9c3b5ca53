/*
 * Signals a stream whose leading version int is not 1.
 */
package com.norbelia.android.player.index;

public final class IndexVersionException extends Exception {
	final IndexData owner;

	public IndexVersionException(IndexData data) {
		super("Different version detected.");
		owner = data;
	}
}
