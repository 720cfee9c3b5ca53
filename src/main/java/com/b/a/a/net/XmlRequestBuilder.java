package com.b.a.a.net;

/**
 * <p>
 * Name: XmlRequestBuilder.java
 * </p>
 * <p>
 * Description: 构造发送给设备的XML请求
 * </p>
 */
public final class XmlRequestBuilder {
    static int sequence = 0;

    /**
     * Runs 1 to 65535, then wraps back to 1. Synchronized so concurrent requests get distinct
     * numbers.
     */
    private synchronized static int nextSequence() {
        if (sequence < 65535)
            return ++sequence;
        sequence = 1;
        return sequence;
    }

    /**
     * 构造请求的XML内容
     * 
     * @param paramXml
     *            请求的XML数据
     * @param cmd
     *            请求的命令
     * @return 请求的XML数据字符串
     */
    public static String buildRequest(StringBuffer paramXml, String cmd) {
        // The parameter XML is inserted unchanged, so it must already be well formed. The sequence
        // number follows it.
        String requestStr = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
        requestStr += "<request>";
        requestStr += "<cmd>" + cmd + "</cmd>";
        requestStr += paramXml.toString();
        requestStr += "<seq>" + nextSequence() + "</seq>";
        requestStr += "</request>";

        return requestStr;
    }
}
