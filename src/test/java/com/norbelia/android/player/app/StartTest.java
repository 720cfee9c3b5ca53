package com.norbelia.android.player.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norbelia.android.player.app.main.MainActivity;
import com.norbelia.android.player.app.media.Gallery;
import com.norbelia.stubs.DeviceMediaStore;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** The program's start as the device run makes it: launcher start and "open with". */
@RunWith(RobolectricTestRunner.class)
public class StartTest
{
    private File folder;

    @Before
    public void mountStorage() throws Exception
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        folder = Environment.getExternalStorageDirectory();
        ShadowStatFs.registerStats(folder, 262144, 131072, 131072);
        DeviceMediaStore.install();
        for (String name : new String[] { "Holiday.mp4", "Concert.3gp" })
        {
            try (RandomAccessFile f = new RandomAccessFile(new File(folder, name), "rw"))
            {
                f.setLength(1000000);
            }
        }
    }

    /** The device: the main looper in device time, the app's own threads for real. */
    private static void run(long ms) throws InterruptedException
    {
        for (long t = 0; t < ms; t += 20)
        {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    private static void texts(View v, List<String> out)
    {
        if (v instanceof TextView)
        {
            out.add(((TextView) v).getText().toString());
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
        {
            texts(((ViewGroup) v).getChildAt(i), out);
        }
    }

    @Test
    public void launcherShowsTheSplashThenTheGalleryListingTheFolder() throws Exception
    {
        MainActivity splash = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        assertTrue(splash.findViewById(R.id.launch_layout).isShown());

        Intent next = null;
        for (int i = 0; i < 100 && next == null; i++)
        {
            run(100);
            next = shadowOf(splash).getNextStartedActivity();
        }
        assertNotNull(next);
        assertTrue(splash.isFinishing());
        Gallery gallery = Robolectric.buildActivity(Gallery.class, next).setup().get();
        run(1000);

        List<String> shown = new ArrayList<>();
        texts(gallery.getWindow().getDecorView(), shown);
        assertTrue(shown.toString(), shown.contains("Holiday.mp4") && shown.contains("Concert.3gp"));
    }

    @Test
    public void openWithPlaysTheVideoAndBackLeavesIt() throws Exception
    {
        Uri video = Uri.fromFile(new File(folder, "Holiday.mp4"));
        MainActivity start = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, video)).setup().get();
        run(100);
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(ConsoleActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(start.isFinishing());

        ConsoleActivity player = Robolectric.buildActivity(ConsoleActivity.class, next).setup().get();
        for (int i = 0; i < 50 && !player.videoView.isPlaying(); i++)
        {
            run(100);
        }
        assertTrue(player.videoView.isPlaying());
        assertEquals(video, player.getIntent().getData());
        long before = player.videoView.getCurrentPosition();
        run(1500);
        assertTrue(player.videoView.getCurrentPosition() >= before + 1000);

        // The first BACK hides the control bars the start shows; the second leaves the player.
        for (int press = 0; press < 2; press++)
        {
            assertFalse(player.isFinishing());
            long now = SystemClock.uptimeMillis();
            player.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
            player.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
            run(500);
        }
        assertTrue(player.isFinishing());
    }
}
