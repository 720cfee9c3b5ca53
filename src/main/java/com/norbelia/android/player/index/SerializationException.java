package com.norbelia.android.player.index;

/**
 * Checked exception with a fixed message saying that serializing failed.
 */
@SuppressWarnings("serial")
public final class SerializationException extends Exception {
    public SerializationException() {
        super("Serializing failed.");
    }
}
