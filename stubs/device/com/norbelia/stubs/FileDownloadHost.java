// Stand-in for the file download hosts the app fetches from (codec and client packages, played
// streams): a small HTTP server on 127.0.0.1 serving the files of one folder, with Content-Length
// and 206 answers to "Range: bytes=N-" / "bytes=N-M", as the direct download engine
// (service/network/ConnectionTask) needs for resuming, and each file's name in Content-disposition.
// /downloadClient (the browser's download link) redirects to the folder's clientsetup/ file whose
// name has "browser" in it. Host names reach it through stubs/hosts. On port 443 it answers HTTPS
// (the codec packages) with the stand-in servers' key, stubs/tls/standin.p12, which the device
// trusts (javax.net.ssl.trustStore, set in pom.xml).
package com.norbelia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class FileDownloadHost
{
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    private final HttpServer server;
    private final File root;
    /** Milliseconds slept after each 4 KiB chunk, so a transfer can be paused while it runs. */
    private volatile long chunkDelay = 0;
    /** The Range header of the last request (null when it had none). */
    private volatile String lastRange = null;
    /** A host without resume support answers every GET with the whole file (200). */
    private volatile boolean rangeSupport = true;

    private FileDownloadHost(File root, int port) throws IOException
    {
        this.root = root.getCanonicalFile();
        InetSocketAddress address = new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port);
        if (port == 443)
        {
            HttpsServer https = HttpsServer.create(address, 16);
            https.setHttpsConfigurator(new HttpsConfigurator(standInTls()));
            this.server = https;
        }
        else
        {
            this.server = HttpServer.create(address, 16);
        }
        this.server.createContext("/", this::handle);
        this.server.setExecutor(Executors.newCachedThreadPool());
    }

    /** TLS with the stand-in servers' key, kept in the file the device trusts. */
    private static SSLContext standInTls() throws IOException
    {
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore")))
        {
            char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, password);
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keys, password);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(factory.getKeyManagers(), null, null);
            return tls;
        }
        catch (GeneralSecurityException e)
        {
            throw new IOException(e);
        }
    }

    /** Starts serving root on 127.0.0.1:port (0 picks a free port; 443 answers HTTPS). */
    public static FileDownloadHost start(File root, int port) throws IOException
    {
        FileDownloadHost host = new FileDownloadHost(root, port);
        host.server.start();
        return host;
    }

    public int port()
    {
        return server.getAddress().getPort();
    }

    public void setChunkDelay(long millis)
    {
        chunkDelay = millis;
    }

    public String lastRange()
    {
        return lastRange;
    }

    public void setRangeSupport(boolean on)
    {
        rangeSupport = on;
    }

    public void stop()
    {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException
    {
        try
        {
            String range = ex.getRequestHeaders().getFirst("Range");
            lastRange = range;
            String[] browser = new File(root, "clientsetup").list((dir, name) -> name.contains("browser"));
            if (ex.getRequestURI().getPath().equals("/downloadClient") && browser != null && browser.length > 0)
            {
                java.util.Arrays.sort(browser);
                ex.getResponseHeaders().set("Location", "/clientsetup/" + browser[0]);
                ex.sendResponseHeaders(302, -1);
                return;
            }
            File file = new File(root, ex.getRequestURI().getPath()).getCanonicalFile();
            boolean get = "GET".equals(ex.getRequestMethod());
            if (!file.getPath().startsWith(root.getPath() + File.separator) || !file.isFile()
                    || !(get || "HEAD".equals(ex.getRequestMethod())))
            {
                ex.sendResponseHeaders(get ? 404 : 405, -1);
                return;
            }
            long total = file.length();
            long from = 0;
            long to = total - 1;
            int status = 200;
            Matcher m = (range == null || !rangeSupport) ? null : RANGE.matcher(range.trim());
            if (m != null && m.matches() && (m.group(1).length() > 0 || m.group(2).length() > 0))
            {
                if (m.group(1).length() == 0)
                {
                    from = Math.max(0, total - Long.parseLong(m.group(2)));
                }
                else
                {
                    from = Long.parseLong(m.group(1));
                    if (m.group(2).length() > 0)
                    {
                        to = Math.min(to, Long.parseLong(m.group(2)));
                    }
                }
                if (from >= total || from > to)
                {
                    ex.getResponseHeaders().set("Content-Range", "bytes */" + total);
                    ex.sendResponseHeaders(416, -1);
                    return;
                }
                status = 206;
                ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + total);
            }
            String type = URLConnection.guessContentTypeFromName(file.getName());
            ex.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
            ex.getResponseHeaders().set("Accept-Ranges", rangeSupport ? "bytes" : "none");
            ex.getResponseHeaders().set("Content-disposition", "attachment; filename=\"" + file.getName() + "\"");
            long length = to - from + 1;
            if (!get)
            {
                ex.getResponseHeaders().set("Content-Length", Long.toString(length));
                ex.sendResponseHeaders(status, -1);
                return;
            }
            ex.sendResponseHeaders(status, length == 0 ? -1 : length);
            try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = ex.getResponseBody())
            {
                in.seek(from);
                byte[] buf = new byte[4096];
                while (length > 0)
                {
                    int n = in.read(buf, 0, (int) Math.min(buf.length, length));
                    if (n < 0)
                    {
                        break;
                    }
                    out.write(buf, 0, n);
                    out.flush();
                    length -= n;
                    if (chunkDelay > 0)
                    {
                        Thread.sleep(chunkDelay);
                    }
                }
            }
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
        catch (IOException e)
        {
            // the client went away (a paused or cancelled download): nothing more to send
        }
        finally
        {
            ex.close();
        }
    }

    /** java com.norbelia.stubs.FileDownloadHost FOLDER [PORT]: serves FOLDER until killed (port 80 by default). */
    public static void main(String[] args) throws IOException
    {
        FileDownloadHost host = start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 80);
        System.out.println("file download host on 127.0.0.1:" + host.port() + " serving " + host.root);
    }
}
