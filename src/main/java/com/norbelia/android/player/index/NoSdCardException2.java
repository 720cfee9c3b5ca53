/*
 * Checked exception whose one constructor always sets the same fixed message.
 */
package com.norbelia.android.player.index;

public final class NoSdCardException2 extends Exception {
	public NoSdCardException2() {
		super("No SDCard was found.");
	}
}
