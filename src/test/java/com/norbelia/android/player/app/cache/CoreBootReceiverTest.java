/*
 * Checks that storage broadcasts sent to BootReceiver update CacheService's bucket cache. It
 * writes a 64 KB video into a new DCIM/Camera folder, installs the stub media store and
 * initialises VideoStore. A scan-file broadcast for the video must cache the folder's bucket, and
 * an eject broadcast for the storage root must drop it. The bucket id is the lower-case hash of
 * the folder path, the same key CacheService is asked about.
 */
package com.norbelia.android.player.app.cache;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.norbelia.android.player.index.IndexTestSupport;
import com.norbelia.android.player.media.FileScanner;
import com.norbelia.android.player.media.VideoStore;
import com.norbelia.stubs.DeviceMediaStore;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Media-scanner and storage broadcasts reach BootReceiver through the manifest. */
@RunWith(RobolectricTestRunner.class)
public class CoreBootReceiverTest
{
    @Test
    public void aScannedFileInANewFolderAddsItsBucketAndEjectClosesTheCaches() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        File root = IndexTestSupport.mountStorage();
        File folder = new File(root, "DCIM/Camera");
        folder.mkdirs();
        File video = new File(folder, "a.mp4");
        try (FileOutputStream out = new FileOutputStream(video))
        {
            out.write(new byte[65536]);
        }
        DeviceMediaStore.install(); // the device's media store has the thumbnails table
        VideoStore.init(app, false);
        long bucket = FileScanner.lowerCaseHash(folder.getAbsolutePath());
        // The cache is static, so it is cleared first; an entry left by another test would
        // otherwise pass the first assertion.
        CacheService.indexCache.clear();

        // Addressed to the manifest receiver: implicit scanner broadcasts reach no manifest receiver
        // since Android 8
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(video))
                .setClass(app, BootReceiver.class));
        // Runs the receiver's posted work before the bucket is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(CacheService.isBucketCached(bucket));

        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_EJECT, Uri.fromFile(root)).setClass(app, BootReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        // Ejecting the storage root must close the cached bucket of a folder under it.
        assertFalse(CacheService.isBucketCached(bucket));
    }
}
