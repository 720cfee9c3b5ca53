/*
 * Drives OperationActivity the way a download notification opens it, then checks the list dialog
 * it shows and what each row does. open builds a view intent carrying the status, URL, required
 * bytes and file path, runs the activity, and returns the list inside the newest dialog. choose
 * clicks a row and returns the text command of the service start it caused, or null if none. setUp
 * points the launcher's static context at the test application, mounts external storage and zeroes
 * the service's static total length, so every test starts from the same shared statics. The menu
 * shown depends on the status int and on the file passed in.
 */
package com.norbelia.android.player.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import com.norbelia.android.player.media.DeviceCompat;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/** The screen a download notification opens: one menu per task status. */
@RunWith(RobolectricTestRunner.class)
public class DownloadOperationActivityTest
{
    /**
     * Only carried in the extras and echoed in the expected commands; nothing is fetched from it.
     */
    private static final String URL = "http://www.vendor-downloads.example/files/clip.mp4";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;

    @Before
    public void setUp()
    {
        app = RuntimeEnvironment.getApplication();
        // The app reads this static context, so it must be set before any activity is built.
        PlayerLauncher.appContext = app;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Static, so a value left by an earlier test would otherwise carry into the room checks
        // below.
        DownloadService.totalLength = 0;
    }

    /**
     * Relies on the activity showing its menu as a dialog once the main looper is idled. With no
     * dialog, getLatestDialog gives null and the findViewById call throws.
     */
    private ListView open(int status, String filePath, long bytesRequired)
    {
        Intent intent = new Intent(app, OperationActivity.class).setAction(Intent.ACTION_VIEW)
                .putExtra("download_status", status).putExtra("download_url", URL)
                .putExtra("bytes_required", bytesRequired).putExtra("file_path", filePath);
        Robolectric.buildActivity(OperationActivity.class, intent).setup();
        // Runs the posted work so the dialog exists before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        return (ListView) dialog.findViewById(R.id.floating_dialog_view);
    }

    private static String item(ListView list, int i)
    {
        return (String) list.getAdapter().getItem(i);
    }

    private String choose(ListView list, int i)
    {
        // Cleared first so the only started service read afterwards comes from this click.
        shadowOf(app).clearStartedServices();
        // Position and id are both i, so the row index and the item id agree.
        list.performItemClick(null, i, i);
        shadowOf(Looper.getMainLooper()).idle();
        Intent sent = shadowOf(app).getNextStartedService();
        // Null means the choice started no service, as when a reset is refused.
        return sent == null ? null : sent.getStringExtra("DownloadService");
    }

    @Test
    public void eachStatusGetsItsMenuAndSendsItsCommand()
    {
        // Row 0 pauses status 1 and resumes status 4, row 1 cancels statuses 3 and 5, and row 1
        // clears status 0; each command ends with the task's URL.
        String[] processing = app.getResources().getStringArray(R.array.tp_processing_task_onclick_entries);
        ListView list = open(1, null, 0);
        assertEquals(processing[0], item(list, 0));
        assertEquals("notify pause " + URL, choose(list, 0));

        list = open(3, null, 0);
        assertEquals("notify cancel " + URL, choose(list, 1));

        list = open(4, null, 0);
        assertEquals(app.getResources().getStringArray(R.array.tp_paused_task_onclick_entries)[0], item(list, 0));
        assertEquals("notify resume " + URL, choose(list, 0));

        list = open(5, null, 0);
        assertEquals("notify cancel " + URL, choose(list, 1));

        list = open(0, null, 0);
        assertEquals("notify clear " + URL, choose(list, 1));
    }

    @Test
    public void resetNeedsRoomForTheDownload()
    {
        // The folder whose free space the reset is checked against; registering stats on it makes
        // StatFs report the chosen sizes.
        File dir = DeviceCompat.getBestStorageDir();
        dir.mkdirs();
        // With only 10 free blocks, the reset asking for 1 << 20 (1,048,576) bytes is refused:
        // choosing row 0 starts no service and a non-empty toast explains why.
        ShadowStatFs.registerStats(dir, 100, 10, 10);
        assertNull("no reset without room", choose(open(0, null, 1 << 20), 0));
        assertTrue(ShadowToast.getTextOfLatestToast().length() > 0);
        // With 1 << 19 (524,288) free blocks the same request fits, and the reset command is sent.
        ShadowStatFs.registerStats(dir, 1 << 20, 1 << 19, 1 << 19);
        assertEquals("notify reset " + URL, choose(open(0, null, 1 << 20), 0));
    }

    @Test
    public void finishedFileOffersPlayInfoClearAndDelete() throws Exception
    {
        File clip = tmp.newFile("clip.mp4");
        // Writes some bytes so a real, non-empty file sits at the path passed to the activity.
        Files.write(clip.toPath(), new byte[] {0, 0, 0, 24});
        ListView list = open(2, clip.getPath(), 0);
        assertEquals(app.getResources().getStringArray(R.array.tp_successful_task_onclick_entries)[3], item(list, 3));

        choose(list, 3); // delete: asks first
        // The confirmation is now the newest dialog; its positive button deletes the file and,
        // once the looper is idled, sends the clear command.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!clip.exists());
        assertEquals("notify clear " + URL, shadowOf(app).getNextStartedService().getStringExtra("DownloadService"));

        // the file is gone now: the same notification falls back to the failed-task menu
        list = open(2, clip.getPath(), 0);
        assertEquals(app.getResources().getStringArray(R.array.tp_failed_task_onclick_entries)[0], item(list, 0));
    }

    @Test
    public void finishedApkOffersInstall() throws Exception
    {
        File apk = tmp.newFile("client.apk");
        // Named .apk, so with status 2 the menu read back is the apk one; the two bytes only make
        // the file non-empty.
        Files.write(apk.toPath(), new byte[] {'P', 'K'});
        ListView list = open(2, apk.getPath(), 0);
        assertEquals(app.getResources().getStringArray(R.array.tp_successful_apk_onclick_entries)[0], item(list, 0));
        choose(list, 0);
        // Install is started as an activity, not a service, so it is read from the started
        // activities.
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals("com.android.packageinstaller.PackageInstallerActivity", install.getComponent().getClassName());
        // The data is compared with the bare absolute path as a string.
        assertEquals(apk.getAbsolutePath(), install.getData().toString());
    }
}
