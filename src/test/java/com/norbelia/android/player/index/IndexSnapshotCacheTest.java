/*
 * Tests the cache of snapshot info and thumbnails kept for each video. Setup makes one 60000-byte
 * video and builds the index around it. The tests then write and read the cache files through
 * `SnapshotLoader` and `SnapshotUtil`. They also check that a cache miss or an engine that cannot
 * load leaves the cache semaphores in `AppConfig` as they were. Native graphics mode gives real
 * bitmaps to create and store.
 */
package com.norbelia.android.player.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;

import com.norbelia.android.player.cache.AppConfig;
import com.norbelia.android.player.service.cache.SnapshotUtil;
import com.norbelia.media.CodecLoader;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/** Snapshot info and thumbnails of the videos, cached under .tplayer/.snapshot and .thumbnail. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IndexSnapshotCacheTest {
    private File storage;
    /**
     * Absolute path of the one video; cache file names are built from its `hashCode`.
     */
    private String video;

    @Before
    public void setUp() throws Exception {
        storage = IndexTestSupport.mountStorage();
        video = IndexTestSupport.makeFile(new File(storage, "Movies"), "Beach.mp4", 60000).getAbsolutePath();
        CacheIndex.data = null;
        CacheIndex.init(new IndexTestSupport.Recorder());
        CacheIndex.reload();
    }

    @Test
    public void listRowGetsAThumbnailAndItsInfoIsCached() throws Exception {
        // The renderer gives a frame, so the row's thumbnail is captured and stored with its info.
        SnapshotInfo row = CacheIndex.getSnapshot(0);
        assertNotNull(row);
        assertNotNull(row.thumbnail);
        assertEquals(video, row.path);
        // Info and thumbnail files are named from the video path's `String.hashCode`, so one path
        // always maps to the same pair.
        assertTrue(new File(storage, ".tplayer/.snapshot/info" + video.hashCode()).isFile());
        assertTrue(new File(storage, ".tplayer/.thumbnail/thumb" + video.hashCode()).isFile());

        SnapshotInfo cached = SnapshotLoader.loadInfo(new SnapshotInfo(video, "", ""));
        // The info read back from disk must carry position 2.
        assertEquals(2, cached.position);
    }

    @Test
    public void resumePointIsKeptInTheSnapshotInfo() throws Exception {
        SnapshotLoader.saveInfo(new SnapshotInfo(video, "h264", "aac"));
        // The three numbers are stored as end position, resume position and duration in
        // microseconds, as the checks below show.
        assertTrue(SnapshotUtil.updateSnapInfo(video, 5000, 4000, 90000000L));

        SnapshotInfo info = SnapshotLoader.loadInfo(new SnapshotInfo(video, "", ""));
        assertEquals(5000, info.endPosition);
        assertEquals(4000, info.resumePosition);
        assertEquals(90000000L, info.durationUs);
        // Updating the positions keeps the codec that was saved before.
        assertEquals("h264", info.codec);
    }

    @Test
    public void thumbnailBackupIsFoundAgain() throws Exception {
        SnapshotInfo info = new SnapshotInfo(video, "h264", "aac");
        // A 192x144 bitmap, whose size proves later which thumbnail was loaded.
        info.thumbnail = Bitmap.createBitmap(192, 144, Bitmap.Config.RGB_565);
        info.position = 2;
        SnapshotLoader.saveThumbnail(info);
        // A save cut short after moving the thumbnail aside leaves only the backup.
        assertTrue(new File(storage, ".tplayer/.thumbnail/thumb" + video.hashCode())
                .renameTo(new File(storage, ".tplayer/.snapshot/old_thumb" + video.hashCode())));

        // The only copy is `old_thumb` under `.snapshot`, so the load must fall back to it.
        SnapshotInfo loaded = SnapshotLoader.loadThumbnail(new SnapshotInfo(video, "", ""));
        assertEquals(192, loaded.thumbnail.getWidth());
        assertEquals(144, loaded.thumbnail.getHeight());
    }

    @Test
    public void thumbnailIsStoredBeforeTheSnapshotFolderExists() throws Exception {
        // The index load made the folder; a card that never held a snapshot has none.
        File snapshots = new File(storage, ".tplayer/.snapshot");
        // `File.delete` does not remove a folder that still holds files, so its contents go first.
        for (File f : snapshots.listFiles()) {
            assertTrue(f.delete());
        }
        assertTrue(snapshots.delete());
        SnapshotInfo info = new SnapshotInfo(video, "h264", "aac");
        info.thumbnail = Bitmap.createBitmap(192, 144, Bitmap.Config.RGB_565);
        // `saveThumbnail` has to store the thumbnail even though the `.snapshot` folder is gone.
        SnapshotLoader.saveThumbnail(info);

        SnapshotInfo loaded = SnapshotLoader.loadThumbnail(new SnapshotInfo(video, "", ""));
        assertEquals(192, loaded.thumbnail.getWidth());
    }

    @Test
    public void cacheMissesLeaveTheLocksAsTheyWere() throws Exception {
        SnapshotInfo missing = new SnapshotInfo(storage + "/none.mp4", "", "");
        try {
            // A video with no cached info makes the load throw `MessageException` rather than
            // return.
            SnapshotLoader.loadInfo(missing);
            fail();
        } catch (MessageException expected) {
        }
        try {
            SnapshotLoader.loadThumbnail(missing);
            fail();
        } catch (MessageException expected) {
        }
        // Without the ffmpeg library no frame is taken, and the engine lock is not touched.
        boolean[] failures = ReflectionHelpers.getStaticField(CodecLoader.class, "loadFailures");
        // The `finally` block sets the flag back, so later tests still see the library as
        // loadable.
        failures[2] = true;
        try {
            SnapshotUtil.refreshCacheOf(
                    IndexTestSupport.makeFile(new File(storage, "Movies"), "Other.mp4", 60000).getAbsolutePath());
        } finally {
            failures[2] = false;
        }
        // Each cache lock must be back at one permit, which shows that no path left a semaphore
        // taken.
        assertEquals(1, AppConfig.infoCacheLock.availablePermits());
        assertEquals(1, AppConfig.thumbCacheLock.availablePermits());
        assertEquals(1, AppConfig.tplayerSem.availablePermits());
    }
}
