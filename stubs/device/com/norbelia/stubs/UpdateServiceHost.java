// Stand-in for the vendor's update and crash-log service (AppConfig.updateServiceUrl and
// errorLogUrl, http://www.service-host.example:555/agent/...; stubs/hosts points the name at
// 127.0.0.1). A small HTTP server that:
// - answers the update POST (a JSON object whose "vid" is the client's version name) by comparing
//   that version with the newest release it holds: {"um":0,"vid":newest} when the client is up to
//   date, {"um":1,"vid":newest,"dwn":url,"fs":size,"udl":{"n":news,"m":fixes}} when it is older;
// - serves that release's APK at the "dwn" URL (GET, with "Range: bytes=N-" for resumed downloads);
// - keeps every crash log POSTed to /agent/ERRLOGService, in arrival order;
// - prints a line for each request it answers (path and main fields).
package com.norbelia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public final class UpdateServiceHost
{
    /** The port of AppConfig's service URLs. */
    public static final int PORT = 555;
    public static final String HOST = "www.service-host.example";

    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-");
    private static final Pattern NUMBER = Pattern.compile("\\d+");

    private final HttpServer server;
    private final String newestVersion;
    private final String apkName;
    private final byte[] apk;
    private final String news;
    private final String fixes;
    private final List<String> crashLogs = new CopyOnWriteArrayList<>();
    private final List<String> versionsAsked = new CopyOnWriteArrayList<>();

    private UpdateServiceHost(int port, String newestVersion, String apkName, byte[] apk, String news,
            String fixes) throws IOException
    {
        this.newestVersion = newestVersion;
        this.apkName = apkName;
        this.apk = apk;
        this.news = news;
        this.fixes = fixes;
        // listens where the hosts file points the service's name (127.0.0.1 in stubs/hosts)
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(HOST), port), 16);
        this.server.createContext("/agent/TPlayerUpdateService", this::update);
        this.server.createContext("/agent/ERRLOGService", this::crashLog);
        this.server.createContext("/release/", this::release);
        this.server.setExecutor(Executors.newCachedThreadPool());
    }

    /**
     * Starts the service on HOST's address, port port (0 picks a free port). newestVersion is the version name
     * of the release it holds, apk that release's file.
     */
    public static UpdateServiceHost start(int port, String newestVersion, String apkName, byte[] apk,
            String news, String fixes) throws IOException
    {
        UpdateServiceHost host = new UpdateServiceHost(port, newestVersion, apkName, apk, news, fixes);
        host.server.start();
        return host;
    }

    public int port()
    {
        return server.getAddress().getPort();
    }

    /** The download URL given to clients that are behind. */
    public String releaseUrl()
    {
        return "http://" + HOST + ":" + port() + "/release/" + apkName;
    }

    /** The crash logs received so far, each the JSON text as posted. */
    public List<String> crashLogs()
    {
        return new ArrayList<>(crashLogs);
    }

    /** The client versions of the update requests received so far. */
    public List<String> versionsAsked()
    {
        return new ArrayList<>(versionsAsked);
    }

    public void stop()
    {
        server.stop(0);
    }

    /**
     * Compares two version names by their runs of digits, left to right ("adr_1.2.120315" against
     * "adr_1.10.120101": 1 = 1, then 2 < 10). A name that runs out of numbers first is older.
     */
    static int compareVersions(String a, String b)
    {
        Matcher ma = NUMBER.matcher(a);
        Matcher mb = NUMBER.matcher(b);
        while (true)
        {
            boolean hasA = ma.find();
            boolean hasB = mb.find();
            if (!hasA || !hasB)
            {
                return hasA == hasB ? 0 : (hasA ? 1 : -1);
            }
            int c = new java.math.BigInteger(ma.group()).compareTo(new java.math.BigInteger(mb.group()));
            if (c != 0)
            {
                return c;
            }
        }
    }

    private void update(HttpExchange ex) throws IOException
    {
        try
        {
            if (!"POST".equals(ex.getRequestMethod()))
            {
                ex.sendResponseHeaders(405, -1);
                return;
            }
            JSONObject request;
            try
            {
                request = new JSONObject(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
            }
            catch (JSONException e)
            {
                ex.sendResponseHeaders(400, -1);
                return;
            }
            String version = request.optString("vid", "");
            versionsAsked.add(version);
            System.out.println("[update service] " + ex.getRequestURI().getPath() + " vid=" + version
                    + ": newest " + newestVersion + (compareVersions(version, newestVersion) < 0 ? ", update offered" : ", up to date"));
            JSONObject reply = new JSONObject();
            if (compareVersions(version, newestVersion) < 0)
            {
                reply.put("um", 1);
                reply.put("vid", newestVersion);
                reply.put("dwn", releaseUrl());
                reply.put("fs", String.valueOf(apk.length));
                JSONObject notes = new JSONObject();
                notes.put("n", news);
                notes.put("m", fixes);
                reply.put("udl", notes);
            }
            else
            {
                reply.put("um", 0);
                reply.put("vid", newestVersion);
            }
            send(ex, 200, reply.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
        }
        catch (JSONException e)
        {
            ex.sendResponseHeaders(500, -1);
        }
        finally
        {
            ex.close();
        }
    }

    private void crashLog(HttpExchange ex) throws IOException
    {
        try
        {
            if (!"POST".equals(ex.getRequestMethod()))
            {
                ex.sendResponseHeaders(405, -1);
                return;
            }
            String log = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
            crashLogs.add(log);
            JSONObject fields = new JSONObject();
            try
            {
                fields = new JSONObject(log);
            }
            catch (JSONException e)
            {
                // printed with empty fields
            }
            System.out.println("[update service] " + ex.getRequestURI().getPath() + " crash log: appv="
                    + fields.optString("appv") + " mdl=" + fields.optString("mdl") + " error="
                    + fields.optString("error").split("\n")[0]);
            send(ex, 200, ("{\"rc\":0,\"count\":" + crashLogs.size() + "}").getBytes(StandardCharsets.UTF_8),
                    "application/json; charset=utf-8");
        }
        finally
        {
            ex.close();
        }
    }

    private void release(HttpExchange ex) throws IOException
    {
        try
        {
            if (!"GET".equals(ex.getRequestMethod()) || !ex.getRequestURI().getPath().equals("/release/" + apkName))
            {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            int from = 0;
            String range = ex.getRequestHeaders().getFirst("Range");
            Matcher m = range == null ? null : RANGE.matcher(range.trim());
            if (m != null && m.matches())
            {
                from = Integer.parseInt(m.group(1));
                if (from >= apk.length)
                {
                    ex.getResponseHeaders().set("Content-Range", "bytes */" + apk.length);
                    ex.sendResponseHeaders(416, -1);
                    return;
                }
                ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (apk.length - 1) + "/" + apk.length);
            }
            byte[] part = java.util.Arrays.copyOfRange(apk, from, apk.length);
            send(ex, m != null && m.matches() ? 206 : 200, part, "application/vnd.android.package-archive");
        }
        finally
        {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, byte[] body, String type) throws IOException
    {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody())
        {
            out.write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException
    {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        int n;
        while ((n = in.read(b)) > 0)
        {
            buf.write(b, 0, n);
        }
        return buf.toByteArray();
    }

    /**
     * java com.norbelia.stubs.UpdateServiceHost NEWEST_VERSION APK_FILE: serves until
     * killed on HOST's address, port 555.
     */
    public static void main(String[] args) throws IOException
    {
        File apkFile = new File(args[1]);
        byte[] apk = java.nio.file.Files.readAllBytes(apkFile.toPath());
        UpdateServiceHost host = start(PORT, args[0], apkFile.getName(), apk, "New features", "Fixed bugs");
        System.out.println("update service on " + HOST + ":" + host.port() + ", newest " + args[0]);
    }
}
