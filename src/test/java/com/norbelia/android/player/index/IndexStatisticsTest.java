package com.norbelia.android.player.index;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Playback statistics per site or extension, saved and read back to choose the engine. */
@RunWith(RobolectricTestRunner.class)
public class IndexStatisticsTest {
    @Before
    public void setUp() {
        IndexTestSupport.mountStorage();
    }

    @Test
    public void recordedPlayIsSavedAndChoosesTheEngineNextTime() {
        Statistics played = new Statistics("mp4");
        played.load();
        assertEquals("1/1", played.update(System.currentTimeMillis(), true, true, false, false, false, "/sdcard/a.mp4"));
        played.save();

        Statistics next = new Statistics("mp4");
        next.load();
        assertEquals(played.getRecord(), next.getRecord());
        assertEquals(1, next.androidFailed);
        assertEquals("/sdcard/a.mp4", next.lastPlayUrl);
        // Android failed on the latest day, so the jni engine is preferred.
        assertEquals(2, next.preferPlayer(1, false));
    }

    @Test
    public void countersDecideWhenTheLastPlayIsOld() {
        Statistics stats = new Statistics("youku/ipad/m3u8");
        long old = System.currentTimeMillis() - 3L * 24 * 3600 * 1000;
        for (int i = 0; i < 8; i++) {
            stats.update(old, true, true, true, false, false, "http://host/v.m3u8");
        }
        stats.update(old, false, true, true, false, false, "http://host/v.m3u8");
        for (int i = 0; i < 9; i++) {
            stats.update(old, false, false, true, false, false, "http://host/v.m3u8");
        }
        // With the proxy, android failed 8 of 9 and jni never: jni is chosen.
        assertEquals(2, stats.preferPlayer(1, true));
        // Without the proxy there is no android history, so android stays.
        assertEquals(1, stats.preferPlayer(2, false));
    }
}
