/*
 * Checked exception that carries no message, cause or extra state.
 */
package com.norbelia.android.player.index;

public final class HistoryDataException extends Exception
{
    public HistoryDataException() {         
    }
}
