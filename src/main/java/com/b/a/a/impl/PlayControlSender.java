/*
 * Sends PlayControl requests to the receiver chosen by DeviceConnector.connect, reading its static
 * host and port. play derives a session id from the url and stores it statically; seek, setStatus
 * and DeviceConnector's stop request reuse it, so they refer to the latest play. Each method
 * builds the param XML, which XmlRequestBuilder wraps with the command and a sequence number from
 * 1 to 65535. Each returns the send result, or false on any exception.
 */
package com.b.a.a.impl;

import com.b.a.a.api.PlaybackControl;
import com.remote.dlna.control.httpserver.RequestSender;
import com.b.a.a.net.XmlRequestBuilder;

public final class PlayControlSender implements PlaybackControl {
    /**
     * Static, so every instance shares it; it keeps its initial value until the first play.
     */
    private static String sessionId = "";

    public static String getSessionId() {
        return sessionId;
    }

    /**
     * 设置播放进度
     * 
     * @param position
     *            目标播放进度位置(单位：秒)
     * @return 设置成功返回true 设置失败返回false
     */
    @Override
    public final boolean seek(float position) {
        boolean succeed = false;
        StringBuffer paramXml = new StringBuffer();
        String duration = "0";
        // The position is cut toward zero to whole seconds: 12.9 becomes 12.
        paramXml.append("<param>").append("<duration>").append(duration).append("</duration>")
                .append("<currentTime>").append((int) position).append("</currentTime>")
                .append("<sessionId>").append(sessionId).append("</sessionId>").append("</param>");
        try {
            succeed = RequestSender.send(DeviceConnector.host, DeviceConnector.port,
                    XmlRequestBuilder.buildRequest(paramXml, "PlayControl"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return succeed;
    }

    @Override
    public final boolean setStatus(String status) {
        boolean succeed = false;
        StringBuffer paramXml = new StringBuffer();
        String duration = "0";
        String currentTime = "0";
        // status is inserted as given, with duration and currentTime fixed at 0.
        paramXml.append("<param>").append("<status>").append(status).append("</status>")
                .append("<duration>").append(duration).append("</duration>").append("<currentTime>")
                .append(currentTime).append("</currentTime>").append("<sessionId>")
                .append(sessionId).append("</sessionId>").append("</param>");
        try {
            succeed = RequestSender.send(DeviceConnector.host, DeviceConnector.port,
                    XmlRequestBuilder.buildRequest(paramXml, "PlayControl"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return succeed;
    }

    @Override
    public final boolean play(String url, float timeOffset) {
        final int ID_LEN = 20;
        // session id: fixed prefix plus the url's last characters reversed, padded with '0'
        String tempId = "ttplayer-000";
        // url must not be null, because its length is read before the try.
        int urlLen = url.length();
        for (int i = 0; i < ID_LEN; i++) {
            if (i < urlLen)
                tempId += url.charAt(urlLen - i - 1);
            else
                tempId += "0";
        }
        sessionId = tempId;

        StringBuffer paramXml = new StringBuffer();
        String duration = "0";
        String metadata = null;
        // The url sits in a CDATA section; metadata is null, which StringBuffer appends as the
        // text null.
        paramXml.append("<param>").append("<url><![CDATA[").append(url)
                .append("]]></url>").append("<duration>").append(duration).append("</duration>")
                .append("<currentTime>").append((int) timeOffset).append("</currentTime>")
                .append("<metadata>").append(metadata).append("</metadata>")
                .append("<sessionId>").append(sessionId).append("</sessionId>")
                .append("</param>");

        boolean succeed = false;
        try {
            succeed = RequestSender.send(DeviceConnector.host, DeviceConnector.port,
                    XmlRequestBuilder.buildRequest(paramXml, "PlayControl"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return succeed;
    }
}
