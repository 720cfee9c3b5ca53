// Stand-in for the home-network TV the player "flings" its video to. It announces itself by mDNS
// (JmDNS) as "_huawei._remotecontrol._tcp.local.", takes the phone's ConnectLive and PlayControl
// requests (XML, HTTP POST) on 127.0.0.1, keeps a play state and a position from them (advancing
// in real time while playing) and posts status, position and end to the address the phone
// gave in ConnectLive, in the XML the phone's receiver reads. Positions are milliseconds both ways,
// as the phone sends and reads them. Pushes go to loopback addresses only; mDNS needs a
// multicast-capable loopback, so run it in its own network namespace (see the README).
// In the device run: -Dservers=com.norbelia.stubs.RemoteTv [-Dtv.name=TV] [-Dtv.length=ms]
package com.norbelia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class RemoteTv
{
    public static final String SERVICE_TYPE = "_huawei._remotecontrol._tcp.local.";

    private final String name;
    private final InetAddress mdnsAddress;
    private final int requestedPort;
    private HttpServer server;
    private JmDNS mdns;
    private ScheduledExecutorService clock;

    private String callbackHost;
    private volatile String refused;
    private int callbackPort;
    private String url;
    private String sessionId;
    private String metadata;
    private String state = "idle";
    /** Position in ms at the moment stamped by since. */
    private long position;
    private long since;
    /** Media length in ms; 0 when unknown, then the TV never reaches the end by itself. */
    private long length = Long.getLong("tv.length", 0L);

    public RemoteTv()
    {
        this(System.getProperty("tv.name", "TV"), InetAddress.getLoopbackAddress(),
                Integer.getInteger("tv.port", 0));
    }

    /** With mdnsAddress null the TV makes no announcement: the phone must be told its address. */
    public RemoteTv(String name, InetAddress mdnsAddress, int port)
    {
        this.name = name;
        this.mdnsAddress = mdnsAddress;
        this.requestedPort = port;
    }

    public void start() throws IOException
    {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), requestedPort), 8);
        server.createContext("/", this::handle);
        server.start();
        clock = Executors.newSingleThreadScheduledExecutor();
        clock.scheduleAtFixedRate(this::tick, 1, 1, TimeUnit.SECONDS);
        if (mdnsAddress != null && !NetworkInterface.getByInetAddress(mdnsAddress).supportsMulticast())
        {
            System.out.println("[tv] no multicast on " + mdnsAddress + ": not announced (see README, network namespace)");
        }
        else if (mdnsAddress != null)
        {
            mdns = JmDNS.create(mdnsAddress, name.toLowerCase());
            mdns.registerService(ServiceInfo.create(SERVICE_TYPE, name, port(), "stand-in TV"));
        }
        System.out.println("[tv] " + name + " on 127.0.0.1:" + port() + (mdns != null ? ", mDNS on " + mdnsAddress : ""));
    }

    public void stop() throws IOException
    {
        if (mdns != null)
        {
            mdns.close();
        }
        clock.shutdownNow();
        server.stop(0);
    }

    public int port()
    {
        return server.getAddress().getPort();
    }

    public synchronized String state()
    {
        return state;
    }

    public synchronized long position()
    {
        return "playing".equals(state) ? position + System.currentTimeMillis() - since : position;
    }

    public synchronized String url()
    {
        return url;
    }

    /** Where the phone asked for reports (detectIP:detectPort of the last ConnectLive). */
    public synchronized String callback()
    {
        return callbackHost + ":" + callbackPort;
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        int code = 200;
        try (InputStream in = exchange.getRequestBody())
        {
            Element request = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(in.readAllBytes())).getDocumentElement();
            Map<String, String> param = new HashMap<>();
            String cmd = null;
            for (Node n = request.getFirstChild(); n != null; n = n.getNextSibling())
            {
                if ("cmd".equals(n.getNodeName()))
                {
                    cmd = n.getTextContent();
                }
                else if ("param".equals(n.getNodeName()))
                {
                    for (Node p = n.getFirstChild(); p != null; p = p.getNextSibling())
                    {
                        param.put(p.getNodeName(), p.getTextContent());
                    }
                }
            }
            System.out.println("[tv] " + cmd + " " + param);
            if ("ConnectLive".equals(cmd))
            {
                synchronized (this)
                {
                    callbackHost = param.get("detectIP");
                    callbackPort = Integer.parseInt(param.get("detectPort"));
                }
            }
            else if ("PlayControl".equals(cmd))
            {
                playControl(param);
            }
            else
            {
                code = 400;
            }
        }
        catch (Exception e)
        {
            System.out.println("[tv] bad request: " + e);
            code = 400;
        }
        exchange.sendResponseHeaders(code, -1);
        exchange.close();
    }

    private void playControl(Map<String, String> param)
    {
        long at = param.containsKey("currentTime") ? (long) Float.parseFloat(param.get("currentTime")) : 0;
        String report;
        synchronized (this)
        {
            if (param.containsKey("url"))
            {
                url = param.get("url");
                sessionId = param.get("sessionId");
                metadata = param.get("metadata");
                move("playing", at);
            }
            else if (url == null || !String.valueOf(sessionId).equals(param.get("sessionId")))
            {
                report = "<status>" + state + "</status><metadata>ERROR:no such session</metadata>";
                pushLater(report);
                return;
            }
            else if (param.containsKey("status"))
            {
                String status = param.get("status");
                move("pause".equals(status) ? "paused" : "stop".equals(status) ? "stopped" : "playing", position());
            }
            else
            {
                move(state, at);
            }
            report = status();
        }
        pushLater(report);
    }

    private void move(String newState, long at)
    {
        state = newState;
        position = at;
        since = System.currentTimeMillis();
    }

    private synchronized String status()
    {
        return "<status>" + state + "</status><currentTime>" + position() + "</currentTime><url><![CDATA["
                + url + "]]></url><metadata>" + (metadata == null || metadata.isEmpty() ? sessionId : metadata)
                + "</metadata>";
    }

    private void tick()
    {
        String report;
        synchronized (this)
        {
            if (!"playing".equals(state))
            {
                return;
            }
            if (length > 0 && position() >= length)
            {
                move("end", length);
            }
            report = status();
        }
        push(report);
    }

    private void pushLater(String report)
    {
        clock.execute(() -> push(report));
    }

    /** Posts one report to the phone's receiver; it answers nothing and closes, so none is read. */
    private void push(String param)
    {
        String host;
        int port;
        synchronized (this)
        {
            host = callbackHost;
            port = callbackPort;
        }
        if (host == null)
        {
            return;
        }
        try
        {
            InetAddress address = InetAddress.getByName(host);
            if (!address.isLoopbackAddress())
            {
                if (!host.equals(refused))
                {
                    System.out.println("[tv] not reporting to " + host + ": not a loopback address");
                    refused = host;
                }
                return;
            }
            byte[] body = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><request><cmd>PlayStatus</cmd><param>"
                    + param + "</param></request>").getBytes("UTF-8");
            try (Socket socket = new Socket())
            {
                socket.connect(new InetSocketAddress(address, port), 5000);
                socket.setSoTimeout(5000);
                OutputStream out = socket.getOutputStream();
                out.write(("POST /status HTTP/1.1\r\nHost: " + host + "\r\nContent-Type: text/xml\r\nContent-Length: "
                        + body.length + "\r\n\r\n").getBytes("UTF-8"));
                out.write(body);
                out.flush();
                socket.shutdownOutput();
                socket.getInputStream().read();
            }
        }
        catch (IOException e)
        {
            System.out.println("[tv] report to " + host + ":" + port + " failed: " + e);
        }
    }
}
