package com.norbelia.android.player.service.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.norbelia.android.player.app.PlayerLauncher;
import com.norbelia.android.player.cache.AppConfig;
import com.norbelia.android.player.index.ErrorLog;
import com.norbelia.android.player.service.notify.PlayerBroadcaster;
import com.norbelia.android.player.service.receiver.NetworkReceiver;
import com.norbelia.stubs.UpdateServiceHost;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The JSON requests, the network state receiver and the player-state broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class DownloadRequestsTest
{
    private Application app;
    private UpdateServiceHost service;
    private final List<Message> replies = new ArrayList<>();
    private final String updateServiceUrl = AppConfig.updateServiceUrl;
    private final String errorLogUrl = AppConfig.errorLogUrl;

    @Before
    public void setUp() throws Exception
    {
        app = RuntimeEnvironment.getApplication();
        PlayerLauncher.appContext = app;
        service = UpdateServiceHost.start(0, "2.0", "client.apk", new byte[] {'P', 'K'}, "news", "fixes", null);
        String base = " http://" + UpdateServiceHost.HOST + ":" + service.port() + "/agent/";
        AppConfig.updateServiceUrl = base + "TPlayerUpdateService";
        AppConfig.errorLogUrl = base + "ERRLOGService";
    }

    @After
    public void tearDown()
    {
        service.stop();
        AppConfig.updateServiceUrl = updateServiceUrl;
        AppConfig.errorLogUrl = errorLogUrl;
    }

    private void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException
    {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void updateCheckPostsTheDeviceAndDeliversTheReply() throws Exception
    {
        Handler handler = new Handler(Looper.getMainLooper())
        {
            @Override
            public void handleMessage(Message msg)
            {
                replies.add(Message.obtain(msg));
            }
        };
        PlayerVersionRequest request = new PlayerVersionRequest("1.0", "004", "imei", "mac", "sim", "mp", 60L,
                "model", "480*320", 1, handler);
        request.send(request.buildJson());
        waitFor(() -> !replies.isEmpty());
        Message reply = replies.get(0);
        assertEquals(1110, reply.what);
        assertEquals(100, reply.arg1);
        JSONObject json = (JSONObject) reply.obj;
        assertEquals(1, json.getInt("um"));
        assertEquals(service.releaseUrl(), json.getString("dwn"));
        assertEquals("[1.0]", service.versionsAsked().toString());
    }

    @Test
    public void crashLogIsPosted() throws Exception
    {
        ErrorLog log = new ErrorLog();
        log.error = "java.lang.IllegalStateException: boom";
        log.model = "robolectric";
        new ErrorLogRequest(log).sendErrorLog();
        waitFor(() -> !service.crashLogs().isEmpty());
        assertEquals(log.error, new JSONObject(service.crashLogs().get(0)).getString("error"));
    }

    @Test
    public void networkReceiverTracksConnectivity()
    {
        NetworkReceiver receiver = new NetworkReceiver();
        Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        intent.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, false,
                NetworkInfo.State.DISCONNECTED));
        receiver.onReceive(app, intent);
        assertFalse(AppConfig.networkAvailable);
        intent.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED));
        receiver.onReceive(app, intent);
        assertTrue(AppConfig.networkAvailable);
    }

    @Test
    public void playerStateGoesOutOnlyForABrowserStream()
    {
        AppConfig.isFromNet = true;
        AppConfig.usePlayUI = false;
        shadowOf(app).clearBroadcastIntents();
        PlayerBroadcaster.notifyPlayerPlay2(app);
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
        AppConfig.usePlayUI = true;
        PlayerBroadcaster.notifyPlayerPrepared2(app, 5000, 240, 320);
        Intent prepared = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("player.prepared", prepared.getAction());
        assertEquals(240, prepared.getIntArrayExtra("videoTag")[1]);
        AppConfig.usePlayUI = false;
        AppConfig.isFromNet = false;
    }
}
