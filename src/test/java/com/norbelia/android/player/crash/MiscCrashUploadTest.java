/*
 * Starts the local host, reports a connected Wi-Fi network, and hands CrashReporter an exception.
 * It then waits up to 400 × 25 ms, about 10 s, for the host to record a crash log. The uploaded
 * JSON must carry the message in "error" and this build's date in "appv", and no .cr file may
 * remain afterward. The @After method stops the host even when an assertion fails.
 */
package com.norbelia.android.player.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.norbelia.stubs.UpdateServiceHost;

import java.io.File;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** A caught exception is saved as a crash report and uploaded to the error-log service. */
@RunWith(RobolectricTestRunner.class)
public class MiscCrashUploadTest
{
    private UpdateServiceHost service;

    @After
    public void stop()
    {
        if (service != null)
        {
            service.stop();
        }
    }

    @Test
    public void aReportReachesTheErrorLogServiceAndLeavesNoFile() throws Exception
    {
        // Only the host's crash-log endpoint is checked here. The version, file name, body and
        // texts passed at start are not read by this test.
        service = UpdateServiceHost.start(UpdateServiceHost.PORT, "adr_TPlayer_1.0.261217", "t.apk", new byte[1],
                "", "");
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        CrashReporter.getInstance().handleException(new IllegalStateException("decoder lost its surface"));
        // The loop only sleeps and never idles the main looper. It ends early once the host holds
        // a log.
        for (int i = 0; i < 400 && service.crashLogs().isEmpty(); i++)
        {
            Thread.sleep(25);
        }
        assertEquals(1, service.crashLogs().size());
        JSONObject log = new JSONObject(service.crashLogs().get(0));
        assertTrue(log.getString("error").contains("decoder lost its surface"));
        assertEquals(com.norbelia.android.player.app.AppVersion.getBuildDate(), log.getString("appv"));
        // An empty .cr listing shows the report file was removed once it was sent.
        assertEquals(0, app.getFilesDir().list((dir, name) -> name.endsWith(".cr")).length);
    }
}
