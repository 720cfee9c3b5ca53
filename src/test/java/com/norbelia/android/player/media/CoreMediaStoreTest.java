package com.norbelia.android.player.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Looper;
import android.provider.MediaStore.Video;

import com.norbelia.android.player.index.IndexTestSupport;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Adding files to the media store through the device's media scanner. */
@RunWith(RobolectricTestRunner.class)
public class CoreMediaStoreTest
{
    private static Cursor row(ContentResolver resolver, File file)
    {
        Cursor cursor = resolver.query(Video.Media.EXTERNAL_CONTENT_URI,
                new String[] { Video.Media.DISPLAY_NAME, Video.Media.MIME_TYPE, Video.Media.SIZE },
                Video.Media.DATA + "=?", new String[] { file.getAbsolutePath() }, null);
        cursor.moveToFirst();
        return cursor;
    }

    @Test
    public void aDownloadedVideoIsAddedAndARenameMovesItsRow() throws Exception
    {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        File folder = new File(IndexTestSupport.mountStorage(), "Download");
        File video = IndexTestSupport.makeFile(folder, "clip.mp4", 4096);

        // As DownloadService does when a download is done.
        new MediaFileScanner(RuntimeEnvironment.getApplication()).scanFile(video);
        shadowOf(Looper.getMainLooper()).idle();
        Cursor added = row(resolver, video);
        assertEquals(1, added.getCount());
        assertEquals("clip.mp4", added.getString(0));
        assertEquals("video/mp4", added.getString(1));
        assertEquals(4096L, added.getLong(2));
        added.close();

        // As the gallery's rename does: the new path first, then the old one.
        File renamed = new File(folder, "holiday.mp4");
        assertTrue(video.renameTo(renamed));
        new MediaFileScanner(RuntimeEnvironment.getApplication()).scanFiles(new File[] { renamed, null, video });
        shadowOf(Looper.getMainLooper()).idle();
        Cursor moved = row(resolver, renamed);
        assertEquals("holiday.mp4", moved.getString(0));
        moved.close();
        Cursor old = row(resolver, video);
        assertFalse(old.getCount() > 0);
        old.close();
    }
}
