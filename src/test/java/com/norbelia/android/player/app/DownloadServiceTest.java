/*
 * Runs DownloadService through the text commands in its "DownloadService" extra, against a local
 * HTTP host that serves a random 256 KiB clip from a temporary folder. send creates the service
 * once and then reuses the same controller, giving each command a rising start id. waitFor idles
 * the main looper and polls a condition until it holds or 20 seconds pass. A receiver registered
 * in setUp collects poll answers and summaries, and answer searches them newest first. Task state
 * is read both from the manager's in-memory list through task and from saved database rows through
 * saved. Files made under the download folder are listed in made and deleted, with their .tmp
 * parts, in tearDown.
 */
package com.norbelia.android.player.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;

import com.norbelia.android.player.appmanager.DownloadManager;
import com.norbelia.android.player.cache.AppConfig;
import com.norbelia.android.player.cache.DownloadSettings;
import com.norbelia.android.player.media.DeviceCompat;
import com.norbelia.android.player.media.UrlUtil;
import com.norbelia.android.player.model.DownloadItem;
import com.norbelia.android.player.service.db.DataManager;
import com.norbelia.android.player.service.db.DatabaseHelper;
import com.norbelia.media.TPlayerServer;
import com.norbelia.stubs.FileDownloadHost;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/** The download service's text commands, run the way the app sends them. */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Every broadcast of the two filtered actions, in arrival order.
     */
    private final List<Intent> answers = new ArrayList<>();
    /**
     * Final paths under the download folder; tearDown deletes each one and its .tmp sibling.
     */
    private final List<File> made = new ArrayList<>();
    private Application app;
    private FileDownloadHost host;
    private byte[] clip;
    private ServiceController<DownloadService> service;
    /**
     * Incremented before each start, so every command gets a new id.
     */
    private int startId = 0;

    @Before
    public void setUp() throws Exception
    {
        app = RuntimeEnvironment.getApplication();
        PlayerLauncher.appContext = app;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // the storage folder the app keeps for the process, with room in it
        File storage = DeviceCompat.getBestStorageDir();
        storage.mkdirs();
        // Registers free blocks on that folder so downloads pass the room check.
        ShadowStatFs.registerStats(storage, 1 << 20, 1 << 19, 1 << 19);
        clip = new byte[256 * 1024];
        // A fixed seed gives the same bytes on every run, so finished files can be compared byte
        // for byte.
        new Random(7).nextBytes(clip);
        Files.write(new File(tmp.newFolder("files"), "clip.mp4").toPath(), clip);
        // Serves the temporary root, so the clip is reachable under /files/clip.mp4; the port
        // actually used is read back with port().
        host = FileDownloadHost.start(tmp.getRoot(), 0);
        IntentFilter filter = new IntentFilter("DownloadService.answer_poll");
        filter.addAction("DownloadService.report_summary");
        app.registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                answers.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown()
    {
        // Null when a test never sent a command.
        if (service != null)
        {
            service.destroy();
        }
        host.stop();
        for (File f : made)
        {
            f.delete();
            new File(f.getPath() + ".tmp").delete();
        }
    }

    private void send(String command)
    {
        Intent intent = new Intent(app, DownloadService.class).putExtra("DownloadService", command);
        // The first command creates the service; later ones reuse it, so all commands reach one
        // instance.
        service = (service == null) ? Robolectric.buildService(DownloadService.class, intent).create()
                : service.withIntent(intent);
        service.startCommand(0, ++startId);
    }

    private void waitFor(String what, BooleanSupplier done) throws InterruptedException
    {
        // A 20-second deadline; the assertion fails the test as soon as the deadline passes.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean())
        {
            // Idling on each round lets handler messages posted by download threads run.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        // One more idle after the condition holds, so follow-up posts such as toasts are
        // delivered.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String direct(String name)
    {
        // Recorded for tearDown before the download starts, so the file is removed even if the
        // test fails.
        File target = new File("/sdcard/TTDownload/multimedia/" + name);
        made.add(target);
        // The query makes each URL distinct, so each test gets its own task, while the host still
        // serves the same clip.
        return "http://127.0.0.1:" + host.port() + "/files/clip.mp4?n=" + name;
    }

    private static DownloadItem task(String url)
    {
        // Scans the live in-memory list by download URL and returns null if no task has it.
        for (Object o : DownloadManager.getDownloadList("download list"))
        {
            if (url.equals(((DownloadItem) o).downUrl))
            {
                return (DownloadItem) o;
            }
        }
        return null;
    }

    /** The statuses of the saved rows of url, read back as the download list loads them. */
    private static List<Integer> saved(String url)
    {
        // The columns the download list reads when it loads, so the rows are rebuilt the same way.
        String[] columns = {"id", "downUrl", "length", "name", "src", "status", "referer", "killStatus", "virusUrl"};
        List<Integer> statuses = new ArrayList<>();
        // Newest rows first, and every row with this URL is kept, so a duplicate row would show up
        // as a second status.
        for (Object o : DataManager.getInstance().query("TB_DownloadItem", columns, null, "id desc", DownloadItem.class))
        {
            if (url.equals(((DownloadItem) o).downUrl))
            {
                statuses.add(((DownloadItem) o).getStatus());
            }
        }
        return statuses;
    }

    private Intent answer(String action, String url)
    {
        // Walks backwards so the latest matching answer wins; a null url matches any answer of
        // that action.
        for (int i = answers.size() - 1; i >= 0; i--)
        {
            Intent a = answers.get(i);
            if (action.equals(a.getAction()) && (url == null || url.equals(a.getStringExtra("download_url"))))
            {
                return a;
            }
        }
        return null;
    }

    @Test
    public void directDownloadPausesResumesByRangeAndRenamesOnCompletion() throws Exception
    {
        // nanoTime in the name keeps files apart in the shared download folder.
        String name = "clip" + System.nanoTime() + ".mp4";
        String url = direct(name);
        File part = new File("/sdcard/TTDownload/multimedia/" + name + ".tmp");
        // Slows the host so the pause lands while the body is still arriving.
        host.setChunkDelay(15);
        send("download " + url + " " + name + " direct");
        // More than 16 KiB in the .tmp part shows the transfer is under way before the pause.
        waitFor("some bytes", () -> part.length() > 16 * 1024);
        send("notify pause " + url);
        waitFor("pause", () -> task(url) != null && task(url).getStatus() == 4);
        // The length at pause is where the resume must start, through its Range header.
        long kept = part.length();
        assertTrue(kept > 0 && kept < clip.length);
        // Exactly one saved row, carrying the status the pause set.
        waitFor("saved pause", () -> "[4]".equals(saved(url).toString()));

        host.setChunkDelay(0);
        send("notify resume " + url);
        File done = new File("/sdcard/TTDownload/multimedia/" + name);
        waitFor("completion", () -> done.isFile() && task(url).getStatus() == 2);
        // The resume asked for everything from the kept length onward; for example, 32,768 kept
        // bytes give bytes=32768-.
        assertEquals("bytes=" + kept + "-", host.lastRange());
        assertArrayEquals(clip, Files.readAllBytes(done.toPath()));
        // The .tmp part is gone once the final file is in place.
        assertFalse(part.exists());

        send("poll " + url + " direct");
        waitFor("poll answer", () -> answer("DownloadService.answer_poll", url) != null);
        Intent a = answer("DownloadService.answer_poll", url);
        assertEquals(2, a.getIntExtra("download_status", -1));
        // A finished direct task reports 100 percent.
        assertEquals(100, a.getIntExtra("download_progress", -1));
        assertEquals(done.getAbsolutePath(), new File(a.getStringExtra("file_path")).getAbsolutePath());

        // the one-second tick posts the task's notification, which opens OperationActivity
        int id = Integer.parseInt(task(url).id);
        // The task id is the hash of the cleaned URL, and it is also the notification id read
        // below.
        assertEquals(UrlUtil.cleanUrl(url, UrlUtil.getSiteTypeAlt(url)).hashCode(), id);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits for the content intent to carry status 2, since a notification from an earlier
        // tick may still carry an earlier status.
        waitFor("done notification", () -> shadowOf(nm).getNotification(id) != null
                && shadowOf(shadowOf(nm).getNotification(id).contentIntent).getSavedIntent()
                        .getIntExtra("download_status", -1) == 2);
        Notification n = shadowOf(nm).getNotification(id);
        assertEquals(R.layout.tp_notification_download, n.contentView.getLayoutId());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(OperationActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(url, open.getStringExtra("download_url"));
    }

    @Test
    public void aDownloadDoneBeforeItsRowIsSavedKeepsItsRealLength() throws Exception
    {
        String name = "fast" + System.nanoTime() + ".mp4";
        String url = direct(name);
        File part = new File("/sdcard/TTDownload/multimedia/" + name + ".tmp");
        File done = new File("/sdcard/TTDownload/multimedia/" + name);
        Object db = DatabaseHelper.getInstance();
        // The database is held until the whole body is in, so the task ends before addTask saves
        // its row.
        Thread holder = new Thread(() -> {
            // Holding the helper's monitor blocks code that synchronises on it until the body is
            // fully written, or until ten seconds pass.
            synchronized (db)
            {
                long end = System.currentTimeMillis() + 10000;
                try
                {
                    while (part.length() < clip.length && !done.isFile() && System.currentTimeMillis() < end)
                    {
                        Thread.sleep(20);
                    }
                    // An extra 300 ms after the body is in, so the task ends while the lock is
                    // still held.
                    Thread.sleep(300);
                }
                catch (InterruptedException e)
                {
                }
            }
        });
        holder.start();
        // Lets the holder take the lock before the download command is sent.
        Thread.sleep(100);
        send("download " + url + " " + name + " direct");
        waitFor("completion", () -> done.isFile() && task(url).getStatus() == 2);
        // The length read back is the clip's full 262,144 bytes, even though the row was saved
        // after the task ended.
        assertEquals(clip.length, task(url).getLength());
        send("notify clear " + url);
        waitFor("clear", () -> task(url) == null);
    }

    @Test
    public void lostNetworkFailsTheTaskAndAHostWithoutRangesRestartsIt() throws Exception
    {
        String name = "net" + System.nanoTime() + ".mp4";
        String url = direct(name);
        File part = new File("/sdcard/TTDownload/multimedia/" + name + ".tmp");
        host.setChunkDelay(15);
        send("download " + url + " " + name + " direct");
        waitFor("some bytes", () -> part.length() > 16 * 1024);
        // A static flag the download reads; it is restored in finally so later tests are not left
        // offline.
        AppConfig.networkAvailable = false;
        try
        {
            waitFor("failure", () -> task(url).getStatus() == 5);
        }
        finally
        {
            AppConfig.networkAvailable = true;
        }
        host.setChunkDelay(0);
        // Without range support the resume cannot continue from the part, so the file is fetched
        // whole and a toast reports it.
        host.setRangeSupport(false);
        send("notify resume " + url);
        File done = new File("/sdcard/TTDownload/multimedia/" + name);
        waitFor("completion", () -> done.isFile() && task(url).getStatus() == 2);
        assertTrue(ShadowToast.showedToast(app.getString(R.string.tp_err_unsupported_breakpoint)));
        assertArrayEquals(clip, Files.readAllBytes(done.toPath()));
    }

    @Test
    public void aFileAlreadyThereIsNotFetchedAgain() throws Exception
    {
        String name = "have" + System.nanoTime() + ".mp4";
        String url = direct(name);
        File have = new File("/sdcard/TTDownload/multimedia/" + name);
        have.getParentFile().mkdirs();
        // A one-byte file already at the target name, which the download takes as done without
        // fetching.
        Files.write(have.toPath(), new byte[] {7});
        send("download " + url + " " + name + " direct");
        waitFor("toast", () -> ShadowToast.getLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.tp_notify_download_success)));
        assertEquals(null, task(url));
        // Still one byte long, so the 256 KiB clip was not written over it.
        assertEquals(1, have.length());
    }

    @Test
    public void missingFileFailsTheTaskAndClearRemovesIt() throws Exception
    {
        String name = "gone" + System.nanoTime() + ".mp4";
        // The host has no such file, so the request fails.
        String url = "http://127.0.0.1:" + host.port() + "/files/" + name;
        made.add(new File("/sdcard/TTDownload/multimedia/" + name));
        send("download " + url + " " + name + " direct");
        waitFor("failure", () -> task(url) != null && task(url).getStatus() == 5);
        waitFor("saved failure", () -> "[5]".equals(saved(url).toString()));
        send("notify clear " + url);
        waitFor("clear", () -> task(url) == null);
        // Clearing also removes the saved row, not just the in-memory task.
        assertTrue(saved(url).isEmpty());
    }

    @Test
    public void anAttachmentHeaderWithoutAFileNameKeepsTheUrlsFileName() throws Exception
    {
        // Sent only to create the service, so its handler can be given to the item.
        send("list");
        String name = "bare" + System.nanoTime() + ".mp4";
        made.add(new File("/sdcard/TTDownload/multimedia/" + name));
        // a task whose name is to come from the server, as the download sets it up
        DownloadItem item = new DownloadItem();
        item.setHandler(service.get().handler);
        item.downUrl = "http://127.0.0.1:" + host.port() + "/files/" + name;
        item.id = "1";
        item.name = "video#TTMINI";
        // An attachment value with no filename falls back to the last path segment of the URL, and
        // the item's name is set to it.
        assertEquals(name, item.changeFileName("attachment"));
        assertEquals(name, item.name);
        // Runs any messages posted to the main looper before the test ends.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void namesLeavingTheDownloadFolderAreRefused() throws Exception
    {
        String url = direct("x" + System.nanoTime() + ".mp4");
        // The given name climbs out of the download folder; neither this command nor the poll
        // after it leaves a task.
        send("download " + url + " ../escape.mp4 direct");
        send("poll " + url + " direct");
        // Gives worker threads time to act before checking that no task was added.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, task(url));
    }

    @Test
    public void streamGoesToAProxyTaskThatFinishesWhenItsFileExists() throws Exception
    {
        // a stream the host can't give fails its task through the download error event
        String lost = "http://127.0.0.1:" + host.port() + "/lost" + System.nanoTime() + "/index.m3u8";
        send("download " + lost + " lost" + System.nanoTime() + ".ts proxy");
        // Proxy tasks are keyed by the cleaned URL.
        String lostSign = UrlUtil.cleanUrl(lost, UrlUtil.getSiteTypeAlt(lost));
        waitFor("failed proxy", () -> DownloadService.proxyTasks.containsKey(lostSign)
                && ((TPlayerServer) DownloadService.proxyTasks.get(lostSign)).getStatus() == 5);

        // an m3u8 of two segments, one named relative to the playlist and one absolute
        File live = tmp.newFolder("live" + System.nanoTime());
        String base = "http://127.0.0.1:" + host.port() + "/" + live.getName() + "/";
        // The two segments split the clip at byte 100,000, so joining them in order gives back the
        // whole clip.
        Files.write(new File(live, "a.ts").toPath(), Arrays.copyOfRange(clip, 0, 100000));
        Files.write(new File(live, "b.ts").toPath(), Arrays.copyOfRange(clip, 100000, clip.length));
        Files.write(new File(live, "index.m3u8").toPath(), ("#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:4.0,\na.ts\n"
                + "#EXTINF:6.0,\n" + base + "b.ts\n#EXT-X-ENDLIST\n").getBytes("UTF-8"));
        String url = base + "index.m3u8";
        String sign = UrlUtil.cleanUrl(url, UrlUtil.getSiteTypeAlt(url));
        host.setChunkDelay(20);
        send("download " + url + " show" + System.nanoTime() + ".ts proxy");
        waitFor("proxy task", () -> DownloadService.proxyTasks.containsKey(sign));
        TPlayerServer proxy = (TPlayerServer) DownloadService.proxyTasks.get(sign);
        File saved = new File(proxy.src);
        made.add(saved);
        assertEquals(1, proxy.getStatus());
        assertEquals(10000, proxy.getLength());
        send("notify pause " + url);
        waitFor("pause", () -> proxy.getStatus() == 4);
        // The .tmp part must not grow while paused: 200 ms later it is the same length, and no
        // final file exists yet.
        long kept = new File(proxy.src + ".tmp").length();
        Thread.sleep(200);
        assertEquals(kept, new File(proxy.src + ".tmp").length());
        assertFalse(saved.exists());
        host.setChunkDelay(0);
        send("notify resume " + url);
        waitFor("success", () -> proxy.getStatus() == 2);
        assertArrayEquals(clip, Files.readAllBytes(saved.toPath()));
        // After success the downloaded amount equals the length.
        assertEquals(proxy.getLength(), proxy.getDownLen());

        // A proxy task is polled without the direct word.
        send("poll " + url);
        waitFor("poll answer", () -> answer("DownloadService.answer_poll", url) != null);
        assertEquals(saved.getPath(), answer("DownloadService.answer_poll", url).getStringExtra("file_path"));
        send("notify clear " + url);
        waitFor("clear", () -> !DownloadService.proxyTasks.containsKey(sign));
        // Clearing the proxy task leaves the finished file on disk.
        assertTrue("a finished proxy keeps its file", saved.isFile());
    }

    @Test
    public void summaryTickReportsBytesAndAnIdleServiceQuits() throws Exception
    {
        send("list");
        DownloadService s = service.get();
        // Set six minutes back, so the tick sees a long quiet time.
        s.lastEventTime = System.currentTimeMillis() - 6 * 60 * 1000;
        // With no proxy tasks and both lists empty, nothing keeps the service alive.
        DownloadService.proxyTasks.clear();
        DownloadManager.getDownloadList("download list").clear();
        DownloadManager.getDownloadList("reDownload list").clear();
        // Runs one tick directly instead of waiting for the timer.
        new SummaryReporter(new SummaryTimerTask(s)).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(answer("DownloadService.report_summary", null).hasExtra("bytes_required_for_downloading"));
        Intent quit = shadowOf(app).getNextStartedService();
        assertEquals("quit", quit.getStringExtra("DownloadService"));
        // Delivers the quit command to the same service, which then stops itself.
        service.withIntent(quit).startCommand(0, startId);
        waitFor("stop", () -> shadowOf(s).isStoppedBySelf());
    }

    @Test
    public void trafficEstimateCountsEachProxyOnce()
    {
        // rate x seconds: short times are raised to the minimum, small rates to the floor rate
        String mp4 = "http://h/a.mp4";
        // A rate of 100 with -1 sizes gives 100 times the large buffer; a rate of 5 is replaced by
        // retryDelay; 16 by 9 with a null last argument switches to the small buffer.
        assertEquals(100 * DownloadSettings.bufferSizeLarge, DownloadService.estimateTrafficCost(100, -1, -1, mp4, "other"));
        assertEquals(DownloadSettings.retryDelay * DownloadSettings.bufferSizeLarge,
                DownloadService.estimateTrafficCost(5, -1, -1, mp4, "other"));
        assertEquals(100 * DownloadSettings.bufferSizeSmall, DownloadService.estimateTrafficCost(100, 16, 9, mp4, null));
        DownloadService.proxyTasks.clear();
        TPlayerServer a = new TPlayerServer(3, true);
        TPlayerServer b = new TPlayerServer(3, true);
        a.setStatus(1);
        a.setLength(100000);
        b.setStatus(1);
        b.setLength(200000);
        a.downUrl = mp4;
        b.downUrl = mp4;
        DownloadService.proxyTasks.put("a", a);
        DownloadService.proxyTasks.put("b", b);
        // Each running proxy counts once. a's length of 100000 matches a first argument of 100,
        // and b's 200000 matches 200, so the total is the sum of the two estimates.
        long expected = DownloadService.estimateTrafficCost(100, -1, -1, mp4, null)
                + DownloadService.estimateTrafficCost(200, -1, -1, mp4, null);
        assertEquals(expected, DownloadService.getTotalRemainingTime());
        DownloadService.proxyTasks.clear();
    }
}
