/*
 * Handles messages on DeviceManager's worker thread: code 101 makes the owner's finder connect to
 * "Local"; any other code returns false, so the Handler treats it as unhandled.
 */
package com.b.device;

import android.os.Handler;
import android.os.Message;

final class DeviceCallbackHandler implements Handler.Callback {
    final DeviceManager owner;

    DeviceCallbackHandler(DeviceManager deviceManager) {
        this.owner = deviceManager;
    }

    @Override
    public final boolean handleMessage(Message msg) {
        boolean handled = true;
        switch(msg.what) {
        case 101:
            this.owner.mdns.connect("Local");
            break;
        default:
            handled = false;
        }

        return handled;
    }
}
