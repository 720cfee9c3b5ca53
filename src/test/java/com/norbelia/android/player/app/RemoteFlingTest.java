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

import javax.jmdns.JmDNS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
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
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static void homeNetworkDetection(boolean on)
    {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(context.getString(R.string.tp_pref_advance_home_network_auto_detect_key), on).commit();
        Prefs.init(context);
        Prefs.loadAdvanceByApp();
    }

    static String report(String status, long position, String metadata)
    {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><request><cmd>PlayStatus</cmd><param><status>" + status
                + "</status><currentTime>" + position + "</currentTime><metadata>" + metadata
                + "</metadata></param></request>";
    }

    @Test
    public void flingButtonChoosesTheTvAndPlaysThereFromTheCurrentPosition() throws Exception
    {
        // no discovery instances, so nothing multicasts on this machine's network
        ReflectionHelpers.setStaticField(MdnsFactory.class, "mdnsInstances", new JmDNS[0]);
        ReflectionHelpers.setStaticField(DeviceManager.class, "deviceList", new ArrayList<>());
        DeviceConnector.host = null;
        File root = Files.createTempDirectory("remote").toFile();
        try (RandomAccessFile video = new RandomAccessFile(new File(root, "v.mp4"), "rw"))
        {
            video.setLength(60 * 125000L);
        }
        FileDownloadHost host = FileDownloadHost.start(root, 0);
        RemoteTv tv = new RemoteTv("TV", null, 0);
        tv.start();
        homeNetworkDetection(true);
        String url = "http://127.0.0.1:" + host.port() + "/v.mp4";
        try
        {
            ActivityController<ConsoleActivity> controller = Robolectric.buildActivity(ConsoleActivity.class,
                    new Intent(Intent.ACTION_VIEW, Uri.parse(url), RuntimeEnvironment.getApplication(),
                            ConsoleActivity.class)).setup();
            idle(3000);
            ConsoleActivity activity = controller.get();
            assertNotNull("detection ran", activity.deviceManager);
            assertEquals(View.GONE, activity.flingScreenButton.getVisibility());

            // the background scan finds the TV
            DeviceAddress address = new DeviceAddress();
            address.setHost("127.0.0.1");
            address.setPort(tv.port());
            DeviceConnector.devices.put("TV", address);
            activity.deviceManager.onVihomeDeviceListUpdate(new ArrayList<>(Arrays.asList("TV", "Local")));
            idle(500);
            assertEquals(View.VISIBLE, activity.flingScreenButton.getVisibility());

            activity.flingScreenButton.performClick();
            AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(2, chooser.getListView().getCount());
            assertEquals("TV", chooser.getListView().getItemAtPosition(0));
            assertEquals(1, chooser.getListView().getCheckedItemPosition());
            shadowOf(chooser).clickOnItem(0);
            idle(500);

            assertEquals("TV", activity.deviceManager.getCurrentDevice());
            assertEquals(url, tv.url());
            assertEquals("playing", tv.state());
            assertTrue("TV at " + tv.position() + ", phone was at " + activity.remoteStartPosition,
                    activity.remoteStartPosition > 1000 && tv.position() >= activity.remoteStartPosition);

            // the TV's reports, as the phone's :8080 receiver hands them on
            XmlResponseParser.parseResponse(report("playing", 30000, "m"), activity.deviceManager);
            idle(500);
            assertEquals(TimeFormatter.formatDuration(30000), activity.startTimeText.getText().toString());
            XmlResponseParser.parseResponse(report("playing", 30000, "ERROR:lost signal"), activity.deviceManager);
            idle(100);
            assertEquals("lost signal", activity.promptText.getText().toString());
            // the TV stopped: back to local play, and the TV is told to stop
            XmlResponseParser.parseResponse(report("stopped", 31000, "m"), activity.deviceManager);
            idle(500);
            assertEquals("Local", activity.deviceManager.getCurrentDevice());
            for (long end = System.currentTimeMillis() + 5000; !"stopped".equals(tv.state()); Thread.sleep(20))
            {
                assertTrue("TV is " + tv.state(), System.currentTimeMillis() < end);
            }
            controller.get().finish();
            idle(100);
        }
        finally
        {
            homeNetworkDetection(false);
            tv.stop();
            host.stop();
        }
    }
}
