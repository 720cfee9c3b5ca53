/*
 * Covers MainActivity's two entry paths. Launched from the launcher, it shows the version label,
 * lists the videos in storage and then starts Gallery and finishes. Opened with a VIEW intent, it
 * passes the action, the URI and the "title" extra on to ConsoleActivity and finishes.
 */
package com.norbelia.android.player.app.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.norbelia.android.player.app.ConsoleActivity;
import com.norbelia.android.player.app.R;
import com.norbelia.android.player.app.media.Gallery;
import com.norbelia.android.player.index.IndexTestSupport;
import com.norbelia.android.player.media.VideoStore;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The launcher splash and the "open with" entry of MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class CoreSplashTest
{
    @Test
    public void splashListsTheVideosThenHandsOverToTheGallery() throws Exception
    {
        File root = IndexTestSupport.mountStorage();
        File movies = new File(root, "DCIM/Camera");
        movies.mkdirs();
        File video = new File(movies, "holiday.mp4");
        try (FileOutputStream out = new FileOutputStream(video))
        {
            // 65536 bytes is 64 KB, above the store's listing threshold.
            out.write(new byte[65536]); // the store lists videos of 50 KB and up
        }

        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup().get();
        assertEquals("1.0 Official", ((TextView) activity.findViewById(R.id.launch_ver)).getText().toString());

        Intent next = null;
        // At most 300 rounds, each advancing looper time by 100 ms and sleeping 20 ms of real time
        // so the loader thread can progress; the loop stops as soon as an activity has been
        // started.
        for (int i = 0; i < 300 && next == null; i++)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            next = shadowOf(activity).getNextStartedActivity();
            Thread.sleep(20);
        }
        assertNotNull(next);
        // The hand-over goes to Gallery, and the splash finishes itself.
        assertEquals(Gallery.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // The store is static: an earlier test's store can let the hand-over come first, so wait
        // for the loader thread to list the folder.
        for (int i = 0; i < 100 && !VideoStore.containsPath(video.getAbsolutePath()); i++)
        {
            // At most 100 waits of 50 ms, about 5 seconds, for the loader to list the file.
            Thread.sleep(50);
        }
        assertTrue(VideoStore.containsPath(video.getAbsolutePath()));
    }

    @Test
    public void openWithStartsThePlayerWithTheTitle()
    {
        Uri uri = Uri.parse("http://media.example/clip.mp4");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, uri).putExtra("title", "Clip")).setup().get();
        // Runs posted tasks so that the forwarding start has happened before it is read.
        shadowOf(Looper.getMainLooper()).idle();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConsoleActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals(uri, next.getData());
        // The title extra passes through unchanged alongside the action and the URI.
        assertEquals("Clip", next.getStringExtra("title"));
        assertTrue(activity.isFinishing());
    }
}
