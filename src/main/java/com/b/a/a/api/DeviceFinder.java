package com.b.a.a.api;

import java.util.ArrayList;

/**
 * <p>
 * Name: DeviceFinder.java
 * </p>
 * <p>
 * Description: 设备发现与连接接口
 * </p>
 */
public interface DeviceFinder {
    /**
     * 扫描并返回当前发现的设备名称
     * 
     * @return 设备名称列表
     */
    public ArrayList getDeviceNames();

    /**
     * 连接指定名称的设备
     * 
     * @param deviceName 要连接的设备名称
     * @return 连接成功返回true 连接失败返回false
     */
    public boolean connect(String deviceName);
}
