/*
 * Checked exception that only passes its message string to Exception.
 */
package com.norbelia.android.player.index;

public final class FileException extends Exception {
	public FileException(String message) {
		super(message);
	}
}
