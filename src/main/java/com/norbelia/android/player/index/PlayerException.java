/*
 * Checked exception carrying no message or cause.
 */
package com.norbelia.android.player.index;

@SuppressWarnings("serial")
public final class PlayerException extends Exception {
    public PlayerException() {
    }
}
