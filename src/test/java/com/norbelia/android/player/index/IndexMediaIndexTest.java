/*
 * Tests the media index of the storage: how it is built, saved to its index file, loaded again and
 * kept up to date. Each test starts from a mounted storage holding two videos, and the index is
 * registered with a recorder that stands in for a screen. The index is rebuilt with `reload` and
 * read back with `deserialize` after its in-memory data is cleared. Outcomes are checked through
 * the names in the index, the status it reports and the message codes the recorder collects from
 * the main looper.
 */
package com.norbelia.android.player.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The media index: built from the storage, saved to .tplayer/media.idx and loaded again. */
@RunWith(RobolectricTestRunner.class)
public class IndexMediaIndexTest {
    /**
     * Root of the mounted storage; the index file is looked for under its `.tplayer` folder.
     */
    private File storage;
    private File movies;
    /**
     * Collects the codes and objects the index posts, in the order they arrive.
     */
    private IndexTestSupport.Recorder screen;

    @Before
    public void setUp() throws Exception {
        // Mounted first, so the files below and the index both use the storage of this test.
        storage = IndexTestSupport.mountStorage();
        Prefs.init(org.robolectric.RuntimeEnvironment.getApplication());
        movies = new File(storage, "Movies");
        // Both videos are far above the 100-byte stub that the first test expects to be skipped.
        IndexTestSupport.makeFile(movies, "Beach.mp4", 60000);
        IndexTestSupport.makeFile(movies, "clip.3gp", 52000);
        screen = new IndexTestSupport.Recorder();
        // The index lives in static fields that can outlive a test, so they are reset before
        // `init` binds the new recorder.
        CacheIndex.data = null;
        CacheIndex.status = 0;
        CacheIndex.init(screen);
    }

    /**
     * Gathers the index names in sorted order, so tests do not depend on scan order.
     */
    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < CacheIndex.getCount(); i++) {
            // A slot can hold no name, as after the deletion in
            // `deletedEntryIsLeftOutOfTheSavedIndex`, and such slots are left out.
            if (CacheIndex.getName(i) != null) {
                names.add(CacheIndex.getName(i));
            }
        }
        Collections.sort(names);
        return names;
    }

    @Test
    public void reloadSavesTheIndexAndStartLoadsIt() throws Exception {
        // Skipped by the scan rules: too small, hidden by .nomedia, not a video.
        IndexTestSupport.makeFile(movies, "stub.mp4", 100);
        IndexTestSupport.makeFile(new File(storage, "Private"), "secret.mp4", 60000);
        IndexTestSupport.makeFile(new File(storage, "Private"), ".nomedia", 0);
        IndexTestSupport.makeFile(movies, "notes.txt", 60000);

        CacheIndex.reload();
        assertTrue(new File(storage, ".tplayer/media.idx").isFile());
        // `await` keeps running the main looper until code 151 arrives, so code 110 is checked
        // only after the queue has been drained.
        assertTrue(screen.await(151, 5));
        assertTrue(screen.codes.contains(110));

        // Clearing the data makes `deserialize` read the saved file instead of the entries still
        // in memory.
        CacheIndex.data = null;
        CacheIndex.deserialize();
        assertEquals(Arrays.asList("Beach.mp4", "clip.3gp"), names());
        // A freshly saved index that matches the storage reads back with status 2.
        assertEquals(2, CacheIndex.getStatus());
        assertTrue(screen.await(122, 5));
    }

    @Test
    public void backgroundReloadTellsTheScreenItFinished() throws Exception {
        CacheIndex.startIndexing(false);
        assertTrue(screen.await(110, 20));
        assertTrue(screen.await(151, 20));
        assertEquals(2, CacheIndex.getStatus());
        assertEquals(Arrays.asList("Beach.mp4", "clip.3gp"), names());
    }

    @Test
    public void deletedEntryIsLeftOutOfTheSavedIndex() throws Exception {
        CacheIndex.reload();
        // The first slot is emptied, so the saved count must skip it.
        String first = CacheIndex.getName(0);
        // The test relies on this call returning true for the slot's own path, and on that slot
        // then being left out of the saved index.
        assertTrue(CacheIndex.exists(CacheIndex.getPath(0) + "/" + first));
        CacheIndex.save();

        CacheIndex.data = null;
        CacheIndex.deserialize();
        // The expected survivor is whichever of the two videos was not in slot 0.
        assertEquals(Collections.singletonList(first.equals("clip.3gp") ? "Beach.mp4" : "clip.3gp"), names());
        // Delivers every posted message, so a missing 123 shows the reload raised no error.
        ShadowLooper.idleMainLooper();
        assertFalse(screen.codes.contains(123));
    }

    @Test
    public void renameMovesTheEntry() throws Exception {
        CacheIndex.reload();
        String oldPath = new File(movies, "Beach.mp4").getAbsolutePath();
        String newPath = new File(movies, "Sea.mp4").getAbsolutePath();
        // The new path is passed first and the old one second; only the index entry moves, and no
        // file is renamed on disk.
        assertTrue(CacheIndex.findIndex(newPath, oldPath));
        assertTrue(CacheIndex.contains(newPath));
        assertFalse(CacheIndex.contains(oldPath));
    }

    @Test
    public void newVideoOnTheStorageMakesTheIndexObsolete() throws Exception {
        CacheIndex.reload();
        // The new video appears after the index was saved, so the saved file no longer matches the
        // storage.
        IndexTestSupport.makeFile(movies, "new.mp4", 70000);
        CacheIndex.deserialize();
        // The mismatch gives status 1, and the preference store marks the index as obsolete.
        assertEquals(1, CacheIndex.getStatus());
        assertTrue(Prefs.isIndexObsolete(false));
    }

    @Test
    public void unreadableIndexFilesAreReported() throws Exception {
        File dir = new File(storage, ".tplayer");
        // The folder exists but holds no index file, which gives code 123 and status 0.
        dir.mkdirs();
        CacheIndex.deserialize();
        assertTrue(screen.await(123, 5));
        assertEquals(0, CacheIndex.getStatus());

        // A file holding a single int gives a different code, 124, and also leaves the status at
        // 0.
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dir, "media.idx")))) {
            out.writeInt(2);
        }
        CacheIndex.deserialize();
        assertTrue(screen.await(124, 5));
        assertEquals(0, CacheIndex.getStatus());
    }

    @Test
    public void backupIndexIsUsedWhenTheIndexIsMissing() throws Exception {
        CacheIndex.reload();
        File dir = new File(storage, ".tplayer");
        // Renaming the index to `media_old.idx` leaves only the backup on disk.
        assertTrue(new File(dir, "media.idx").renameTo(new File(dir, "media_old.idx")));
        CacheIndex.data = null;
        CacheIndex.deserialize();
        // The entries are read from the backup, and `media.idx` is written again.
        assertEquals(Arrays.asList("Beach.mp4", "clip.3gp"), names());
        assertTrue(new File(dir, "media.idx").isFile());
    }
}
