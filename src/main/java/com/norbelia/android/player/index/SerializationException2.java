/*
 * Checked exception with the fixed message "Serializing failed." and no cause.
 */
package com.norbelia.android.player.index;

public final class SerializationException2 extends Exception
{
    public SerializationException2()  {
        super("Serializing failed.");
    }
}
