/*
 * Plays a file the way another app opens it: MainActivity gets an ACTION_VIEW intent, and the
 * activity it starts is then built as the ConsoleActivity under test. Each test first mounts
 * storage and makes a 60-second file (60 × 125,000 = 7,500,000 bytes) through IndexTestSupport.
 * idle advances the main looper's clock, so playback time passes.
 */
package com.norbelia.android.player.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.norbelia.android.player.app.main.MainActivity;
import com.norbelia.android.player.index.IndexTestSupport;
import com.norbelia.stubs.FileDownloadHost;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** A video opened by another app (a browser), as the launcher activity hands it to the player. */
@RunWith(RobolectricTestRunner.class)
public class OpenWithTest
{
    private File clip;

    @Before
    public void mountStorage() throws Exception
    {
        clip = IndexTestSupport.makeFile(IndexTestSupport.mountStorage(), "clip.mp4", 60 * 125000L);
    }

    private static void idle(long ms)
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static ActivityController<ConsoleActivity> openWith(Uri uri)
    {
        MainActivity start = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, uri)).setup().get();
        // Lets MainActivity hand the intent on before the started activity is read.
        idle(100);
        ActivityController<ConsoleActivity> player = Robolectric.buildActivity(ConsoleActivity.class,
                shadowOf(start).getNextStartedActivity()).setup();
        // One second for the player to open and start.
        idle(1000);
        return player;
    }

    @Test
    public void openingItAgainResumesWhereTheFirstLeftOff() throws Exception
    {
        ActivityController<ConsoleActivity> first = openWith(Uri.fromFile(clip));
        // About 20 s of play, so the resumed position must fall between 19 and 25 s.
        idle(20000);
        // Finishing the first player stores its position for the second opening.
        first.pause().stop().get().finish();
        idle(1000);
        long pos = openWith(Uri.fromFile(clip)).get().videoView.getCurrentPosition();
        assertTrue("resumed at " + pos, pos >= 19000 && pos < 25000);
    }

    @Test
    public void theBrowserThatOpenedAStreamPausesIt() throws Exception
    {
        // Serves the clip's own folder, so the stream URL names the same file.
        FileDownloadHost host = FileDownloadHost.start(clip.getParentFile(), 0);
        try
        {
            ConsoleActivity player = openWith(Uri.parse("http://127.0.0.1:" + host.port() + "/clip.mp4")).get();
            assertTrue(player.videoView.isPlaying());
            // The broadcast action the player listens for; after it, the stream is no longer
            // playing.
            player.sendBroadcast(new Intent("browser.pause"));
            idle(100);
            assertFalse(player.videoView.isPlaying());
        }
        finally
        {
            host.stop();
        }
    }
}
