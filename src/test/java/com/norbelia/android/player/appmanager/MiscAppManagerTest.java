/*
 * Exercises AppManager, both HistoryManager classes and DownloadManager, using a local HTTP host
 * that answers update, release and download requests. setUp grants the phone-state permissions,
 * reports an active Wi-Fi connection and mounted storage, and builds a plain Activity for the
 * prompts to attach to. tearDown stops any host a test started. Update replies arrive through a
 * Handler on the main looper, so tests poll by sleeping and idling that looper. The other tests
 * check the dialogs shown for the browser, codecs and history clearing, and the activities or
 * services their buttons start.
 */
package com.norbelia.android.player.appmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.norbelia.android.player.app.AppVersion;
import com.norbelia.android.player.app.R;
import com.norbelia.android.player.app.media.MediaActivity;
import com.norbelia.android.player.media.GzipReader;
import com.norbelia.stubs.UpdateServiceHost;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The update check against the stand-in service, and the codec and browser prompts. */
@RunWith(RobolectricTestRunner.class)
public class MiscAppManagerTest
{
    private Application app;
    private Activity activity;
    /**
     * Stays null unless a test calls startService. tearDown stops the host only when it is set, so
     * tests without a host need no cleanup.
     */
    private UpdateServiceHost service;

    @Before
    public void setUp()
    {
        app = RuntimeEnvironment.getApplication();
        // Permissions, connectivity and storage are all set before the activity is built, so every
        // test starts from a connected device with mounted storage and phone-state access.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown()
    {
        if (service != null)
        {
            service.stop();
        }
    }

    private void startService(String newest) throws Exception
    {
        // Listens on the fixed UpdateServiceHost.PORT and reports the given newest version, the
        // apk file name, a six-byte body and two text lines. Only one host can hold the port,
        // which is one reason tearDown must stop it.
        service = UpdateServiceHost.start(UpdateServiceHost.PORT, newest, "tplayer_update.apk",
                new byte[] {'P', 'K', 3, 4, 0, 0}, "Faster start", "Seek fixed");
    }

    /** Runs the update request and waits for the reply message on the main looper. */
    private Message askForUpdate() throws Exception
    {
        final List<Message> got = Collections.synchronizedList(new ArrayList<Message>());
        Handler handler = new Handler(Looper.getMainLooper())
        {
            @Override
            public void handleMessage(Message msg)
            {
                // Message.obtain(msg) copies the message, because Android recycles the original
                // once handleMessage returns.
                got.add(Message.obtain(msg));
            }
        };
        AppManager.requestUpdateVersion(activity, handler);
        // Waits at most 400 × 25 ms, about 10 s. Each pass idles the main looper so the handler
        // can run, and the loop ends as soon as a reply arrives.
        for (int i = 0; i < 400 && got.isEmpty(); i++)
        {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, got.size());
        // Exactly one reply is required, and its what must be 1110.
        assertEquals(1110, got.get(0).what);
        return got.get(0);
    }

    private static AlertDialog latestDialog()
    {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The shown dialog with that title, or null. */
    private static AlertDialog shownDialog(String title)
    {
        for (Dialog d : ShadowDialog.getShownDialogs())
        {
            // The title goes through String.valueOf, so a dialog with no title compares as "null"
            // and does not throw.
            if (d instanceof AlertDialog && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle())))
            {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    @Test
    public void atGalleryStartAnOlderClientIsOfferedTheNewReleaseAndDownloadsIt() throws Exception
    {
        startService("adr_TPlayer_9.0.270101");
        // Only building the gallery activity is needed. The loop below then waits for the update
        // dialog that appears on its start.
        Robolectric.buildActivity(MediaActivity.class).setup();
        String title = app.getString(R.string.tp_dialog_update_version);
        for (int i = 0; i < 400 && shownDialog(title) == null; i++)
        {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The host must have been asked once, and the client version it was sent is this build's
        // date.
        assertEquals(Collections.singletonList(AppVersion.getBuildDate()), service.versionsAsked());
        shownDialog(title).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The expected DownloadService extra joins the release URL, the file name and "direct".
        // The loop drains started services until one carries it, so a null command means none
        // matched.
        String expected = "download " + service.releaseUrl() + " tplayer_update.apk direct";
        Intent command;
        while ((command = shadowOf(app).getNextStartedService()) != null
                && !expected.equals(command.getStringExtra("DownloadService")))
        {
            // other services the gallery started
        }
        assertNotNull(command);
    }

    @Test
    public void anUpToDateClientHearsSoOnlyWhenItAsked() throws Exception
    {
        // The host's newest version equals this build's date, so the reply's "um" must be 0.
        startService(AppVersion.getBuildDate());
        JSONObject reply = (JSONObject) askForUpdate().obj;
        assertEquals(0, reply.getInt("um"));

        AppManager.getInstance().upgradeIfNewerFound(activity, reply, false);
        assertNull(latestDialog());
        // The same up-to-date reply shows nothing when the last argument is false, and the
        // this-version dialog when it is true.
        AppManager.getInstance().upgradeIfNewerFound(activity, reply, true);
        assertEquals(activity.getString(R.string.tp_dialog_this_version), shadowOf(latestDialog()).getTitle());
    }

    @Test
    public void anUnreachableServiceOrAnIncompleteReplyOffersNothing() throws Exception
    {
        // no service listens: the request reports a connection error (arg1 10000)
        assertEquals(10000, askForUpdate().arg1);

        // an update answer without its download URL and size cannot be read
        AppManager.getInstance().upgradeIfNewerFound(activity, new JSONObject("{\"um\":1,\"vid\":\"x\"}"), true);
        // The unreadable reply gives a parse-error toast and no dialog.
        assertEquals(activity.getString(R.string.tp_err_json_parse), ShadowToast.getTextOfLatestToast());
        assertNull(latestDialog());

        // a gzip reply cut off before its end is an error, not a complete reply
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(zipped))
        {
            out.write("{\"um\":0}".getBytes("UTF-8"));
        }
        // A gzip stream ends with an 8-byte trailer. Cutting 4 bytes leaves it incomplete, so
        // readGzipBytes must throw EOFException rather than return partial text.
        byte[] cut = Arrays.copyOf(zipped.toByteArray(), zipped.size() - 4);
        assertThrows(EOFException.class, () -> GzipReader.readGzipBytes(new ByteArrayInputStream(cut)));
    }

    @Test
    public void theBrowserPromptAndHotLinksGoToTheCompanionBrowser()
    {
        AppManager.getInstance().downloadBrowser(activity);
        AlertDialog dialog = latestDialog();
        assertEquals(activity.getString(R.string.tp_menu_more_app), shadowOf(dialog).getTitle());
        assertEquals(activity.getString(R.string.tp_dialog_go_website),
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        Uri link = Uri.parse("http://v.example.com/show");
        // The link must open that package's BrowserActivity, with the URI unchanged as the intent
        // data.
        AppManager.gotoHotLink(activity, "com.tiantianmini.android.browser", link);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.tiantianmini.android.browser.ui.browser.BrowserActivity", opened.getComponent().getClassName());
        assertEquals(link, opened.getData());
    }

    @Test
    public void withoutTheRedirectorTheWebsiteButtonDownloadsNothing()
    {
        // nothing answers at the browser's download redirector: its own URL comes back, and that
        // page must not be fetched as the browser package (no URL resolved earlier is cached)
        ReflectionHelpers.setStaticField(AppManager.class, "browserDownloadUrl", null);
        AppManager.getInstance().downloadBrowser(activity);
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // No started service means the positive button did not start a download.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aRenameMovesTheHistoryAndClearingAsksFirst()
    {
        com.norbelia.android.player.index.HistoryManager history =
                com.norbelia.android.player.index.HistoryManager.getInstance();
        // initBuffer gives the index store an in-memory buffer before the first record is added.
        history.initBuffer();
        history.updateRecord("/sdcard/Movies/a.mp4", 60000L, 1000L, System.currentTimeMillis());
        // The arguments are new path then old path: the assertion finds the record under b.mp4.
        // This call is on this package's HistoryManager, while the record lives in the index
        // package's store, so the rename must reach that store.
        HistoryManager.renamePlayHistory("/sdcard/Movies/b.mp4", "/sdcard/Movies/a.mp4");
        assertTrue(history.getHistoryMap().containsKey("/sdcard/Movies/b.mp4"));

        HistoryManager.getInstance().confirmClearHistory(activity);
        AlertDialog dialog = latestDialog();
        assertEquals(activity.getString(R.string.tp_menu_clear_history), shadowOf(dialog).getTitle());
        // The dialog alone clears nothing. The record is still there until the positive button is
        // clicked and the looper idled.
        assertEquals(1, history.getHistoryList().size());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, history.getHistoryList().size());

        // With the history already empty, a second call shows a toast instead of a dialog.
        HistoryManager.getInstance().confirmClearHistory(activity);
        assertEquals(activity.getString(R.string.tp_notify_play_all_history_already_cleaned),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theCodecPromptNamesThisCpusCodec()
    {
        AppManager.getInstance().checkUpdateCodec(activity);
        AlertDialog dialog = latestDialog();
        // checkUpdateCodec must always show a dialog in this environment; the assertions below
        // read its title and message.
        assertNotNull(dialog);
        assertEquals(activity.getString(R.string.tp_dialog_upgrade_codec_title), shadowOf(dialog).getTitle());
        // whether no codec or one for another CPU is found, the prompt names this CPU's codec
        assertTrue(shadowOf(dialog).getMessage().toString().contains(com.norbelia.media.CodecLoader.getCpuArchName()));
    }

    @Test
    public void anOutdatedCodecPackageIsOfferedForRemoval()
    {
        // A package with version name 0.9 is registered in the shadow package manager. Its
        // applicationInfo must carry the same package name for it to install as one consistent
        // package.
        PackageInfo outdated = new PackageInfo();
        outdated.packageName = "com.norbelia.ffmpeg.v6";
        outdated.versionName = "0.9";
        outdated.applicationInfo = new ApplicationInfo();
        outdated.applicationInfo.packageName = outdated.packageName;
        shadowOf(app.getPackageManager()).installPackage(outdated);

        AppManager.getInstance().checkUnusedCodec(activity);
        AlertDialog dialog = latestDialog();
        // The message must list the package name, a line break, then its version in parentheses.
        assertTrue(shadowOf(dialog).getMessage().toString().contains("com.norbelia.ffmpeg.v6\n(0.9/"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent removal = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, removal.getAction());
        // The positive button must start ACTION_DELETE for exactly that package URI.
        assertEquals("package:com.norbelia.ffmpeg.v6", removal.getDataString());
    }

    @Test
    public void deletingWithoutAnItemLeavesTheListAlone()
    {
        // This is the appmanager package's DownloadManager, built with the activity as its
        // context.
        DownloadManager manager = new DownloadManager(activity);
        ArrayList list = new ArrayList();
        list.add("kept");
        // a null item returns at the guard instead of failing on item.id
        manager.deleteTask(list, null);
        assertEquals(1, list.size());
    }
}
