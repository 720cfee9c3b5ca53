/*
 * Exercises ConsoleActivity end to end on files under the Movies folder of mounted external
 * storage, playing them for device time by advancing the main looper's clock with idle. play opens
 * a file through an ACTION_VIEW intent, optionally with a "using" extra that picks the engine. It
 * keeps the controller so leave can finish it, and idles one second before returning. media writes
 * a blank file of the given length in seconds, mp4 adds a header with a video size and sound
 * tracks, and touch, twoFingers and callState produce input and phone events. Many checks read
 * static fields of ConsoleActivity and AppConfig, so setUp resets the error flags and one test
 * restores incomingPhone in finally.
 */
package com.norbelia.android.player.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;


import com.norbelia.android.player.cache.AppConfig;
import com.norbelia.android.player.ui.VideoView;
import com.norbelia.stubs.FileDownloadHost;


import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import org.robolectric.shadows.ShadowEnvironment;

/** The player screen's jobs, played on the stand-in player (1 s of media = 125,000 bytes). */
@RunWith(RobolectricTestRunner.class)
public class PlayerConsoleTest {
    private File dir;
    private ActivityController<ConsoleActivity> controller;

    @Before
    public void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Each test is a fresh process: no error of an earlier program is remembered.
        AppConfig.playbackException = false;
        AppConfig.restartTimes = 0;

        // Created here so media and mp4 can write into it.
        dir = new File(Environment.getExternalStorageDirectory(), "Movies");
        dir.mkdirs();
    }

    @After
    public void leave() {
        // Finishes a screen that is still open and idles, so its teardown runs before the next
        // test.
        if (controller != null && !controller.get().isDestroyed()) {
            controller.get().finish();
            idle(100);
        }
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private File media(String name, int seconds) throws IOException {
        File f = new File(dir, name);
        try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
            // Only the length matters: 60 seconds gives 7,500,000 zero bytes.
            raf.setLength(seconds * 125000L);
        }
        return f;
    }

    /** An MP4 header with a video track of w x h and the given number of sound tracks. */
    private File mp4(String name, int w, int h, int sounds, int seconds) throws IOException {
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // One 92-byte block whose bytes 4 to 7 name the box, with width and height as two
            // big-endian bytes at 84–85 and 88–89; 320, for example, is written as 1 and 64.
            byte[] tkhd = new byte[92];
            tkhd[4] = 't'; tkhd[5] = 'k'; tkhd[6] = 'h'; tkhd[7] = 'd';
            tkhd[84] = (byte) (w >> 8); tkhd[85] = (byte) w;
            tkhd[88] = (byte) (h >> 8); tkhd[89] = (byte) h;
            out.write(tkhd);
            // One fixed 24-byte record per sound track.
            for (int i = 0; i < sounds; i++) {
                out.write(new byte[] {0, 0, 0, 24, 'h', 'd', 'l', 'r', 0, 0, 0, 0, 0, 0, 0, 0, 's', 'o', 'u', 'n', 0, 0, 0, 0});
            }
            // The media bytes follow the header, so duration uses the same bytes-per-second rule
            // as media.
            out.write(new byte[seconds * 125000]);
        }
        return f;
    }

    private ConsoleActivity play(File f, int using) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(f),
                RuntimeEnvironment.getApplication(), ConsoleActivity.class);
        // A value of 0 or less leaves the extra unset.
        if (using > 0) {
            intent.putExtra("using", using);
        }
        controller = Robolectric.buildActivity(ConsoleActivity.class, intent).setup();
        // One second of device time for the player to open and start.
        idle(1000);
        return controller.get();
    }

    private static void touch(View v, int action) {
        long now = SystemClock.uptimeMillis();
        // A single pointer at (1, 1), with the same down time and event time.
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void opensAFileAndPlaysItInDeviceTime() throws Exception {
        ConsoleActivity a = play(media("clip.mp4", 60), 1);
        assertTrue(a.videoView.isPlaying());
        // 60 seconds of bytes gives a duration of 60000 ms.
        assertEquals(60000, a.durationMs);
        idle(5000);
        long pos = a.videoView.getCurrentPosition();
        // After 5 s of idling, the position lies between 5 and 7 s, so playback follows the
        // looper's clock.
        assertTrue("position " + pos, pos >= 5000 && pos < 7000);
        assertEquals("01:00", a.endTimeText.getText().toString());
        assertNotEquals("00:00", a.startTimeText.getText().toString());
    }

    @Test
    public void playButtonPausesAndResumes() throws Exception {
        ConsoleActivity a = play(media("clip.mp4", 60), 1);
        a.playButton.performClick();
        assertFalse(a.videoView.isPlaying());
        long paused = a.videoView.getCurrentPosition();
        idle(3000);
        // No movement during three seconds of pause.
        assertEquals(paused, a.videoView.getCurrentPosition());
        a.playButton.performClick();
        idle(2000);
        assertTrue(a.videoView.isPlaying());
        assertTrue(a.videoView.getCurrentPosition() >= paused + 2000);
    }

    @Test
    public void forwardAndRewindButtonsSeekByOneStep() throws Exception {
        // 600 s long, so one forward step cannot reach the end.
        ConsoleActivity a = play(media("clip.mp4", 600), 1);
        View forward = a.consoleBarPopup.getContentView().findViewById(R.id.forward);
        long before = a.videoView.getCurrentPosition();
        touch(forward, MotionEvent.ACTION_DOWN);
        touch(forward, MotionEvent.ACTION_UP);
        idle(100);
        long after = a.videoView.getCurrentPosition();
        // lastProgress is the step size; the 200 ms margin allows for rounding and for time
        // passing between reads.
        assertTrue(before + " -> " + after, after >= before + a.lastProgress - 200 && a.lastProgress > 0);
        View rewind = a.consoleBarPopup.getContentView().findViewById(R.id.rewind);
        touch(rewind, MotionEvent.ACTION_DOWN);
        touch(rewind, MotionEvent.ACTION_UP);
        idle(100);
        assertTrue(a.videoView.getCurrentPosition() < after);
    }

    @Test
    public void twoHoldsOfForwardInOneSessionMoveByTheSameSteps() throws Exception {
        ConsoleActivity a = play(media("clip.mp4", 40), 1);
        // Paused, so the position does not drift while the holds are measured.
        a.playButton.performClick();
        View forward = a.consoleBarPopup.getContentView().findViewById(R.id.forward);
        long[] moved = new long[2];
        for (int hold = 0; hold < 2; hold++) {
            touch(forward, MotionEvent.ACTION_DOWN);
            // gestureSeekPosition at the press marks where the hold starts, and
            // pendingSeekPosition at release marks where it ends.
            long start = a.gestureSeekPosition;
            idle(900);
            touch(forward, MotionEvent.ACTION_UP);
            moved[hold] = a.pendingSeekPosition - start;
            // Half a second between holds, so the second hold starts fresh within the same
            // session.
            idle(500);
        }
        // A 900 ms hold moves more than one step but less than three times lastSeekTime, and the
        // second hold must match the first exactly.
        assertTrue("first hold " + moved[0], moved[0] > a.lastProgress && moved[0] < 3 * a.lastSeekTime);
        assertEquals(moved[0], moved[1]);
    }

    @Test
    public void menuKeyShowsAndHidesTheBars() throws Exception {
        ConsoleActivity a = play(media("clip.mp4", 60), 1);
        boolean shown = a.consoleBarPopup.isShowing();
        // Menu acts on key up; each press flips whether the bar popup shows.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        assertEquals(!shown, a.consoleBarPopup.isShowing());
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        assertEquals(shown, a.consoleBarPopup.isShowing());
    }

    @Test
    public void backFirstHidesTheBarsThenLeaves() throws Exception {
        ConsoleActivity a = play(media("clip.mp4", 60), 1);
        for (int press = 0; press < 2; press++) {
            assertFalse(a.isFinishing());
            long now = SystemClock.uptimeMillis();
            // Down and up with the same time make one short press: the first hides the bars and
            // the second finishes the screen.
            a.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
            a.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
            idle(500);
        }
        assertTrue(a.isFinishing());
    }

    @Test
    public void screenButtonCyclesTheSizeModes() throws Exception {
        ConsoleActivity a = play(media("clip.mp4", 60), 1);
        View screen = a.consoleBarPopup.getContentView().findViewById(R.id.screen);
        int first = ConsoleActivity.screenFlag;
        screen.performClick();
        // Each click adds one, and 114 wraps to 109, so six clicks in all bring the flag back to
        // its start.
        assertEquals(first == 114 ? 109 : first + 1, ConsoleActivity.screenFlag);
        for (int i = 0; i < 5; i++) {
            screen.performClick();
        }
        assertEquals(first, ConsoleActivity.screenFlag);
    }

    @Test
    public void volumeKeysMoveTheMusicStreamOneStep() throws Exception {
        ConsoleActivity a = play(media("clip.mp4", 60), 1);
        AudioManager am = (AudioManager) a.getSystemService(Context.AUDIO_SERVICE);
        // Starts at 5, so one step up and two down land on 6 and then 4.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(6, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(4, am.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void lockButtonLocksAndUnlocksTheOrientation() throws Exception {
        ConsoleActivity a = play(media("clip.mp4", 60), 1);
        boolean locked = ConsoleActivity.screenLocked;
        a.screenLockButton.performClick();
        assertEquals(!locked, ConsoleActivity.screenLocked);
        // Locked asks for portrait, and unlocked asks for sensor orientation.
        assertEquals(ConsoleActivity.screenLocked ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                : ActivityInfo.SCREEN_ORIENTATION_SENSOR, a.getRequestedOrientation());
        a.screenLockButton.performClick();
        assertEquals(locked, ConsoleActivity.screenLocked);
    }

    @Test
    public void subtitleButtonCyclesTheFilesBesideTheVideo() throws Exception {
        // film.srt and film.en.ass share the video's base name while other.srt does not, so two
        // files are found.
        new FileOutputStream(new File(dir, "film.srt")).close();
        new FileOutputStream(new File(dir, "film.en.ass")).close();
        new FileOutputStream(new File(dir, "other.srt")).close();
        ConsoleActivity a = play(media("film.mp4", 60), 2);
        assertEquals(2, a.subtitleFiles.length);
        View top = a.audioStreamPanel.getRootView();
        View button = top.findViewById(R.id.subtitle);
        // Forced to -1 so the first click picks the first file; three clicks run through both
        // files and back to -1, when the total shows without its slash.
        ConsoleActivity.subtitleIndex = -1;
        button.performClick();
        assertEquals("/2", text(top, R.id.subtitle_total));
        assertEquals("1", text(top, R.id.subtitle_current));
        button.performClick();
        button.performClick();
        assertEquals(-1, ConsoleActivity.subtitleIndex);
        assertEquals("2", text(top, R.id.subtitle_total));
    }

    @Test
    public void audioButtonSwitchesToTheNextTrack() throws Exception {
        // A 320x240 header with two sound tracks, played with using 2.
        ConsoleActivity a = play(mp4("duo.mp4", 320, 240, 2, 30), 2);
        assertEquals(320, a.videoView.getVideoWidth());
        assertEquals(View.VISIBLE, a.audioStreamPanel.getVisibility());
        // The track index is zero-based but the panel shows it one-based; a second click wraps
        // from 1 back to 0.
        a.audioStreamButton.performClick();
        assertEquals(1, a.videoView.getAudioStreamCurrent());
        assertEquals("2", text(a.audioStreamPanel, R.id.audio_stream_current));
        a.audioStreamButton.performClick();
        assertEquals(0, a.videoView.getAudioStreamCurrent());
    }

    @Test
    public void leavingTheScreenPausesWithANotificationAndComingBackResumes() throws Exception {
        ConsoleActivity a = play(media("clip.mp4", 60), 1);
        idle(2000);
        // Pausing the activity stops playback and posts exactly one notification.
        controller.pause();
        assertFalse(a.videoView.isPlaying());
        NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        // The stored position is at least the two seconds played.
        long saved = ConsoleActivity.playingMediaModel.getDownloaded();
        assertTrue(saved >= 2000);
        controller.resume();
        idle(2000);
        assertTrue(a.videoView.isPlaying());
        assertTrue(a.videoView.getCurrentPosition() >= saved);
    }

    @Test
    public void theEndOfTheProgramClosesTheScreen() throws Exception {
        // Three seconds long: still open after 3 s of device time (1 s in play plus 2), finished
        // after 6 s.
        ConsoleActivity a = play(media("short.mp4", 3), 1);
        idle(2000);
        assertFalse(a.isFinishing());
        idle(3000);
        assertTrue(a.isFinishing());
        assertTrue(VideoView.mTPlayer == null || !VideoView.mTPlayer.isPlaying());

    }

    @Test
    public void anEmptySourceOnTheSoftwareEngineShowsItsErrorAndCloses() throws Exception {
        // A zero-length file with using 2 shows the second entry of the error array, and the
        // screen closes within 5.5 s.
        play(media("empty.mp4", 0), 2);
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        String[] errors = controller.get().getResources().getStringArray(R.array.tp_error_ffmpeg_player);
        assertTrue(message, message.contains(errors[1]));
        idle(5500);
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void aNativeEngineFailureRetriesOnTheSoftwareEngine() throws Exception {
        // With using 1, the same empty file switches AppConfig.playerType to 2 and ends on the
        // same error.
        play(media("empty.mp4", 0), 1);
        idle(2000);
        assertEquals(2, AppConfig.playerType);
        String[] errors = controller.get().getResources().getStringArray(R.array.tp_error_ffmpeg_player);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains(errors[1]));
    }

    @Test
    public void aSecondOpeningResumesWhereTheFirstLeftOff() throws Exception {
        // The gallery loads the play history when the app starts.
        com.norbelia.android.player.index.HistoryManager.getInstance().deserialize();
        File f = media("clip.mp4", 60);
        play(f, 1);
        // About 20 s of play, so the second opening must resume between 19 and 25 s.
        idle(20000);
        controller.pause().stop();
        controller.get().finish();
        idle(1000);
        ConsoleActivity b = play(f, 1);
        long pos = b.videoView.getCurrentPosition();
        assertTrue("resumed at " + pos, pos >= 19000 && pos < 25000);
    }

    @Test
    public void aSeekWhilePausedWaitsForPlay() throws Exception {
        ConsoleActivity a = play(media("clip.mp4", 600), 1);
        // While paused, a forward step is held back: the position stays put until play resumes,
        // then jumps by about one step.
        a.playButton.performClick();
        long paused = a.videoView.getCurrentPosition();
        View forward = a.consoleBarPopup.getContentView().findViewById(R.id.forward);
        touch(forward, MotionEvent.ACTION_DOWN);
        touch(forward, MotionEvent.ACTION_UP);
        idle(500);
        assertEquals(paused, a.videoView.getCurrentPosition());
        a.playButton.performClick();
        idle(100);
        assertTrue(a.videoView.getCurrentPosition() >= paused + a.lastProgress - 200);
    }

    /**
     * Two pointers with ids 0 and 1 on the row y = 150, starting at x = 200 and spacing pixels
     * apart.
     */
    private static MotionEvent twoFingers(int action, float spacing) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 200 + i * spacing;
            coords[i].y = 150;
        }
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    @Config(qualifiers = "land")
    public void pinchingInFromFillPicksTheLargerOfOriginalSizeAndKeepAspect() throws Exception {
        // Landscape, with a 320x240 video and one sound track.
        ConsoleActivity a = play(mp4("small.mp4", 320, 240, 1, 30), 1);
        // the first finger lifted first, then the second one
        for (int up : new int[] {MotionEvent.ACTION_POINTER_UP,
                MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)}) {
            // Reset to 109 before each pinch, because the pinch changes this static flag.
            ConsoleActivity.screenFlag = 109;
            long now = SystemClock.uptimeMillis();
            // Down at (200, 150), a move with the fingers 200 apart, then a lift with them 100
            // apart, so the fingers closed in; each pass lifts a different finger first.
            a.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 200, 150, 0));
            a.onTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, 200));
            a.onTouchEvent(twoFingers(up, 100));
            // 320x240 shown as is covers less of the screen than kept to aspect.
            assertEquals(111, ConsoleActivity.screenFlag);
        }
    }

    @Test
    public void aMultiSegmentProgramPlaysEverySegmentInTurn() throws Exception {
        media("a.mp4", 2);
        media("b.mp4", 3);
        FileDownloadHost host = FileDownloadHost.start(dir, 0);
        try {
            String base = "http://127.0.0.1:" + host.port() + "/";
            // The two segment URLs are joined by #TTMN# in one data URI.
            controller = Robolectric.buildActivity(ConsoleActivity.class, new Intent(Intent.ACTION_VIEW,
                    Uri.parse(base + "a.mp4#TTMN#" + base + "b.mp4"), RuntimeEnvironment.getApplication(),
                    ConsoleActivity.class)).setup();
            idle(1000);
            ConsoleActivity a = controller.get();
            assertEquals(base + "a.mp4", a.videoView.mUri);
            // a.mp4 is 2 s long, so by 3.5 s b.mp4 is playing; its 3 s end by 7.5 s and close the
            // screen.
            idle(2500);
            assertEquals(base + "b.mp4", a.videoView.mUri);
            assertFalse(a.isFinishing());
            idle(4000);
            assertTrue(a.isFinishing());

        } finally {
            host.stop();
        }
    }

    @Test
    public void aStreamWithAnEncodedDollarInItsPathPlaysTheDecodedFile() throws Exception {
        // The file's name holds a literal $, which is requested as %24.
        media("a$b.mp4", 30);
        FileDownloadHost host = FileDownloadHost.start(dir, 0);
        try {
            String base = "http://127.0.0.1:" + host.port() + "/";
            controller = Robolectric.buildActivity(ConsoleActivity.class, new Intent(Intent.ACTION_VIEW,
                    Uri.parse(base + "a%24b.mp4"), RuntimeEnvironment.getApplication(),
                    ConsoleActivity.class)).setup();
            idle(1000);
            ConsoleActivity a = controller.get();
            // The player's URI holds the decoded $.
            assertEquals(base + "a$b.mp4", a.videoView.mUri);
            assertTrue(a.videoView.isPlaying());
        } finally {
            host.stop();
        }
    }

    private static void callState(ConsoleActivity a, int state) {
        TelephonyManager phone = (TelephonyManager) a.getSystemService(Context.TELEPHONY_SERVICE);
        // Sets the call state on the shadow, then sends the broadcast the activity listens for;
        // 500 ms of idling lets it react.
        shadowOf(phone).setCallState(state);
        a.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        idle(500);
    }

    @Test
    public void aCallThatRingsAndEndsResumesOnlyWhatWasPlaying() throws Exception {
        try {
            ConsoleActivity a = play(media("clip.mp4", 60), 1);
            // First case: already paused, so ringing and then idle must leave it paused at the
            // same position; second case: playing, so ringing pauses it and idle resumes it.
            a.playButton.performClick();
            long paused = a.videoView.getCurrentPosition();
            callState(a, TelephonyManager.CALL_STATE_RINGING);
            callState(a, TelephonyManager.CALL_STATE_IDLE);
            idle(2000);
            assertFalse(a.videoView.isPlaying());
            assertEquals(paused, a.videoView.getCurrentPosition());

            a.playButton.performClick();
            idle(500);
            assertTrue(a.videoView.isPlaying());
            callState(a, TelephonyManager.CALL_STATE_RINGING);
            assertFalse(a.videoView.isPlaying());
            callState(a, TelephonyManager.CALL_STATE_IDLE);
            assertTrue(a.videoView.isPlaying());
        } finally {
            // A static flag the calls may leave set; it is reset so other tests do not start
            // inside a call.
            ConsoleActivity.incomingPhone = false;
        }
    }

    @Test
    public void intentsThatCannotBePlayedCloseTheScreen() throws Exception {



        // An ftp scheme, a text file and a missing file must each finish the screen within one
        // second.
        for (Uri uri : new Uri[] {Uri.parse("ftp://host/a.mp4"), Uri.fromFile(media("notes.txt", 1)),
                Uri.fromFile(new File(dir, "missing.mp4"))}) {
            controller = Robolectric.buildActivity(ConsoleActivity.class,
                    new Intent(Intent.ACTION_VIEW, uri, RuntimeEnvironment.getApplication(),
                            ConsoleActivity.class)).setup();
            idle(1000);
            assertTrue(uri.toString(), controller.get().isFinishing());
        }
    }
}
