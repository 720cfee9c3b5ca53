/*
 * Checked exception with a fixed message, raised when no SD card is found.
 */
package com.norbelia.android.player.index;

@SuppressWarnings("serial")
public final class NoSdCardException extends Exception {
    public NoSdCardException() {
        super("No SDCard was found.");
    }
}
