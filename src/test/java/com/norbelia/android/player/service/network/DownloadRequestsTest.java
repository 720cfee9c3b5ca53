/*
 * Tests the network state receiver and the broadcasts that report the player's state. The receiver
 * is fed connectivity intents and is expected to update `AppConfig.networkAvailable`. The
 * broadcast test sets the static `AppConfig` flags, reads what the application sent through its
 * shadow, and then sets the flags back.
 */
package com.norbelia.android.player.service.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.norbelia.android.player.cache.AppConfig;
import com.norbelia.android.player.service.notify.PlayerBroadcaster;
import com.norbelia.android.player.service.receiver.NetworkReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The network state receiver and the player-state broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class DownloadRequestsTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void networkReceiverTracksConnectivity()
    {
        NetworkReceiver receiver = new NetworkReceiver();
        Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        // A disconnected Wi-Fi network must set the shared flag to false.
        intent.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, false,
                NetworkInfo.State.DISCONNECTED));
        receiver.onReceive(app, intent);
        assertFalse(AppConfig.networkAvailable);
        // `putExtra` replaces the earlier network info under the same key.
        intent.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED));
        receiver.onReceive(app, intent);
        assertTrue(AppConfig.networkAvailable);
    }

    @Test
    public void playerStateGoesOutOnlyForABrowserStream()
    {
        // The stream comes from the network but the play UI is off, so no broadcast may be sent.
        AppConfig.isFromNet = true;
        AppConfig.usePlayUI = false;
        // Clears earlier broadcasts, so the list below holds only this test's intents.
        shadowOf(app).clearBroadcastIntents();
        PlayerBroadcaster.notifyPlayerPlay(app);
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
        AppConfig.usePlayUI = true;
        // The duration is 5000 and the size is 240 by 320; the `videoTag` array carries 240 at
        // index 1.
        PlayerBroadcaster.notifyPlayerPrepared(app, 5000, 240, 320);
        Intent prepared = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("player.prepared", prepared.getAction());
        assertEquals(240, prepared.getIntArrayExtra("videoTag")[1]);
        // The flags are static, so they are set back to keep other tests unaffected.
        AppConfig.usePlayUI = false;
        AppConfig.isFromNet = false;
    }
}
