// Stands in for com.remote.dlna.control.httpserver.RequestSender, the remote-control transport
// library the TV feature was built against (not available). Only the one member the app calls:
// it POSTs the request XML to the device's HTTP server at host:port and tells whether the device
// took it (answered 200); a device that gives no answer did not take it.
package com.remote.dlna.control.httpserver;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class RequestSender
{
    private static final int TIMEOUT_MS = 5000;

    private RequestSender()
    {
    }

    public static boolean send(String host, String port, String xml) throws IOException
    {
        if (host == null || port == null)
        {
            return false;
        }
        byte[] body = xml.getBytes("UTF-8");
        HttpURLConnection connection = (HttpURLConnection) new URL("http", host,
                Integer.parseInt(port), "/").openConnection();
        try
        {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();
            return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
        }
        catch (IOException e)
        {
            // no answer (refused, timed out, or closed without a reply): not taken, as the callers
            // read a false result
            return false;
        }
        finally
        {
            connection.disconnect();
        }
    }
}
