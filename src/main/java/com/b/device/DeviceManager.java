/*
 * Tracks which devices can be chosen for playback and which one is selected, with "Local" always
 * listed and used as the fallback on a disconnect or a failed connect. The device list is static
 * and shared by all instances. It is filled lazily by syncDevices on first read, or replaced
 * through the ControlListener callback onVihomeDeviceListUpdate. Remote connects run on the
 * caller's thread, but the reset to Local is queued to a worker thread handled by
 * DeviceCallbackHandler. Status and position callbacks are passed to the registered
 * PlayerListener, and list changes and errors go to the DeviceListener.
 */
package com.b.device;

import android.os.Handler;
import android.os.HandlerThread;

import com.b.a.a.api.ControlListener;
import com.b.a.a.api.DeviceFinder;
import com.b.a.a.impl.DeviceConnector;
import com.b.a.a.impl.DeviceMonitor;
import com.norbelia.android.player.media.TLog;

import java.util.ArrayList;

public final class DeviceManager implements ControlListener {
    private DeviceListener deviceListener;
    private PlayerListener playerListener;
    DeviceFinder mdns;
    private DeviceMonitor remote;
    /**
     * Static, so every instance shares one list; all reads and writes lock on the list itself, and
     * getDevices hands out clones.
     */
    private static ArrayList deviceList = new ArrayList();
    /**
     * Guarded by currentDeviceLock; "Local" means no remote device is selected.
     */
    private String currentDevice = "Local";
    private final Object currentDeviceLock = new Object();
    /**
     * One thread for the whole class: each new instance quits the thread created before it, so an
     * older instance's handler no longer delivers messages.
     */
    private static HandlerThread deviceThread = null;
    private Handler handler;
    private Handler.Callback callback = new DeviceCallbackHandler(this);

    public DeviceManager() {
        this((DeviceListener)null);
    }

    /**
     * listener may be null; then list changes and errors are not reported to anyone.
     */
    public DeviceManager(DeviceListener listener) {
        if(deviceThread != null) {
            deviceThread.quit();
            deviceThread = null;
        }

        deviceThread = new HandlerThread(this.getClass().getName());
        // A freshly built HandlerThread is not alive yet, so this starts it; getLooper below
        // blocks until the thread has prepared its looper.
        if(!deviceThread.isAlive()) {
            deviceThread.start();
        }

        this.handler = new Handler(deviceThread.getLooper(), this.callback);
        this.deviceListener = listener;
        TLog.info("<ViDeviceManager>", "(^@^)-------->ViDeviceManager():  create ViHomeMdnsImp");
        this.mdns = new DeviceConnector();
        TLog.info("<ViDeviceManager>", "(^@^)-------->ViDeviceManager():  create RemoteCommunication");
        this.remote = new DeviceMonitor(this);
    }

    /**
     * Rebuilds the shared list from the finder: a null result counts as no devices, and "Local" is
     * appended if missing, so finder ["A"] gives ["A", "Local"] and null gives ["Local"].
     */
    private synchronized void syncDevices() {
        TLog.info("<ViDeviceManager>", "(^@^)-------->syncDevices():  ViHomeMdns.getVihomeDevices()");
        Object devices = this.mdns.getDeviceNames();
        if(devices != null) {
            TLog.warn("<ViDeviceManager>", "(^@^)-------->syncDevices():  getVihomeDevices() return ok, found " + ((ArrayList)devices).size() + " devices!");

            for(int index = 0; index < ((ArrayList)devices).size(); ++index) {
                TLog.warn("<ViDeviceManager>", "(^@^)-------->devices: " + index + "-->" + (String)((ArrayList)devices).get(index));
            }
        } else {
            TLog.warn("<ViDeviceManager>", "(^@^)-------->syncDevices():  getVihomeDevices() return null !!");
        }

        if(devices == null) {
            devices = new ArrayList();
        }

        // The local device is always available
        if(!((ArrayList)devices).contains("Local")) {
            ((ArrayList)devices).add("Local");
        }

        synchronized(deviceList) {
            deviceList.clear();
            deviceList.addAll((ArrayList)((ArrayList)devices).clone());
        }
    }

    @Override
    public final void onProcessUpdate(float position) {
        TLog.info("<ViDeviceManager>", "(^@^)-------->onProcessUpdate(): position=" + position);
        if(this.playerListener != null) {
            // The float position is cast to long, which truncates toward zero, so 12.9 is reported
            // as 12.
            this.playerListener.reportPosition((long)position);
        }

    }

    public final void setPlayerListener(PlayerListener listener) {
        this.playerListener = listener;
    }

    @Override
    public final void onStatusUpdate(String status) {
        TLog.info("<ViDeviceManager>", "(^@^)-------->onStatusUpdate(): status=" + status);
        // status must be non-null; a "disconnect" drops the selection back to Local before the
        // status is forwarded.
        if(status.equals("disconnect")) {
            synchronized(this.currentDeviceLock) {
                this.currentDevice = "Local";
            }
        }

        if(this.playerListener != null) {
            this.playerListener.reportStatus(status);
        }

    }

    @Override
    public final void onVihomeDeviceListUpdate(ArrayList devices) {
        if(devices != null) {
            TLog.info("<ViDeviceManager>", "(^@^)-------->onVihomeDeviceListUpdate(): vihomeDevices=" + devices.toString());
        } else {
            TLog.warn("<ViDeviceManager>", "(^@^)-------->onVihomeDeviceListUpdate(): vihomeDevices=null");
        }

        synchronized(deviceList) {
            deviceList.clear();
            if(devices != null) {
                deviceList.addAll((ArrayList)devices.clone());
            }

            if(!deviceList.contains("Local")) {
                deviceList.add("Local");
            }
        }

        if(this.deviceListener != null) {
            this.deviceListener.onDevicesChanged();
        }

        // The connected device has vanished from the list
        boolean vanished;
        synchronized(deviceList) {
            vanished = !this.currentDevice.equals("Local") && !deviceList.contains(this.currentDevice);
        }
        // Example: with "TV" selected, a new list ["Box"] becomes ["Box", "Local"], so
        // onStatusUpdate("disconnect") resets to Local and the player listener sees "disconnect".
        if(vanished) {
            this.onStatusUpdate("disconnect");
        }

    }

    @Override
    public final void onErrorEventUTF8(byte[] errMsg) {
        // The bytes are decoded with the platform default charset only for the log; the listener
        // receives the original array.
        TLog.info("<ViDeviceManager>", "(^@^)-------->onErrorEventUTF8(): err_msg=" + (errMsg == null ? "null" : new String(errMsg)));
        if(this.deviceListener != null) {
            this.deviceListener.onError(errMsg);
        }

    }

    /**
     * Drops any queued reset and queues one fresh 101, so repeated calls collapse into one
     * connect("Local") on the worker thread; the selection changes at once and the method always
     * returns true.
     */
    public final boolean resetToLocal() {
        this.handler.removeMessages(101);
        this.handler.sendEmptyMessage(101);
        synchronized(this.currentDeviceLock) {
            this.currentDevice = "Local";
            return true;
        }
    }

    /**
     * Fills the list on first use, then returns a copy so callers cannot alter the shared list.
     */
    public final ArrayList getDevices() {
        synchronized(deviceList) {
            if(deviceList.size() == 0) {
                this.syncDevices();
            }

            return (ArrayList)deviceList.clone();
        }
    }

    /**
     * A null name means Local. The name must already be in the list, filled by getDevices or a
     * list callback, or false is returned. Remote connects run synchronously on the caller's
     * thread; on failure the selection falls back to Local and false is returned.
     */
    public final boolean connectDevice(String deviceName) {
        boolean result = true;
        if(deviceName == null) {
            deviceName = "Local";
        }

        synchronized(deviceList) {
            if(!deviceList.contains(deviceName)) {
                TLog.warn("<ViDeviceManager>", "(^@^)-------->sorry, device(" + deviceName + ") not found in device list!");
                return false;
            }
        }

        TLog.info("<ViDeviceManager>", "(^@^)-------->ViHomeMdns.connectToVihomeDevice(), devicename=" + deviceName);
        if(deviceName.equals("Local")) {
            this.resetToLocal();
            return result;
        } else {
            boolean connected = this.mdns.connect(deviceName);
            if(connected) {
                TLog.info("<ViDeviceManager>", "(^@^)-------->ViHomeMdns.connectToVihomeDevice(), connect to " + deviceName + " ok");
                synchronized(this.currentDeviceLock) {
                    this.currentDevice = deviceName;
                    return result;
                }
            } else {
                TLog.warn("<ViDeviceManager>", "(^@^)-------->ViHomeMdns.connectToVihomeDevice(), connect to " + deviceName + " failed");
                synchronized(this.currentDeviceLock) {
                    this.currentDevice = "Local";
                    return connected;
                }
            }
        }
    }

    public final String getCurrentDevice() {
        synchronized(this.currentDeviceLock) {
            return this.currentDevice;
        }
    }

    /**
     * Because every fill adds "Local", a size above one means at least one other device is listed.
     */
    public final boolean hasMultipleDevices() {
        synchronized(deviceList) {
            if(deviceList.size() == 0) {
                this.syncDevices();
            }

            return deviceList.size() > 1;
        }
    }
}
