/*
 * One history entry: a media path, its duration and position, and a timestamp in milliseconds
 * since the epoch.
 */
package com.norbelia.android.player.index;

import com.norbelia.android.player.media.FileInfo;

public final class HistoryRecord 
{
    public String path;
    public long duration;
    public long position;
    public long timestamp;  //ms since 1970
    
    public HistoryRecord(String path, long duration, long position, long timestamp) {
        this.path = path;
        this.duration = duration;
        this.position = position;
        this.timestamp = timestamp;
    }
    
    @Override
    public final String toString() {
        // The age is computed from the current time, so two calls can print different text for the
        // same record.
        return "HistoryRecord " + "[" + position + "/" + duration + ", " + FileInfo.formatAge(System.currentTimeMillis() - timestamp)
               + ", " + path + "]";
    }
}
