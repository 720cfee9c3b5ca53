package com.b.a.a.api;

import java.util.ArrayList;

/**
 * Callbacks to the client: pushed player data, playback status, progress in seconds, and the new
 * device name list after a scan change.
 */
public interface ControlListener {

    /**
     * 播放器推送消息
     * 
     * @param data 消息数据
     * @return void
     */
    public void onErrorEventUTF8(byte[] data);

    /**
     * 播放状态回调
     * 
     * @param param
     * @return void
     */
    public void onStatusUpdate(String param);

    /**
     * 进度回调
     * 
     * @param param
     * @return void
     */
    public void onProcessUpdate(float param);

    /**
     * 在线设备列表变化回调
     * 
     * @param devices
     * @return void
     */
    public void onVihomeDeviceListUpdate(ArrayList devices);

}
