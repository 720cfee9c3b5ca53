/*
 * Implemented by RemotePlayer; DeviceManager feeds it status and position updates.
 */
package com.b.device;

public interface PlayerListener {
    void reportStatus(String status);
    void reportPosition(long position);
}
