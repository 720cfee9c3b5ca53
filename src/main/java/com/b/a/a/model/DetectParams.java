package com.b.a.a.model;

/**
 * <p>
 * Name: DetectParams.java
 * </p>
 * <p>
 * Description: 本机探测地址和端口
 * </p>
 */
public final class DetectParams {
    private String host;

    private int port;

    public final void setHost(String host) {
        this.host = host;
    }

    /**
     * Always 8080, the same port the local device entry and ConnectLive use.
     */
    public final void useDefaultPort() {
        this.port = 8080;
    }
}
