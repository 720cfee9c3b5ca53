/*
 * Checks the player's side of a stream download without a running service. ConsoleActivity's
 * dialog listeners send text commands, which are read back from the application's started
 * services, and a DownloadReceiver writes poll answers into static fields of ConsoleActivity.
 * setUp builds the activity without running its lifecycle, gives it a VideoView on a fixed URL and
 * sets isFromNet, which tearDown clears because it is static.
 */
package com.norbelia.android.player.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.norbelia.android.player.cache.AppConfig;
import com.norbelia.android.player.ui.VideoView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The player's side of a stream download: its dialog buttons and the poll answers it reads. */
@RunWith(RobolectricTestRunner.class)
public class DownloadStreamingTest
{
    private static final String URL = "http://www.vendor-downloads.example/clip.mp4";

    private Application app;
    private ConsoleActivity player;

    @Before
    public void setUp()
    {
        app = RuntimeEnvironment.getApplication();
        PlayerLauncher.appContext = app;
        // get() without setup, so no lifecycle callbacks run; the fields below are filled in by
        // hand.
        player = Robolectric.buildActivity(ConsoleActivity.class).get();
        player.videoView = new VideoView(player, null);
        player.videoView.mUri = URL;
        AppConfig.isFromNet = true;
    }

    @After
    public void tearDown()
    {
        AppConfig.isFromNet = false;
    }

    private List<String> commands()
    {
        // Returns every command sent since the last call, in order, then clears them so the next
        // check sees only new ones.
        List<String> sent = new ArrayList<>();
        for (Intent i : shadowOf(app).getAllStartedServices())
        {
            sent.add(i.getStringExtra("DownloadService"));
        }
        shadowOf(app).clearStartedServices();
        return sent;
    }

    @Test
    public void dialogButtonsSendTheServiceCommands()
    {
        player.downloadFileName = "clip_1f.mp4";
        player.downloadMode = "direct";
        player.retryListener.onClick(null, 0);
        assertEquals("[download " + URL + " clip_1f.mp4 direct]", commands().toString());
        // The retry click also leaves 3 in the static savedVideoHeight.
        assertEquals(3, ConsoleActivity.savedVideoHeight);
        player.switchEngineListener.onClick(null, 0);
        assertEquals("[notify pause " + URL + "]", commands().toString());
        player.continueListener.onClick(null, 0);
        assertEquals("[notify resume " + URL + "]", commands().toString());
        player.cancelDownloadListener.onClick(null, 0);
        // Cancel sends two commands: cancel, then clear.
        assertEquals("[notify cancel " + URL + ", notify clear " + URL + "]", commands().toString());
    }

    @Test
    public void pollAnswersForThisStreamReachThePlayer()
    {
        DownloadReceiver receiver = new DownloadReceiver(player);
        Intent answer = new Intent("DownloadService.answer_poll").putExtra("download_url", URL)
                .putExtra("id", 7).putExtra("download_status", 1).putExtra("download_progress", 40)
                .putExtra("bytes_occupied", 400L).putExtra("bytes_required", 600L);
        receiver.onReceive(app, answer);
        // Status, progress and bytes_required land in savedVideoHeight, savedVideoWidth and
        // savedElapsed.
        assertEquals(1, ConsoleActivity.savedVideoHeight);
        assertEquals(40, ConsoleActivity.savedVideoWidth);
        assertEquals(600L, ConsoleActivity.savedElapsed);

        // another stream's answer is not this player's
        receiver.onReceive(app, answer.putExtra("download_url", URL + "2").putExtra("download_status", 4));
        // Still 1, although the other stream's answer carries status 4.
        assertEquals(1, ConsoleActivity.savedVideoHeight);
    }
}
