/*
 * Tests remote playback without discovery. Before each test the TV's address goes straight into
 * DeviceConnector's static map, and a fresh DeviceManager and RemotePlayer receive the same device
 * list the scan would send. One RemoteTv serves the whole class. Commands pass through the
 * Robolectric main looper, so tvGets advances device time and then waits in real time for the TV.
 */
package com.b.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.b.a.a.impl.DeviceConnector;
import com.b.a.a.model.DeviceAddress;
import com.b.a.a.net.MdnsFactory;
import com.norbelia.stubs.RemoteTv;
import com.zentelor.XmlResponseParser;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.jmdns.JmDNS;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * Remote play through DeviceManager and RemotePlayer against the stand-in TV on 127.0.0.1. The TV
 * is entered as the background scan enters what it finds; mDNS itself is RemoteNetworkTest's.
 */
@RunWith(RobolectricTestRunner.class)
public class RemotePlaybackTest
{
    /**
     * The media URL is never fetched; tests compare it with what the TV received.
     */
    static final String URL = "http://127.0.0.1/v.mp4";
    static RemoteTv tv;
    DeviceManager manager;
    RemotePlayer player;

    @Before
    public void phoneKnowsTheTv() throws Exception
    {
        // no discovery instances, so nothing multicasts on this machine's network
        ReflectionHelpers.setStaticField(MdnsFactory.class, "mdnsInstances", new JmDNS[0]);
        // The TV is started once and shared by every test; tvOff stops it after the last one.
        if (tv == null)
        {
            tv = new RemoteTv("TV", null, 0);
            tv.start();
        }
        DeviceAddress address = new DeviceAddress();
        address.setHost("127.0.0.1");
        address.setPort(tv.port());
        // The static devices map holds the TV under "TV", as the scan would enter it.
        DeviceConnector.devices.put("TV", address);
        DeviceConnector.host = null; // connected to nothing yet
        manager = new DeviceManager(null);
        player = new RemotePlayer(manager);
        // Sends the device list with the TV and "Local", as the background scan reports it.
        manager.onVihomeDeviceListUpdate(new ArrayList<>(Arrays.asList("TV", "Local")));
    }

    @AfterClass
    public static void tvOff() throws Exception
    {
        tv.stop();
        tv = null;
    }

    /** Runs the 200 ms command delay in device time, then waits (real time) for the TV. */
    static void tvGets(BooleanSupplier condition) throws InterruptedException
    {
        // Running the looper 250 ms ahead moves device time past the 200 ms command delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        // Checks every 20 ms for up to 5 s. A timeout fails with the TV's current state and
        // position in the message.
        for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean(); Thread.sleep(20))
        {
            assertTrue("TV is " + tv.state() + " at " + tv.position(), System.currentTimeMillis() < end);
        }
    }

    @Test
    public void connectsAndStartsRemotePlayAtThePosition()
    {
        assertTrue(manager.connectDevice("TV"));
        assertEquals("TV", manager.getCurrentDevice());
        // The TV's state and URL are checked right after start returns, with no tvGets, so start's
        // command is expected to arrive without looper time.
        assertTrue(player.start(URL, 42000L));
        assertEquals("playing", tv.state());
        assertEquals(URL, tv.url());
        // A start at 42000 ms must put the TV between 42000 and 50000 ms.
        assertTrue("at " + tv.position(), tv.position() >= 42000 && tv.position() < 50000);
    }

    @Test
    public void pauseSeekAndReplayReachTheTv() throws Exception
    {
        manager.connectDevice("TV");
        player.start(URL, 0L);
        player.pause();
        // The player's own status changes right away, before the TV has been shown to confirm it.
        assertEquals("paused", player.getStatus());
        tvGets(() -> "paused".equals(tv.state()));

        player.seek(90000L);
        tvGets(() -> tv.position() >= 90000);
        // a seek while paused also resumes
        tvGets(() -> "playing".equals(tv.state()));

        // After stop the TV's position goes back near zero, under 10000 ms, and its URL stays the
        // same.
        player.stop();
        tvGets(() -> tv.position() < 10000);
        assertEquals(URL, tv.url());
    }

    @Test
    public void choosingLocalStopsTheTv() throws Exception
    {
        manager.connectDevice("TV");
        player.start(URL, 0L);
        assertTrue(manager.connectDevice("Local"));
        assertEquals("Local", manager.getCurrentDevice());
        // Choosing "Local" while playing on the TV must stop the TV.
        tvGets(() -> "stopped".equals(tv.state()));
    }

    @Test
    public void unknownOrUnreachableDevicesFallBackToLocal() throws Exception
    {
        // "Box" is not in the devices map, so the connection fails.
        assertFalse(manager.connectDevice("Box"));

        DeviceAddress off = new DeviceAddress();
        off.setHost("127.0.0.1");
        // Nothing is expected to answer on loopback port 1, so this entry is known to the phone
        // but unreachable.
        off.setPort(1);
        DeviceConnector.devices.put("Off", off);
        manager.onVihomeDeviceListUpdate(new ArrayList<>(Arrays.asList("Off", "Local")));
        assertFalse(manager.connectDevice("Off"));
        assertEquals("Local", manager.getCurrentDevice());
        // With the current device left at "Local", start fails and the player status stays
        // "loading".
        assertFalse(player.start(URL, 0L));
        assertEquals("loading", player.getStatus());
    }

    @Test
    public void tvReportsFollowTheReceiverRules()
    {
        ArrayList<String> seen = new ArrayList<>();
        player.setListener(new PlaybackListener()
        {
            public void reportStatus(String status) { seen.add(status); }
            public void reportPosition(long position) { seen.add("at " + position); }
        });
        // Fills status, currentTime and optional extra elements into one TV report.
        String report = "<request><param><status>%s</status><currentTime>%s</currentTime>%s</param></request>";
        XmlResponseParser.parseResponse(String.format(report, "playing", "5000", ""), manager);
        // This report has metadata, so it counts: 6000.7 is truncated to "at 6000", and the
        // position comes before the "playing" status.
        XmlResponseParser.parseResponse(String.format(report, "playing", "6000.7", "<metadata>m</metadata>"), manager);
        player.pause();
        // Paused by the player, this report adds only the "paused" status to seen.
        XmlResponseParser.parseResponse(String.format(report, "paused", "7000", "<metadata>m</metadata>"), manager);
        // without metadata nothing counts; while paused positions are kept but not shown
        assertEquals(Arrays.asList("at 6000", "playing", "paused"), seen);
        // The paused report's 7000 is still stored as the player's position.
        assertEquals(7000, player.getPosition());
    }

    @Test
    public void tvLeavingTheListDisconnects()
    {
        manager.connectDevice("TV");
        // A list without the TV disconnects it, making "Local" the current device.
        manager.onVihomeDeviceListUpdate(new ArrayList<>(Arrays.asList("Local")));
        assertEquals("Local", manager.getCurrentDevice());
        assertEquals("disconnect", player.getStatus());
    }
}
