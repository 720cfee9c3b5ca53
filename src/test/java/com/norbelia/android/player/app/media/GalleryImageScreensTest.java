/*
 * Drives the crop, wallpaper and movie activities under Robolectric against a 400×300 PNG that is
 * written fresh before each test. Crop tests open CropImage with a crop intent and wait, through
 * the shared GalleryTest.waitFor, until the highlight box exists. They then check its rectangle,
 * drag it with synthetic touches or press its buttons. The wallpaper and movie tests start their
 * activities with file URIs and advance the main looper to see when each one finishes and what it
 * leaves behind.
 */
package com.norbelia.android.player.app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.norbelia.android.player.app.R;
import com.norbelia.android.player.index.IndexTestSupport;
import com.norbelia.android.player.media.DeviceCompat;
import com.norbelia.stubs.ShadowWallpaper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The crop, wallpaper and movie screens. */
@RunWith(RobolectricTestRunner.class)
public class GalleryImageScreensTest {
    private File picture;

    @Before
    public void setUp() throws Exception {
        IndexTestSupport.mountStorage();
        picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        // The 400×300 size drives every expected rectangle below: the short side is 300, so the
        // default square box is 240 wide.
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // PNG is lossless, so the encoder ignores the quality of 100.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Aspect extras of 0 and 0 leave the box free, which without a face becomes a square. The
     * helper polls for up to 10 seconds, idling the main looper, until cropHighlight is set, and
     * only then hands the activity back.
     */
    private CropImage openCrop(int aspectX, int aspectY) throws Exception {
        Intent intent = new Intent("com.android.camera.action.CROP", Uri.fromFile(picture));
        intent.putExtra("aspectX", aspectX).putExtra("aspectY", aspectY);
        CropImage crop = Robolectric.buildActivity(CropImage.class, intent).setup().get();
        GalleryTest.waitFor(() -> crop.cropHighlight != null, 10);
        return crop;
    }

    /**
     * Down time and event time are both now, with meta state 0; the coordinates are view pixels,
     * as the view's touch handler receives them.
     */
    private static MotionEvent touch(int action, float x, float y) {
        return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
    }

    @Test
    public void cropPlacesACenteredBoxThatCanBeDraggedOrCancelled() throws Exception {
        CropImage crop = openCrop(0, 0);
        // No face: one square box of 4/5 of the short side, in the middle.
        assertEquals(new Rect(80, 30, 320, 270), crop.cropHighlight.getCropRect());

        // displayRect is the box in screen coordinates, so the touch starts at the box's centre
        // and moves the whole box.
        Rect shown = crop.cropHighlight.displayRect;
        float x = shown.centerX();
        float y = shown.centerY();
        crop.cropView.onTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y));
        crop.cropView.onTouchEvent(touch(MotionEvent.ACTION_MOVE, x + 400, y));
        crop.cropView.onTouchEvent(touch(MotionEvent.ACTION_UP, x + 400, y));
        // Moved right until it meets the image's edge.
        assertEquals(new Rect(160, 30, 400, 270), crop.cropHighlight.getCropRect());

        crop.findViewById(R.id.crop_discard).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(crop).getResultCode());
        assertTrue(crop.isFinishing());
    }

    @Test
    public void cropKeepsTheRequestedAspect() throws Exception {
        CropImage crop = openCrop(16, 9);
        // Worked: 4/5 of the short side gives a width of 240, and 240 × 9 / 16 = 135 for the
        // height.
        Rect box = crop.cropHighlight.getCropRect();
        assertEquals(240, box.width());
        assertEquals(135, box.height());
    }

    @Test
    public void saveWritesTheCroppedPartIntoTheMultimediaFolder() throws Exception {
        CropImage crop = openCrop(0, 0);
        crop.findViewById(R.id.crop_save).performClick();
        // Saving ends by finishing the activity, so the test polls isFinishing for up to 10
        // seconds before it reads the result.
        GalleryTest.waitFor(crop::isFinishing, 10);
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        // The device's media scanner puts the saved image in the media store: the result is its row.
        assertTrue(shadowOf(crop).getResultIntent().getAction().startsWith("content://media/external/images/media/"));
        // Only files whose names start with crop- are counted, and exactly one must exist; it is
        // 240×240, the untouched default box.
        File[] saved = new File(DeviceCompat.getMultimediaPath()).listFiles((dir, name) -> name.startsWith("crop-"));
        assertEquals(1, saved.length);
        Bitmap part = android.graphics.BitmapFactory.decodeFile(saved[0].getPath());
        assertEquals(240, part.getWidth());
        assertEquals(240, part.getHeight());
        // No crop- file may remain in the cache directory after the save.
        assertEquals(0, crop.getCacheDir().list((dir, name) -> name.startsWith("crop-")).length);
    }

    @Test
    public void wallpaperIsSetAndTheCopyDeleted() throws Exception {
        Intent intent = new Intent(Intent.ACTION_ATTACH_DATA, Uri.fromFile(picture));
        Photographs screen = Robolectric.buildActivity(Photographs.class, intent).setup().get();
        // The screen sets the wallpaper and finishes with RESULT_OK on its own; no button is
        // pressed.
        GalleryTest.waitFor(screen::isFinishing, 10);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The working copy named wallpaper-tmp must be gone while the source picture stays; the
        // shadow wallpaper's width of 400 shows that the full-width picture was applied.
        assertFalse(new File(screen.getCacheDir(), "wallpaper-tmp").exists());
        assertTrue(picture.isFile());
        assertEquals(400, ShadowWallpaper.wallpaper.getWidth());
    }

    @Test
    public void movieViewClosesAtTheEndUnlessAskedNotTo() throws Exception {
        // Two seconds at the device player's nominal bit rate.
        File video = new File(picture.getParentFile(), "clip.mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            // Worked: 250000 bytes are 2000000 bits, which is two seconds at one megabit per
            // second.
            out.write(new byte[250000]);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MovieView.class).setData(Uri.fromFile(video));
        MovieView movie = Robolectric.buildActivity(MovieView.class, intent).setup().get();
        // After one second the clip is still playing; two more seconds pass its two-second length,
        // so the view closes.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(movie.isFinishing());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(movie.isFinishing());

        // The same intent with EXTRA_FINISH_ON_COMPLETION set to false keeps the second view open
        // even after three seconds.
        intent.putExtra(android.provider.MediaStore.EXTRA_FINISH_ON_COMPLETION, false);
        MovieView staying = Robolectric.buildActivity(MovieView.class, intent).setup().get();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertFalse(staying.isFinishing());
    }
}
