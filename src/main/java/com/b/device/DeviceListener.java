/*
 * Receives device-list change notices and raw error bytes from DeviceManager.
 */
package com.b.device;

public interface DeviceListener {
    void onDevicesChanged();
    void onError(byte[] errMsg);
}
