/*
 * Unchecked exception that carries only a message string.
 */
package com.norbelia.media;

public final class PlayerException extends RuntimeException {
	public PlayerException(String msg) {
		super(msg);
	}
}
