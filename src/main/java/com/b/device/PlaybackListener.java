/*
 * Receives status and filtered position reports forwarded by RemotePlayer.
 */
package com.b.device;

public interface PlaybackListener {
    void reportStatus(String status);
    void reportPosition(long pos);
}
