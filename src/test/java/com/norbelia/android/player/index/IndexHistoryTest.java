/*
 * Tests the HistoryManager stores on disk: the local store writes .tplayer/history.rec, the
 * alternate store online_history.rec. forgetInstances nulls both singleton fields, so getInstance
 * and getAltInstance build new objects that must read their state back from the files, as after a
 * restart. The Recorder given to init collects numeric codes from the manager, and await waits for
 * one of them. Calls run in the order init, deserialize, updateRecord, serialize.
 */
package com.norbelia.android.player.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Play history with resume points: history.rec and online_history.rec. */
@RunWith(RobolectricTestRunner.class)
public class IndexHistoryTest {
    /**
     * One day in milliseconds: 24 × 3600 × 1000 = 86,400,000.
     */
    private static final long DAY = 24L * 3600 * 1000;
    private IndexTestSupport.Recorder screen;

    @Before
    public void setUp() throws Exception {
        IndexTestSupport.mountStorage();
        screen = new IndexTestSupport.Recorder();
        forgetInstances();
    }

    /** A new start of the program: the stores are made again from their files. */
    private static void forgetInstances() throws Exception {
        // "me" is private and needs reflection; onlineHistoryMe can be assigned directly.
        Field me = HistoryManager.class.getDeclaredField("me");
        me.setAccessible(true);
        me.set(null, null);
        HistoryManager.onlineHistoryMe = null;
    }

    @Test
    public void resumePointsAreSavedAndReadBack() throws Exception {
        HistoryManager local = HistoryManager.getInstance();
        local.init(screen);
        local.deserialize();
        long now = System.currentTimeMillis();
        local.updateRecord("/sdcard/Movies/a.mp4", 600000, 123000, now);
        local.serialize();
        // The recorder must receive 902 before the file path is checked and the instance is
        // forgotten.
        assertTrue(screen.await(902, 5));
        assertTrue(local.getHistoryFile().getPath().endsWith(".tplayer/history.rec"));

        forgetInstances();
        HistoryManager again = HistoryManager.getInstance();
        again.init(screen);
        again.deserialize();
        assertTrue(screen.await(904, 5));
        // The new instance must have read the record back: position 123000, duration 600000 and
        // the exact timestamp.
        HistoryRecord record = (HistoryRecord) again.getHistoryMap().get("/sdcard/Movies/a.mp4");
        assertEquals(123000, record.position);
        assertEquals(600000, record.duration);
        assertEquals(now, record.timestamp);
        assertEquals("/sdcard/Movies/a.mp4", again.getLatestRecord().path);
    }

    @Test
    public void expiredRecordsAreHiddenButKept() throws Exception {
        HistoryManager online = HistoryManager.getAltInstance();
        online.deserialize();
        long now = System.currentTimeMillis();
        // Two records: one dated two days back, one dated now.
        online.updateRecord("http://host/old", 1000, 10, now - 2 * DAY);
        online.updateRecord("http://host/new", 1000, 20, now);
        online.serialize();
        assertTrue(online.getHistoryFile().getPath().endsWith(".tplayer/online_history.rec"));

        forgetInstances();
        HistoryManager again = HistoryManager.getAltInstance();
        again.deserialize();
        // After the restart the alternate store no longer returns the two-day-old record, but it
        // still returns the new one.
        assertNull(again.getHistoryMap().get("http://host/old"));
        assertEquals(20, ((HistoryRecord) again.getHistoryMap().get("http://host/new")).position);

        // The local store keeps records for 30 days.
        HistoryManager local = HistoryManager.getInstance();
        local.deserialize();
        // The same two-day age survives in the local store, as the 30-day comment above says.
        local.updateRecord("/sdcard/b.mp4", 1000, 30, now - 2 * DAY);
        local.serialize();
        forgetInstances();
        HistoryManager.getInstance().deserialize();
        assertEquals(30, ((HistoryRecord) HistoryManager.getInstance().getHistoryMap().get("/sdcard/b.mp4")).position);
    }

    @Test
    public void wrongVersionAndPurgeAreReported() throws Exception {
        HistoryManager local = HistoryManager.getInstance();
        local.init(screen);
        File file = local.getHistoryFile();
        file.getParentFile().mkdirs();
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            // The file holds only the int 7 as its header. deserialize must leave the map empty,
            // and the recorder must receive 906.
            out.writeInt(7);
        }
        local.deserialize();
        assertTrue(screen.await(906, 5));
        assertEquals(0, local.getHistoryMap().size());

        local.purge();
        // purge must send 912 and delete the file.
        assertTrue(screen.await(912, 5));
        assertTrue(!file.exists());
        // historyRecordSemaphore must be back at 1 available permit after purge.
        assertEquals(1, com.norbelia.android.player.cache.AppConfig.historyRecordSemaphore.availablePermits());
    }
}
