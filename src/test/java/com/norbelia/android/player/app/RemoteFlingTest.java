/*
 * Plays a network video on ConsoleActivity, then moves play to a stub TV and back. Setup serves a
 * blank file from a local HTTP host, starts the stub TV, clears static discovery state and turns
 * on home-network auto-detection. playAndFindTheTv puts the TV and "Local" addresses into
 * DeviceConnector's static map and hands the device list to the activity's deviceManager, which
 * shows the fling button. The tests pick chooser items, feed PlayStatus XML through
 * XmlResponseParser, and check the stub's URL, state and position against the phone's views. The
 * static state is process-wide, so it is reset before each test and the preference is turned off
 * after it.
 */
package com.norbelia.android.player.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.b.a.a.impl.DeviceConnector;
import com.b.a.a.model.DeviceAddress;
import com.b.a.a.net.MdnsFactory;
import com.b.device.DeviceManager;
import com.norbelia.android.player.index.Prefs;
import com.norbelia.android.player.media.TimeFormatter;
import com.norbelia.stubs.FileDownloadHost;
import com.norbelia.stubs.RemoteTv;
import com.zentelor.XmlResponseParser;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.jmdns.JmDNS;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The fling button of a network video: its chooser starts the TV where the phone was; the TV's
 * reports show on the player screen, and its stop brings play back to the phone.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteFlingTest
{
    static void idle(long ms)
    {
        // Advances the main looper's clock by ms and runs the tasks due in that span; real threads
        // such as the host and the stub TV keep running on wall-clock time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static void homeNetworkDetection(boolean on)
    {
        Context context = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the Prefs reload below reads the new value rather than
        // the previous one.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(context.getString(R.string.tp_pref_advance_home_network_auto_detect_key), on).commit();
        Prefs.init(context);
        Prefs.loadAdvanceByApp();
    }

    static String report(String status, long position, String metadata)
    {
        // Builds the XML a TV status report carries; for example report("playing", 30000, "m")
        // gives status playing, currentTime 30000 and metadata m.
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><request><cmd>PlayStatus</cmd><param><status>" + status
                + "</status><currentTime>" + position + "</currentTime><metadata>" + metadata
                + "</metadata></param></request>";
    }

    FileDownloadHost host;
    RemoteTv tv = new RemoteTv("TV", null, 0);
    String url;

    @Before
    public void videoHostAndTv() throws Exception
    {
        // no discovery instances, so nothing multicasts on this machine's network
        ReflectionHelpers.setStaticField(MdnsFactory.class, "mdnsInstances", new JmDNS[0]);
        // An empty device list, so devices a previous test registered do not show up in this one.
        ReflectionHelpers.setStaticField(DeviceManager.class, "deviceList", new ArrayList<>());
        DeviceConnector.host = null;
        File root = Files.createTempDirectory("remote").toFile();
        try (RandomAccessFile video = new RandomAccessFile(new File(root, "v.mp4"), "rw"))
        {
            // 60 * 125000 gives a zero-filled file of 7,500,000 bytes; only its length matters to
            // the player.
            video.setLength(60 * 125000L);
        }
        // The URL is built from host.port() further down, not from the 0 passed here.
        host = FileDownloadHost.start(root, 0);
        tv.start();
        homeNetworkDetection(true);
        url = "http://127.0.0.1:" + host.port() + "/v.mp4";
    }

    @After
    public void off() throws Exception
    {
        homeNetworkDetection(false);
        tv.stop();
        host.stop();
    }

    static void waitFor(BooleanSupplier condition, String what) throws InterruptedException
    {
        // Polls every 20 ms on wall-clock time and fails with the message what once 5 seconds
        // pass; it is for effects that arrive on other threads, which idle alone does not wait
        // for.
        for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean(); Thread.sleep(20))
        {
            assertTrue(what, System.currentTimeMillis() < end);
        }
    }

    static void choose(ConsoleActivity activity, int item)
    {
        activity.flingScreenButton.performClick();
        // In the chooser, item 0 is "TV" and item 1 is "Local", as the first test checks.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle(500);
    }

    ConsoleActivity playAndFindTheTv()
    {
        ConsoleActivity activity = Robolectric.buildActivity(ConsoleActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(url), RuntimeEnvironment.getApplication(),
                        ConsoleActivity.class)).setup().get();
        // Three seconds of looper time let detection start so that deviceManager exists; with no
        // devices known yet the fling button stays hidden.
        idle(3000);
        assertNotNull("detection ran", activity.deviceManager);
        assertEquals(View.GONE, activity.flingScreenButton.getVisibility());

        // the background scan finds the TV, and enters the phone's own receiver as "Local"
        DeviceAddress address = new DeviceAddress();
        address.setHost("127.0.0.1");
        address.setPort(tv.port());
        DeviceConnector.devices.put("TV", address);
        DeviceAddress phone = new DeviceAddress();
        phone.setHost("127.0.0.1");
        phone.setPort(8080);
        DeviceConnector.devices.put("Local", phone);
        // The device list update is what makes the fling button visible.
        activity.deviceManager.onVihomeDeviceListUpdate(new ArrayList<>(Arrays.asList("TV", "Local")));
        idle(500);
        assertEquals(View.VISIBLE, activity.flingScreenButton.getVisibility());
        return activity;
    }

    @Test
    public void flingButtonChoosesTheTvAndPlaysThereFromTheCurrentPosition() throws Exception
    {
        ConsoleActivity activity = playAndFindTheTv();
        activity.flingScreenButton.performClick();
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        // Two entries, TV first, and "Local" checked because the phone is playing.
        assertEquals(2, chooser.getListView().getCount());
        assertEquals("TV", chooser.getListView().getItemAtPosition(0));
        assertEquals(1, chooser.getListView().getCheckedItemPosition());
        shadowOf(chooser).clickOnItem(0);
        idle(500);

        assertEquals("TV", activity.deviceManager.getCurrentDevice());
        assertEquals(url, tv.url());
        assertEquals("playing", tv.state());
        // The phone must have played past 1000 before the fling, and the TV must start at or after
        // the phone's position, not from zero.
        assertTrue("TV at " + tv.position() + ", phone was at " + activity.remoteStartPosition,
                activity.remoteStartPosition > 1000 && tv.position() >= activity.remoteStartPosition);

        // the TV's reports, as the phone's :8080 receiver hands them on
        XmlResponseParser.parseResponse(report("playing", 30000, "m"), activity.deviceManager);
        idle(500);
        // A report's currentTime reaches the player screen as the formatted start time.
        assertEquals(TimeFormatter.formatDuration(30000), activity.startTimeText.getText().toString());
        // Metadata that starts with "ERROR:" shows the text after the prefix in the prompt.
        XmlResponseParser.parseResponse(report("playing", 30000, "ERROR:lost signal"), activity.deviceManager);
        idle(100);
        assertEquals("lost signal", activity.promptText.getText().toString());
        // the TV stopped: back to local play, and the TV is told to stop
        XmlResponseParser.parseResponse(report("stopped", 31000, "m"), activity.deviceManager);
        idle(500);
        assertEquals("Local", activity.deviceManager.getCurrentDevice());
        // The stop command reaches the TV over the network, so this waits on wall-clock time.
        waitFor(() -> "stopped".equals(tv.state()), "TV stops");
        activity.finish();
        idle(100);
    }

    @Test
    public void localPlaysOnOnThePhoneFromTheTvPositionAndTheTvCanBeChosenAgain() throws Exception
    {
        ConsoleActivity activity = playAndFindTheTv();
        choose(activity, 0);
        // Seeking the remote player to 30000 moves the TV; the wait confirms the stub got it.
        activity.remotePlayer.seek(30000L);
        idle(250);
        waitFor(() -> tv.position() >= 30000, "TV seeks");

        // Choosing "Local" must resume on the phone near the TV's position, hence the 30000 to
        // 35000 window.
        choose(activity, 1);
        idle(1000);
        assertTrue("phone plays", activity.videoView.isPlaying());
        long at = activity.videoView.getCurrentPosition();
        assertTrue("phone at " + at, at >= 30000 && at < 35000);
        waitFor(() -> "stopped".equals(tv.state()), "TV stops");
        // "Local" connects the phone's own receiver, which answers nothing
        waitFor(() -> "8080".equals(DeviceConnector.port), "phone connected");

        // Choosing the TV again resumes there from at least the position reached before.
        choose(activity, 0);
        assertEquals("TV", activity.deviceManager.getCurrentDevice());
        assertEquals("playing", tv.state());
        assertTrue("TV at " + tv.position(), tv.position() >= 30000);
        activity.finish();
        idle(100);
    }
}
