/*
 * Thrown by HistoryList.readFrom for any version other than 1; it holds that list with its earlier
 * records intact.
 */
package com.norbelia.android.player.index;

public final class HistoryVersionException extends Exception
{   
    final HistoryList history;
    
    public HistoryVersionException(HistoryList history)
    {
        super("Different version detected.");
        this.history = history;
    }   
}
