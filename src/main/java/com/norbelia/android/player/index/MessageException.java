/*
 * Checked exception that only passes its message string to Exception.
 */
package com.norbelia.android.player.index;

public final class MessageException extends Exception {
	public MessageException(String message) {
		super(message);
	}
}
