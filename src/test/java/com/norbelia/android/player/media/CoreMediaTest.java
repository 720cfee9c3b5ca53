/*
 * Tests the media info dialog for a local file. A file of known size is written to the app's files
 * folder, the dialog is shown over a real activity, and its title and message text are checked.
 */
package com.norbelia.android.player.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The media info dialog. */
@RunWith(RobolectricTestRunner.class)
public class CoreMediaTest
{
    /**
     * Writes `length` zero bytes, so the file's size is known exactly.
     */
    private static File makeFile(String name, int length) throws Exception
    {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file))
        {
            out.write(new byte[length]);
        }
        return file;
    }

    @Test
    public void mediaInfoDialogShowsTheFileFacts() throws Exception
    {
        File file = makeFile("notes.txt", 2048);
        // The dialog needs a live activity to be attached to.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FileInfo.showFileInfoDialog(activity, file);
        // The dialog is shown through the main looper, so the queue is run before the latest
        // dialog is read.
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Media info", shadowOf(dialog).getTitle().toString());
        String text = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        assertTrue(text, text.contains("Name: notes.txt"));
        // The size line is built with `FileInfo.formatSize`, so the test does not depend on how
        // sizes are formatted.
        assertTrue(text, text.contains("Size: " + FileInfo.formatSize(2048)));
    }
}
