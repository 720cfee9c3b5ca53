package com.b.a.a.model;

/**
 * <p>
 * Name: DeviceAddress.java
 * </p>
 * <p>
 * Description: 发现的设备地址
 * </p>
 */
public final class DeviceAddress {
    // 设备服务器的地址
    private String host;

    // 设备服务器的端口
    private int port;

    /**
     * Host is null and port 0 until set; neither is checked.
     */
    public final String getHost() {
        return host;
    }

    public final void setHost(String host) {
        this.host = host;
    }

    public final int getPort() {
        return port;
    }

    public final void setPort(int port) {
        this.port = port;
    }
}
