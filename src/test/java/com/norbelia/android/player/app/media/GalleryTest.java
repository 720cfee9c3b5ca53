/*
 * Drives the Gallery activity under Robolectric against a mounted test storage whose Movies folder
 * each test fills with files. setUp clears the static state of CacheIndex and VideoStore through
 * reflection, so every test starts from an unbuilt index. tearDown waits for index builds and
 * gallery refresh runnables to end before the next test runs. Tests open the gallery with or
 * without a pick intent and poll with waitFor, idling the main looper, until background work has
 * filled results. They then drive rows, buttons, dialog listeners and handler messages and check
 * the started intents, toasts, dialogs and files.
 */
package com.norbelia.android.player.app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.norbelia.android.player.app.ConsoleActivity;
import com.norbelia.android.player.app.R;
import com.norbelia.android.player.app.misc.PrefsActivity;
import com.norbelia.android.player.cache.AppConfig;
import com.norbelia.android.player.index.CacheIndex;
import com.norbelia.android.player.index.HighlightedTitle;
import com.norbelia.android.player.index.IndexTestSupport;
import com.norbelia.android.player.index.Prefs;
import com.norbelia.android.player.media.VideoStore;
import com.norbelia.android.player.service.cache.SnapshotUtil;
import com.norbelia.stubs.DeviceMediaStore;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The gallery: the video list of the mounted storage and what its rows, buttons and menus do. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    /**
     * The Movies folder under the mounted storage; tests create videos here for the gallery to
     * list.
     */
    private File movies;

    @Before
    public void setUp() throws Exception {
        File storage = IndexTestSupport.mountStorage();
        movies = new File(storage, "Movies");
        // Installs DeviceMediaStore before any gallery opens in the test.
        DeviceMediaStore.install();
        // The index and the video store are static: a fresh start has neither.
        ReflectionHelpers.setStaticField(CacheIndex.class, "data", null);
        ReflectionHelpers.setStaticField(CacheIndex.class, "folderSet", null);
        // VideoStore keeps four static collections plus an initialized flag; all of them are reset
        // together so that it loads again from scratch.
        for (String field : new String[] {"videos", "pathMap", "idMap", "folderSet"}) {
            ReflectionHelpers.setStaticField(VideoStore.class, field, null);
        }
        ReflectionHelpers.setStaticField(VideoStore.class, "initialized", false);
        // Clearing fromThirdApp keeps a value set by one test from reaching the next gallery.
        AppConfig.fromThirdApp = false;
    }

    /** Lets an index build or a gallery refresh started by a test end, so it cannot reach the next. */
    @After
    public void tearDown() throws Exception {
        // The wait is capped at 20 seconds. While CacheIndex reports status 3, or a refresh
        // runnable is on any thread's stack, the main looper is idled so posted work can run, and
        // then the loop sleeps 20 ms.
        long end = System.currentTimeMillis() + 20000;
        while ((CacheIndex.getStatus() == 3 || refreshRunning()) && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // An index build's watchdog (5 s) and cache refresh outlive the test: they end here, so
        // they cannot report to the next test's gallery.
        for (java.util.Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                String name = frame.getClassName();
                // A thread matches when any of its frames has a class name ending in ExitWatchdog
                // or IndexReloader. Only the watchdog is interrupted, and each match is joined for
                // up to 20 seconds. The break stops at the first matching frame, so each thread is
                // joined once.
                if (name.endsWith("index.ExitWatchdog") || name.endsWith("index.IndexReloader")) {
                    if (name.endsWith("ExitWatchdog")) {
                        thread.getKey().interrupt();
                    }
                    thread.getKey().join(20000);
                    break;
                }
            }
        }
    }

    /**
     * Reports whether any live thread is executing inside GalleryRefreshRunnable or
     * GalleryReloadRunnable, found by scanning every stack trace for a frame with those exact
     * class names. It is a snapshot: a runnable that has not started yet, or has just ended, is
     * not seen.
     */
    private static boolean refreshRunning() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals(GalleryRefreshRunnable.class.getName())
                        || frame.getClassName().equals(GalleryReloadRunnable.class.getName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Polls the condition every 20 ms, idling the main looper before each sleep so that callbacks
     * posted by background threads run on the test thread. The deadline is seconds × 1000 ms from
     * now, computed in long. After the loop the condition is checked once more, so a timeout fails
     * the test with a message instead of returning quietly.
     */
    static void waitFor(BooleanSupplier condition, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    private Gallery open(Intent intent) throws InterruptedException {
        // setup() takes the activity through create, start and resume, so the gallery has begun
        // loading but results may still be empty.
        Gallery gallery = Robolectric.buildActivity(Gallery.class, intent).setup().get();
        return gallery;
    }

    private Gallery openWithVideos(Intent intent, int count) throws InterruptedException {
        Gallery gallery = open(intent);
        // Polls for up to 15 seconds until results holds exactly count rows; any other count, even
        // a larger one, keeps waiting and then fails.
        waitFor(() -> gallery.results.size() == count, 15);
        return gallery;
    }

    private static String title(Gallery gallery, int row) {
        // Each row is cast to HighlightedTitle, so a row of another type fails with
        // ClassCastException.
        return ((HighlightedTitle) gallery.results.get(row)).getTitle();
    }

    @Test
    public void listsTheVideosOfTheMountedFolderAndTapPlaysOne() throws Exception {
        File video = IndexTestSupport.makeFile(movies, "Summer.mp4", 60000);
        Gallery gallery = openWithVideos(null, 1);
        assertEquals("Summer.mp4", title(gallery, 0));
        assertFalse(gallery.pickMode);

        // performItemClick gets a null view, position 0 and id 0; idling 300 ms lets a delayed
        // launch run before the started intent is read.
        gallery.listView.performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        Intent play = shadowOf(gallery).getNextStartedActivity();
        assertEquals(ConsoleActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(Uri.fromFile(video), play.getData());
    }

    @Test
    public void pickModeReturnsTheTappedFile() throws Exception {
        File video = IndexTestSupport.makeFile(movies, "Pick.mp4", 60000);
        Gallery gallery = openWithVideos(new Intent(Intent.ACTION_PICK), 1);
        // The test waits for pickMode itself rather than assuming that the rows imply it.
        waitFor(() -> gallery.pickMode, 10);

        gallery.listView.performItemClick(null, 0, 0);
        // In pick mode the tap returns the file URI as the result and finishes, instead of
        // starting a player.
        assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
        assertEquals(Uri.fromFile(video), shadowOf(gallery).getResultIntent().getData());
        assertTrue(gallery.isFinishing());
    }

    @Test
    public void backInAPickerReturnsToTheCallerWithoutTheExitPrompt() throws Exception {
        IndexTestSupport.makeFile(movies, "Pick.mp4", 60000);
        Gallery gallery = openWithVideos(new Intent(Intent.ACTION_GET_CONTENT), 1);
        waitFor(() -> gallery.pickMode, 10);

        // Both the down and the up back events are sent, as a real key press would send them.
        gallery.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        gallery.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper();
        assertTrue("no exit prompt: the picker closes", gallery.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(gallery).getResultCode());
    }

    @Test
    public void longPressOpensTheFileMenuWhoseItemsAct() throws Exception {
        File video = IndexTestSupport.makeFile(movies, "Menu.mp4", 60000);
        Gallery gallery = openWithVideos(null, 1);

        // The long-click listener is called directly for row 0 with a null view; it must consume
        // the click, open a FloatingDialog and keep the row's file in selectedFile.
        assertTrue(gallery.listView.getOnItemLongClickListener().onItemLongClick(gallery.listView, null, 0, 0));
        assertTrue(ShadowDialog.getLatestDialog() instanceof com.norbelia.android.player.ui.FloatingDialog);
        assertEquals(video, gallery.selectedFile);

        MediaFileDialogListener menu = new MediaFileDialogListener(gallery);
        // Item 5 on a file that was never played only shows a toast that its history is already
        // cleared; item 0 starts ConsoleActivity with the extra from = 1.
        menu.onClick(ShadowDialog.getLatestDialog(), 5);
        assertEquals(gallery.getString(R.string.tp_notify_play_history_already_cleared), ShadowToast.getTextOfLatestToast());

        menu.onClick(ShadowDialog.getLatestDialog(), 0);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        Intent play = shadowOf(gallery).getNextStartedActivity();
        assertEquals(ConsoleActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(1, play.getExtras().getInt("from"));

        // Item 7 asks for confirmation with the full path; the positive button deletes the file,
        // and the list empties within 10 seconds.
        menu.onClick(ShadowDialog.getLatestDialog(), 7);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(gallery.getString(R.string.tp_dialog_delete_format, video.getParent() + "/Menu.mp4"),
                shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(video.exists());
        waitFor(() -> gallery.results.isEmpty(), 10);
    }

    @Test
    public void renameKeepsTheExtensionAndMovesTheIndexEntry() throws Exception {
        File video = IndexTestSupport.makeFile(movies, "Old.mp4", 60000);
        Gallery gallery = openWithVideos(null, 1);
        // The file must be indexed first, so the index is polled until it holds the old path.
        waitFor(() -> CacheIndex.contains(video.getAbsolutePath()), 10);

        EditText name = new EditText(gallery);
        name.setText("Old");
        new RenameClickListener(gallery, video, name).onClick(null, 0);
        // The typed text is the base name: Old matches the current name and is refused with a
        // toast.
        assertEquals(gallery.getString(R.string.tp_dialog_rename_file_name_not_changed), ShadowToast.getTextOfLatestToast());

        name.setText("  ");
        new RenameClickListener(gallery, video, name).onClick(null, 0);
        // Input of only whitespace counts as empty and is refused with a different toast.
        assertEquals(gallery.getString(R.string.tp_dialog_rename_file_name_cannot_null), ShadowToast.getTextOfLatestToast());

        name.setText("New");
        ShadowLooper.idleMainLooper();
        new RenameClickListener(gallery, video, name).onClick(null, 0);
        // Worked: typing New on Old.mp4 keeps the .mp4 extension, giving New.mp4, and the index
        // entry moves from the old path to the new one.
        File renamed = new File(movies, "New.mp4");
        assertTrue(renamed.isFile());
        assertFalse(video.exists());
        assertTrue(CacheIndex.contains(renamed.getAbsolutePath()));
        assertFalse(CacheIndex.contains(video.getAbsolutePath()));

        // the media scanner takes both names one task at a time; the gallery's reload, let end
        // before the next task, must come after the scans and so find the new name in the store
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Each pass runs one main-looper task, sleeps 100 ms and then waits up to 200 × 50 ms = 10
        // s for a refresh runnable to end; the loop stops once the looper is idle.
        while (!main.isIdle()) {
            main.runOneTask();
            Thread.sleep(100);
            for (int i = 0; i < 200 && refreshRunning(); i++) {
                Thread.sleep(50);
            }
        }
        // The renamed path must now map to an id that VideoStore reports as coming from the media
        // store.
        assertTrue(VideoStore.isFromMediaStore(VideoStore.getVideoIdByPath(renamed.getAbsolutePath())));
    }

    @Test
    public void renameDialogRenamesAFileWithoutAnExtension() throws Exception {
        File clip = IndexTestSupport.makeFile(movies, "Clip", 60000);
        Gallery gallery = open(null);

        // A file with no extension keeps none: Clip renamed to Trailer becomes exactly Trailer.
        gallery.showFileRenameDialog(clip);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.new_name)).setText("Trailer");
        // The dialog's positive button runs the rename, and a success toast follows it.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(new File(movies, "Trailer").isFile());
        assertFalse(clip.exists());
        assertEquals(gallery.getString(R.string.tp_dialog_rename_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void searchShowsOnlyMatchingVideos() throws Exception {
        IndexTestSupport.makeFile(movies, "Beach Day.mp4", 60000);
        IndexTestSupport.makeFile(movies, "Winter.mp4", 60000);
        Gallery gallery = openWithVideos(null, 2);

        // The search field becomes visible only after the search button is tapped. The lower-case
        // query beach still matches Beach Day.mp4, and the list is polled until one row remains.
        gallery.findViewById(R.id.ButtonSearch).performClick();
        EditText search = (EditText) gallery.findViewById(R.id.EditSearch);
        assertEquals(View.VISIBLE, search.getVisibility());
        search.setText("beach");
        waitFor(() -> gallery.results.size() == 1, 10);
        assertEquals("Beach Day.mp4", title(gallery, 0));
    }

    @Test
    public void layoutButtonSwitchesGridAndList() throws Exception {
        Gallery gallery = open(null);
        // Prefs.layout holds 0 or 1, so one tap yields 1 − before and a second tap restores it.
        // The status line names the layout from the entries array at that index.
        int before = Prefs.layout;
        gallery.findViewById(R.id.ButtonLayout).performClick();
        assertEquals(1 - before, Prefs.layout);
        String[] names = gallery.getResources().getStringArray(R.array.tp_dialog_layout_entries);
        assertEquals(gallery.getString(R.string.tp_status_layout, names[Prefs.layout]),
                ((TextView) gallery.findViewById(R.id.TextStatus)).getText().toString());
        gallery.findViewById(R.id.ButtonLayout).performClick();
        assertEquals(before, Prefs.layout);
    }

    @Test
    public void tabMenuOpensAndItsItemsAct() throws Exception {
        Gallery gallery = open(null);
        gallery.findViewById(R.id.ButtonMenu).performClick();
        assertTrue(gallery.tabMenu.isShowing());

        // Message.obtain(handler, what, obj) boxes the second number as obj. Message 511 with 0
        // starts PrefsActivity, and with 1 it shows a dialog whose positive button reads the
        // upgrade label.
        gallery.handler.handleMessage(Message.obtain(gallery.handler, 511, 0));
        assertEquals(PrefsActivity.class.getName(), shadowOf(gallery).getNextStartedActivity().getComponent().getClassName());

        gallery.handler.handleMessage(Message.obtain(gallery.handler, 511, 1));
        assertEquals(gallery.getString(R.string.tp_menu_upgrade), ShadowAlertDialog.getLatestAlertDialog()
                .getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        new UpgradeClickListener(gallery).onClick(null, 0);
        // Here the upgrade listener is checked only for setting awaitingVersionCheck; the test
        // does not wait for the check itself.
        assertTrue(gallery.awaitingVersionCheck);

        // Message 510 with 2 is sent only once CacheIndex no longer reports status 3, and it must
        // show the index refresh dialog.
        waitFor(() -> CacheIndex.getStatus() != 3, 10);
        gallery.handler.handleMessage(Message.obtain(gallery.handler, 510, 2));
        AlertDialog refresh = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(gallery.getString(R.string.tp_dialog_index_refresh_message), shadowOf(refresh).getMessage().toString());
    }

    @Test
    public void refreshDropsAVideoDeletedFromTheCard() throws Exception {
        IndexTestSupport.makeFile(movies, "Keep.mp4", 60000);
        File gone = IndexTestSupport.makeFile(movies, "Gone.avi", 60000);
        Gallery gallery = openWithVideos(null, 2);
        // The deletion waits until the index, the snapshot refresh and any gallery refresh are all
        // idle, so the refresh under test is the one that sees the file gone.
        waitFor(() -> CacheIndex.getStatus() != 3 && !SnapshotUtil.isRefreshCacheStatus() && !refreshRunning(), 15);
        assertTrue(gone.delete());
        new RefreshIndexClickListener(gallery).onClick(null, 0);
        waitFor(() -> !refreshRunning() && gallery.results.size() == 1, 15);
        // The deleted path must leave the index as well as the list.
        assertFalse(CacheIndex.contains(gone.getAbsolutePath()));
    }

    @Test
    public void aStorageScanDuringTheThumbnailRefreshLeavesTheIndexReportingToTheList() throws Exception {
        Gallery gallery = open(null);
        waitFor(() -> CacheIndex.getStatus() != 3 && !refreshRunning(), 15);
        ShadowLooper.idleMainLooper();
        // Marking the thumbnail refresh as running and holding the CacheIndex monitor puts the
        // gallery's reload where it would be during a real refresh. The finally block clears the
        // flag so that later tests do not see it.
        SnapshotUtil.setRefreshCacheStatus(true);
        try {
            // Holding the index as the running refresh does: a reload started now waits for it.
            synchronized (CacheIndex.class) {
                // Message 2 is handled on the test thread; after 300 ms the static handler of
                // CacheIndex must not have become the gallery's handler.
                gallery.handler.handleMessage(Message.obtain(gallery.handler, 2));
                Thread.sleep(300);
                assertNotSame(gallery.handler, ReflectionHelpers.getStaticField(CacheIndex.class, "handler"));
            }
        } finally {
            SnapshotUtil.setRefreshCacheStatus(false);
        }
    }

    @Test
    public void emptyStorageShowsThePromptWithHotLinks() throws Exception {
        // The Movies folder exists but is empty, so the prompt reports no files rather than no
        // storage.
        movies.mkdirs();
        Gallery gallery = open(null);
        TextView prompt = (TextView) gallery.findViewById(R.id.PromptNoItem);
        waitFor(() -> prompt.getText().toString().equals(gallery.getString(R.string.tp_prompt_no_file_found)), 15);
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.PromptNoItemPanel).getVisibility());
        // The hot-link grid must offer at least one entry alongside the prompt.
        assertTrue(((GridView) gallery.findViewById(R.id.HotLinkEntries)).getAdapter().getCount() > 0);
    }

    @Test
    public void aMountBroadcastReloadsTheList() throws Exception {
        IndexTestSupport.makeFile(movies, "One.mp4", 60000);
        Gallery gallery = openWithVideos(null, 1);
        // Two.mp4 is added after the first listing, so only the reload can show it.
        IndexTestSupport.makeFile(movies, "Two.mp4", 60000);
        // A folder of pictures in the media store with a video among them.
        IndexTestSupport.makeFile(new File(movies, "pics"), "Clip.mp4", 60000);
        // a.png goes through the media scanner so that the pics folder is known to the media
        // store; Clip.mp4 beside it is never scanned.
        scanPicture(IndexTestSupport.makeFile(new File(movies, "pics"), "a.png", 60000));
        new com.norbelia.android.player.app.cache.BootReceiver().onReceive(gallery,
                new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(movies.getParentFile())));
        // Titles are compared as a set, so the three rows may arrive in any order; with exactly
        // three rows expected, a.png must not appear.
        Set<String> videos = new HashSet<>(Arrays.asList("One.mp4", "Two.mp4", "Clip.mp4"));
        waitFor(() -> gallery.results.size() == 3
                && videos.equals(new HashSet<>(Arrays.asList(title(gallery, 0), title(gallery, 1), title(gallery, 2)))), 15);
    }

    /** A picture that another app saved and had the media scanner put in the media store. */
    private static void scanPicture(File picture) {
        // The one-element array lets the callbacks reach the connection created in the same
        // statement. connect() leads to onMediaScannerConnected, which scans the file as
        // image/png, and onScanCompleted disconnects. Idling the main looper lets these callbacks
        // run before the method returns.
        MediaScannerConnection[] scanner = new MediaScannerConnection[1];
        scanner[0] = new MediaScannerConnection(RuntimeEnvironment.getApplication(),
                new MediaScannerConnection.MediaScannerConnectionClient() {
                    public void onMediaScannerConnected() {
                        scanner[0].scanFile(picture.getPath(), "image/png");
                    }

                    public void onScanCompleted(String path, Uri uri) {
                        scanner[0].disconnect();
                    }
                });
        scanner[0].connect();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aRemovedCardEmptiesTheScreenToItsPrompt() throws Exception {
        IndexTestSupport.makeFile(movies, "Gone.mp4", 60000);
        Gallery gallery = openWithVideos(null, 1);
        // The storage state is set to removed before the broadcast, so the gallery finds no card
        // when it handles it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        Intent removed = new Intent(Intent.ACTION_MEDIA_REMOVED, Uri.fromFile(movies.getParentFile()));
        // The intent is handed directly to each receiver registered for it, with the gallery as
        // context.
        for (BroadcastReceiver receiver : shadowOf(gallery.getApplication()).getReceiversForIntent(removed)) {
            receiver.onReceive(gallery, removed); // the gallery's own, registered as it starts
        }
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.PromptNoItemPanel).getVisibility());
        assertEquals(gallery.getString(R.string.tp_prompt_no_sdcard_found),
                ((TextView) gallery.findViewById(R.id.PromptNoItem)).getText().toString());
    }

    @Test
    public void restoreReplaysTheFirstRowWithoutHistory() throws Exception {
        File video = IndexTestSupport.makeFile(movies, "Again.mp4", 60000);
        Gallery gallery = openWithVideos(null, 1);
        // With no play history, the restore button plays the first row, which here is the only
        // video.
        gallery.findViewById(R.id.ButtonRestoreVideo).performClick();
        Intent play = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Uri.fromFile(video), play.getData());
    }

    @Test
    public void firstLaunchShowsTheIntroductionAndHelpUsPromptHasThreeChoices() throws Exception {
        // The flag is set before the gallery opens, so the introduction dialog appears during
        // startup.
        Prefs.firstLaunch = true;
        Gallery gallery = open(null);
        assertEquals(gallery.getString(R.string.tp_dialog_first_launch_introduction),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Message 316 carries a Long 0 as obj; the help-us dialog it opens offers a later-on
        // choice as its negative button.
        gallery.handler.handleMessage(Message.obtain(gallery.handler, 316, Long.valueOf(0)));
        AlertDialog helpUs = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(gallery.getString(R.string.tp_dialog_help_us), shadowOf(helpUs).getMessage().toString());
        assertEquals(gallery.getString(R.string.tp_dialog_later_on),
                helpUs.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
    }

    @Test
    public void rotationRecountsTheColumns() throws Exception {
        org.robolectric.android.controller.ActivityController<Gallery> controller =
                Robolectric.buildActivity(Gallery.class).setup();
        // The layout is forced to grid mode 0 before the configuration changes, and each change
        // recounts the column width.
        Prefs.layout = 0;
        org.robolectric.RuntimeEnvironment.setQualifiers("w800dp-h480dp-land");
        controller.configurationChange();
        // Three columns across 800 pixels.
        assertEquals(266, controller.get().listView.getRequestedColumnWidth());
        org.robolectric.RuntimeEnvironment.setQualifiers("w320dp-h470dp-port");
        controller.configurationChange();
        // Two columns across 320 pixels.
        assertEquals(160, controller.get().listView.getRequestedColumnWidth());
    }

    @Test
    public void folderRangeDialogExcludesAnUncheckedFolder() throws Exception {
        IndexTestSupport.makeFile(movies, "Range.mp4", 60000);
        Gallery gallery = openWithVideos(null, 1);
        // Message 510 with 0 opens the folder range dialog; its first item names the folder with
        // its video count, here (1), and starts checked.
        gallery.handler.handleMessage(Message.obtain(gallery.handler, 510, 0));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getItems()[0].toString().endsWith(" (1)"));
        assertTrue(gallery.folderChecked[0]);

        // Unchecking item 0 and confirming creates a .skip directory inside the Movies folder.
        new FolderCheckedListener(gallery).onClick(dialog, 0, false);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(new File(movies, ".skip").isDirectory());
    }

    @Test
    public void thumbnailProgressOpensADialogThatClosesWhenDone() throws Exception {
        Gallery gallery = open(null);
        // Message 131 carries the progress in arg1, the total in arg2 and the file name in obj;
        // the first one opens a progress dialog with a max of 3.
        gallery.dispatchStatusMessage(Message.obtain(null, 131, 0, 3, "a.mp4"));
        android.app.ProgressDialog progress = (android.app.ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertEquals(3, progress.getMax());
        gallery.dispatchStatusMessage(Message.obtain(null, 131, 2, 3, "b.mp4"));
        assertEquals(2, progress.getProgress());
        // The status line shows progress/total - name, here 2/3 - b.mp4.
        assertEquals("2/3 - b.mp4", ((TextView) gallery.findViewById(R.id.TextStatus)).getText().toString());
        // Progress reaching the total, 3 of 3, closes the dialog.
        gallery.dispatchStatusMessage(Message.obtain(null, 131, 3, 3, "c.mp4"));
        assertFalse(progress.isShowing());
    }

    @Test
    public void sortDialogOrdersAscendingOrDescending() throws Exception {
        IndexTestSupport.makeFile(movies, "Alpha.mp4", 60000);
        IndexTestSupport.makeFile(movies, "Beta.mp4", 60000);
        Gallery gallery = openWithVideos(null, 2);
        // The search model must exist before the matcher mode and the sort are applied to it.
        waitFor(() -> gallery.searchModel != null, 1);
        gallery.setMatcherMode(0);
        // The descend listener of dialog 3 puts Beta first; its cancel listener brings Alpha back
        // to the top.
        new SortDescendClickListener(gallery).onClick(gallery.onCreateDialog(3), 0);
        assertEquals("Beta.mp4", title(gallery, 0));
        new CancelDialogClickListener(gallery).onClick(gallery.onCreateDialog(3), 0);
        assertEquals("Alpha.mp4", title(gallery, 0));
    }

    @Test
    public void helpUsButtonsRecordTheTimeAndOpenTheirScreen() throws Exception {
        Gallery gallery = open(null);
        // The last help-us time is set to 0 first, so a positive value proves that the later
        // button wrote it.
        Prefs.setLastHelpUs(0);
        new HelpUsLaterClickListener(gallery, gallery).onClick(null, 0);
        assertTrue(Prefs.getLastHelpUs() > 0);
        new HelpUsShareClickListener(gallery, gallery).onClick(null, 0);
        assertEquals("com.norbelia.android.player.app.misc.ShareActivity",
                shadowOf(gallery).getNextStartedActivity().getComponent().getClassName());
    }
}
