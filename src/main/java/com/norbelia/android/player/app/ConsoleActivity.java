/*
 * Runs a full-screen media player. An ACTION_VIEW intent is parsed into a MediaModel, which also
 * picks a playback engine and a cleaned-up URL. The views and popup control bars are then built,
 * and playback is driven through delayed handler messages identified by numeric what codes.
 * onCreate and startProgram run the same setup sequence: they reset the static playback state,
 * measure the display, inflate tp_console, call initViews, load history and post 1021, 1031 or
 * 1032, and 1001. onNewIntent and onResume decide whether to start a new program, restart a
 * stopped one or resume a suspended one. Touch, keys and buttons adjust volume, brightness, seek
 * position and the screen-fit flag, and report them through the prompt text. Playback can be
 * handed to a remote device through RemotePlayer, whose callbacks come back as messages 1093 to
 * 1095, and finish tears everything down before the handler is dropped.
 */
package com.norbelia.android.player.app;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.dolby.DolbyMobileAudioEffectClient;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.b.device.DeviceListener;
import com.b.device.DeviceManager;
import com.b.device.PlaybackListener;
import com.b.device.RemotePlayer;
import com.b.device.Settings2;
import com.norbelia.android.player.appmanager.HistoryManager;
import com.norbelia.android.player.cache.AppConfig;
import com.norbelia.android.player.cache.DownloadSettings;
import com.norbelia.android.player.index.NetworkPlaySettings;
import com.norbelia.android.player.index.Prefs;
import com.norbelia.android.player.index.Statistics;
import com.norbelia.android.player.media.DeviceCompat;
import com.norbelia.android.player.media.FileInfo;
import com.norbelia.android.player.media.MimeTypeRegistry;
import com.norbelia.android.player.media.ProbeUtil;
import com.norbelia.android.player.media.TLog;
import com.norbelia.android.player.media.TimeFormatter;
import com.norbelia.android.player.media.UrlUtil;
import com.norbelia.android.player.media.VideoStore;
import com.norbelia.android.player.model.MediaModel;
import com.norbelia.android.player.service.cache.SnapshotUtil;
import com.norbelia.android.player.service.notify.PlayerBroadcaster;
import com.norbelia.media.CodecLoader;

import com.norbelia.android.player.ui.VideoView;

import dalvik.system.VMRuntime;

import java.io.File;
import java.io.IOException;

/**
 * Full-screen player activity. Much of its state is static, so it outlives this instance and is
 * shared with the next one. The static helpers below take the activity as a parameter. Most work
 * is scheduled as handler messages identified by what codes, and removeAllMessages must list
 * every code posted here.
 */
public class ConsoleActivity extends BaseActivity
	implements DeviceListener, PlaybackListener
{
	private static final String s_tag = "<ConsoleActivity>";

	/** MediaModel parsed from the latest intent */
	protected static MediaModel intentMediaModel = null;

	/** MediaModel of the running program */
	public static MediaModel playingMediaModel = null;
	
	/** Whether this program was started by another application */
	static boolean fromOtherApp = false;
	
	/** Whether the system displays time in 24-hour format */
	static boolean is24HourFormat = false;
	
	/** Flag for muted audio stream */
	private static boolean streamMuted = false;

	/** Flag for screen off */
	static boolean screenOff = false;
	
	/** Flag for an incoming call */
	static boolean incomingPhone = false;

	/**
	 * Set by updateDisplayMetrics in onCreate, startProgram and onConfigurationChanged. They stay
	 * 0 until the first measurement, and the gesture helpers check them before dividing.
	 */
	public static int screenHeight = 0;
	
	/**
	 * Compared with screenHeight throughout this class to tell landscape from portrait:
	 * hideConsoleBars, promptScreenFlag, toggleConsoleBar and showConsoleBar treat width greater
	 * than height as landscape.
	 */
	public static int screenWidth = 0;
	
	/**
	 * Written by updateDisplayMetrics from the default display; bitsPerPixel comes from
	 * PixelFormat.getPixelFormatInfo for that format, and in this class both are only written and
	 * logged.
	 */
	public static int pixelFormat = 0;
	public static int bitsPerPixel = 0;
	
	/** Device model and system version for fault reports */
	public static String deviceName = Build.MODEL;
	public static String systemVersion = Build.VERSION.RELEASE;
	
	/** Requested screen orientation (ActivityInfo.SCREEN_ORIENTATION_*) */
	static int orientationMode = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
	/**
	 * Derived in initViews from orientationMode: true for a fixed landscape or portrait mode,
	 * false for sensor or any other value. It chooses the lock or unlock icon on the lock button.
	 */
	static boolean screenLocked = false;
	/**
	 * Shared lifecycle state exposed through getStatus and setStatus. onCreate and onResume set
	 * launched, the back key moves launched or running to notify_quit, and finish ends at
	 * shutdown. The back key only starts quitting from launched or running.
	 */
	private static PlaybackStatus status = PlaybackStatus.uninitialized;
	
	public static boolean stopRequested = false;

	/** <ul><li>111: keep aspect ratio</li>
	 *		<li>109: fill screen</li>
	 *		<li>110: original size</li>
	 *		<li>112: 4:3</li>
	 *		<li>113: 16:9</li>
	 *		<li>114: 16:10</li></ul>	
	 **/
	public static int screenFlag = 111;
	
	/** Open or close subtitle */
	static boolean subtitleShown = true;
	
	/** Index of current subtitle */
	static int subtitleIndex = -1;	
	
	/** A seekable program was suspended by onPause() and can be resumed by onResume() */
	static boolean seekableSuspended = false;
	
	/**
	 * Set by onPause when the program could not seek and was stopped rather than paused; onResume
	 * then posts 1052 after 500 ms. onCreate and startProgram clear it before a new start.
	 */
	private static boolean unseekableStopped = false;

	/**
	 * These saved values are reset together by resetPlaybackState, which onCreate, startProgram
	 * and onResume all call, so none of them carries over between starts.
	 */
	static long resumePosition = 0L;
	static long resumeDuration = 0L;
	static int savedVideoWidth = -1;
	static int savedVideoHeight = -1;
	static long savedTimestamp = 0L;
	static long savedElapsed = 0L;
	static int savedIndex = -1;

	/**
	 * Pointer position at ACTION_DOWN; onTouchEvent measures the swipe distance and the vertical
	 * drift of later moves from it.
	 */
	private float touchDownX;
	private float touchDownY;
	/**
	 * Audio effect client bound in onCreate on one device family only and unbound again in
	 * onDestroy; null everywhere else.
	 */
	private DolbyMobileAudioEffectClient dolbyClient = null;
	/**
	 * Copies of the last accepted intent's data and extras. onPause puts them into the paused
	 * notification's intent, so tapping the notification reopens the same program with the same
	 * extras.
	 */
	private Uri currentUri = null;
	private Bundle currentExtras = null;
	
	/**
	 * Reset to 0 by onCreate and startProgram at each program start.
	 */
	int restartCount = 0;
	int maxRetries = 10;
	
	/** Flag for gesture control */
	boolean gestureEnabled = false;
	
	/**
	 * Segment URLs of a multi-part program. handleFfmpegPlayerOnCompletion opens them in order,
	 * and playlistIndex names the segment last handed to the player; a program switch sets them
	 * back to null and 0.
	 */
	String[] playlistUrls = null;
	
	int playlistIndex = 0;
	
	/** Timestamp of program start */
	long lastStartTime = -1L;
	
	/** Timestamp of last gc */
	private long lastGcTime = -1L;
	
	/**
	 * Each flag is set when its receiver is registered in onCreate and cleared by
	 * unregisterReceivers, so that finish and onDestroy can both call it without unregistering a
	 * receiver twice.
	 */
	private boolean batteryReceiverRegistered = false;
	private boolean screenReceiverRegistered = false;
	private boolean phoneReceiverRegistered = false;
	private boolean browserReceiverRegistered = false;
	private boolean downloadReceiverRegistered = false;
	
	/**
	 * Created once in onResume as a screen-bright lock, acquired there whenever it is not held,
	 * and released in onPause.
	 */
	private PowerManager.WakeLock wakeLock = null;
	
	/** Max volume value of current device */
	int maxVolume = 15;
	
	/** Current volume preference, 0 to 100 */
	int volumePercent = 0;
	
	/** Current brightness preference, 10 to 100 */
	int brightnessPercent = 0;
	
	/**
	 * Set through startSeekingByGesture while a scroll moves the position. On ACTION_UP it makes
	 * onTouchEvent seek to gestureSeekPosition, and every ACTION_DOWN clears it.
	 */
	boolean seekingByGesture = false;
	
	/** Flag for horizontal swipe gesture */
	private boolean horizontalSwipe = false;
	
	/** Flag for 2 fingers gesture */
	private boolean pinchStarted = false;
	
	/** Finger spacing when the 2 fingers gesture started */
	private float pinchStartDistance = 0.0F;

	/** Reset on touch down. Set while a multi-touch gesture is in progress. */
	private boolean gestureActive = false;
	
	/** Seek position chosen by gesture or seek buttons */
	long gestureSeekPosition = 0L;
	
	/**
	 * A seek chosen while the player is not playing is parked here instead of being sent to the
	 * player; -1 means nothing is parked.
	 */
	long pendingSeekPosition = -1L;
	
	long lastProgress = 0L;
	long lastSeekTime = 0L;
	long lastUpdateTime = 0L;
	
	/** Step total of a held rewind/forward button, capped at lastSeekTime */
	long seekStepSum = 0L;
	
	/** Rewind/forward is held, so the 1 s tick leaves the bar alone */
	boolean pendingFinish = false;
	
	/** Long-press auto-repeat (1004) of rewind/forward is running */
	boolean configChanged = false;
	
	/** The seek bar is dragged while a remote device plays, so its position reports wait */
	boolean seekPending = false;
	
	/**
	 * -1 until a battery report arrives. initViews applies a known level to the freshly inflated
	 * battery text, so the value survives a layout rebuild.
	 */
	int batteryLevel = -1;
	/**
	 * Program length in milliseconds, -1 until known. seekByButton, seekByGesture and onTouchEvent
	 * only divide by it after checking that it is positive.
	 */
	long durationMs = -1L;
	
	/**
	 * Start position passed to RemotePlayer.start by startRemotePlay; -1 until set.
	 */
	long remoteStartPosition = -1L;
	
	/**
	 * Set when the power, call or end-call key is dispatched. onPause then posts no paused
	 * notification, because the pause came from that key.
	 */
	private boolean exitByKey = false;
	/**
	 * Set through setProgramOver. Like exitByKey and AppConfig.playbackException, it stops onPause
	 * from posting the paused notification.
	 */
	boolean programOver = false;
	long lastCheckTime = 0L;
	/**
	 * When set, the next completion in handleFfmpegPlayerOnCompletion starts intentMediaModel
	 * instead of finishing, and the flag is cleared after startProgram returns.
	 */
	boolean switchingProgram = false;

	/**
	 * Subtitle files that share the video's base name, found by detectSubtitles for local files
	 * only. subtitleIndex indexes into this array, and a null or empty array hides the subtitle
	 * panel.
	 */
	File[] subtitleFiles = null;

	/**
	 * View and popup references. initViews looks them all up again after every setContentView, so
	 * references from an earlier layout must not be kept elsewhere.
	 */
	VideoView videoView = null;
	RelativeLayout loadingLayout = null;
	TextView loadingText = null;
	TextView promptText = null;
	ImageView audioBackground = null;
	private LinearLayout consoleBarLayout = null;
	PopupWindow consoleBarPopup = null;
	TextView startTimeText = null;
	TextView endTimeText = null;
	SeekBar progressBar = null;
	private ImageView screenButton = null;
	private ImageView rewindButton = null;
	ImageView playButton = null;
	private ImageView forwardButton = null;
	ImageView screenLockButton = null;
	private LinearLayout topRightLayout = null;
	private PopupWindow topRightPopup = null;
	private ImageView engineSwitchButton = null;
	private ImageView downloadStreamingButton = null;
	ImageView flingScreenButton = null;
	FrameLayout audioStreamPanel = null;
	ImageView audioStreamButton = null;
	private TextView audioStreamCurrentText = null;
	private TextView audioStreamTotalText = null;
	private FrameLayout subtitlePanel = null;
	private ImageView subtitleButton = null;
	private TextView subtitleCurrentText = null;
	private TextView subtitleTotalText = null;
	private RelativeLayout batteryTimeLayout = null;
	private PopupWindow batteryTimePopup = null;
	TextView batteryText = null;
	TextView systemTimeText = null;
	private TextView displayUriText = null;
	private LinearLayout mediaInfoLayout = null;
	PopupWindow mediaInfoPopup = null;
	private TextView mediaInfoUrlText = null;
	private TextView videoInfoText = null;
	private TextView audioInfoText = null;
	private TextView othersInfoText = null;
	private TextView fpsText = null;
	private TextView downloadText = null;
	private GestureDetector gestureDetector = null;
	/**
	 * Obtained by getMaxVolume and set to null by finish. dispatchKeyEvent ignores all keys while
	 * it is null, and the volume helpers check it before use.
	 */
	AudioManager audioManager = null;
	private NotificationManager notificationManager = null;
	private HistoryManager historyManager = null;
	RemotePlayer remotePlayer = null;
	DeviceManager deviceManager = null;
	ArrayAdapter deviceAdapter = null;
	/**
	 * Local URL and seekability captured by startRemotePlay before local playback stops, so that
	 * resumeLocalPlay can reopen the program here at the remote position.
	 */
	String localPlayUrl = null;
	boolean localCanSeek = true;
	boolean remotePlaying = false;
	boolean remotePaused = false;
	boolean remoteStopped = false;
	/**
	 * Every delayed action of this activity goes through this handler. finish clears its queue and
	 * then sets it to null, and the posting helpers check for null, so posts made after finish are
	 * dropped.
	 */
	Handler handler = new PlayerHandler(this);
	/**
	 * Each receiver is set to null when it is unregistered. The guarded registrations in onCreate
	 * also check for null, so a receiver of this instance is registered at most once.
	 */
	private BroadcastReceiver browserReceiver = new BrowserControlReceiver(this);
	private BroadcastReceiver batteryReceiver = new BatteryReceiver(this);
	private BroadcastReceiver phoneReceiver = new PhoneStateReceiver(this);
	private BroadcastReceiver screenReceiver = new ScreenStateReceiver(this);
	private BroadcastReceiver downloadReceiver = new DownloadReceiver(this);
	/** The prompt currently shows a play position */
	boolean consoleBarVisible = false;
	String downloadMode = "direct";
	String downloadFileName = "temp.ts";
	/**
	 * The finished download. showDownloadCompleteDialog reads its name, size and parent folder, so
	 * it must be set before that dialog is shown.
	 */
	File downloadedFile = null;
	/**
	 * Dialog button listeners created once per instance and handed to the dialogs this activity
	 * builds, such as the play-local and delete-local buttons of the download dialog.
	 */
	DialogInterface.OnClickListener retryListener = new DownloadStartClickListener(this);
	DialogInterface.OnClickListener exitListener = new DownloadStartQuitClickListener(this);
	DialogInterface.OnClickListener continueListener = new StreamingResumeListener(this);
	DialogInterface.OnClickListener switchEngineListener = new DownloadPauseClickListener(this);
	DialogInterface.OnClickListener cancelDownloadListener = new StreamingCancelListener(this);
	DialogInterface.OnClickListener playLocalListener = new OpenFileListener(this);
	DialogInterface.OnClickListener deleteLocalListener = new DeleteLocalListener(this);
	
	
	/**
	 * The keys written here must match those read in restoreScreenSettings; commit writes
	 * synchronously.
	 */
	final void saveScreenSettings() {
		TLog.verbose(s_tag, "saveScreenSettings()..."
						+ "vol: " + volumePercent
						+ ", lim: " + brightnessPercent
						+ ", screen: " + screenFlag
						+ ", subtitle: " + subtitleShown);
		
		// MODE_PRIVATE keeps the file to this app. Each call overwrites all four values, so the
		// latest volume, brightness, screen flag and subtitle choice win.
		SharedPreferences.Editor editor = getSharedPreferences("volume_screen", Context.MODE_PRIVATE).edit();

		editor.putInt("volume", volumePercent);
		editor.putInt("brightness_size", brightnessPercent);
		editor.putInt("screen_size", screenFlag);
		editor.putBoolean("is_subtitle_shown", subtitleShown);
		
		editor.commit();
	}	
	
	
	/**
	 * Only dismisses the popup. Unlike dismissPopups it keeps the reference, so showMediaInfo can
	 * show the same panel again.
	 */
	final void dismissMediaInfo() {
		if (mediaInfoPopup != null && mediaInfoPopup.isShowing()) {
			mediaInfoPopup.dismiss();
		}
	}
	
	
	/**
	 * Lets the helper classes show the bars for the standard 5 seconds without reaching the
	 * private showConsoleBar.
	 */
	static void showConsoleBarDefault(ConsoleActivity activity) {
		activity.showConsoleBar(5000);
	}
	
	
	/**
	 * Hides the prompt text. If the prompt was showing a seek position, consoleBarVisible is
	 * cleared too, so updateTimeText stops copying the time into it.
	 */
	final void hidePrompt() {
		if (promptText != null) {
			promptText.setVisibility(View.GONE);

			if (consoleBarVisible) {
				setSubtitleVisible(false);
			}
		}
	}
	
	
	/** Update the audio background visibility.
	 * 
	 * @see VideoView#isPureAudio()
	 */
	final void setAudioBackgroundIfNeeded() {
		// Needs a prepared player. Audio is detected first from the file extension's MIME type,
		// then from what the player found in the stream.
		if ((audioBackground == null) || (videoView == null) || (videoView.isPrepared() == false)) {
			TLog.verbose(s_tag, "not ready yet");
			return;
		}
		
		// check by url
		String fileExt = UrlUtil.getFileExtension(videoView.mUri);
		String mime = MimeTypeRegistry.getInstance().getMimeType(fileExt);
		
		TLog.verbose(s_tag, "setAudioBackgroundIfNeed()/" + fileExt + ", " + mime);
		
		// An audio MIME type shows the audio background image; an already visible background is
		// left alone, so the bitmap is not decoded again.
		if ((mime != null) && mime.startsWith("audio/")
					&& (audioBackground.isShown() == false)) {
			TLog.verbose(s_tag, "audioBackgroud VISIBLE");
			audioBackground.setVisibility(View.VISIBLE);
			setBackgroundBitmap(R.drawable.tp_bg_audio);
		} else {
			// check by demuxer
			if (videoView.isPureAudio() == false) {
				if (audioBackground.isShown() == true) {
					audioBackground.setVisibility(View.GONE);
					TLog.verbose(s_tag, "audioBackgroud GONE");
				}
			} else if (handler != null) {
				removeMessages(1023);
				handler.sendMessageDelayed(
								Message.obtain(handler, 1023, Integer.valueOf(1)),
								1000L);
			}
		}
	}
	

    /**
     * The flags are checked in priority order. switchingEngine and restoringVideo are one-shot and
     * cleared here, while seekingVideo and isFromNet stay set, so their text shows again on every
     * later call. With no flag set the loading layout is hidden and its text emptied.
     */
    final void updateLoadingState() {
        if ((loadingText != null) && (loadingLayout != null)) {
            if (AppConfig.switchingEngine) {
                AppConfig.switchingEngine = false;

                loadingText.setText(R.string.tp_console_bluetext_video_switching);
                loadingLayout.setVisibility(View.VISIBLE);
            } else if (AppConfig.restoringVideo) {
                AppConfig.restoringVideo = false;

                loadingText.setText(R.string.tp_console_bluetext_video_restoring);
                loadingLayout.setVisibility(View.VISIBLE);
            } else if (AppConfig.seekingVideo) {
                loadingText.setText(R.string.tp_console_bluetext_video_seeking);
                loadingLayout.setVisibility(View.VISIBLE);
            } else if (AppConfig.isFromNet) {
                loadingText.setText(R.string.tp_console_bluetext_player_is_loading);
                loadingLayout.setVisibility(View.VISIBLE);
			} else {
				loadingText.setText("");
				loadingLayout.setVisibility(View.GONE);
            }
        }
	}
	
	
	/** Dismiss the popup windows and release them */
	final void dismissPopups() {
		// Each popup is dismissed only if it is showing, so calling this twice, as finish after
		// onNewIntent can, does no harm.
		if (consoleBarPopup != null && consoleBarPopup.isShowing()) {
			consoleBarPopup.dismiss();
		}

		if (topRightPopup != null && topRightPopup.isShowing()) {
			topRightPopup.dismiss();
		}

		if (batteryTimePopup != null && batteryTimePopup.isShowing()) {
			batteryTimePopup.dismiss();
		}
		
		if (mediaInfoPopup != null && mediaInfoPopup.isShowing()) {
			mediaInfoPopup.dismiss();
		}
		
		// The popups are nulled after dismissal. showConsoleBar, toggleConsoleBar and
		// dispatchKeyEvent then do nothing until initViews builds new ones.
		consoleBarPopup = null;
		topRightPopup = null;
		batteryTimePopup = null;
		mediaInfoPopup = null;
	}
	
	
	static void setProgramOver(ConsoleActivity activity) {
		activity.programOver = true;
	}
	
	
	/**
	 * Remote devices are only offered for network programs with Settings2.enabled and a built
	 * fling button; in every other case the button is hidden.
	 */
	static void detectViHome(ConsoleActivity activity) {
		if (AppConfig.isFromNet && Settings2.enabled && activity.flingScreenButton != null) {
			TLog.verbose(s_tag, "detectViHome()...");
			activity.deviceManager = new DeviceManager(activity);
			activity.remotePlayer = new RemotePlayer(activity.deviceManager);
			activity.remotePlayer.setListener(activity);
			activity.flingScreenButton.setOnClickListener(new DeviceChooserClickListener(activity, (byte) 0));
			// With one device or none there is nothing to choose, so the button is hidden; it
			// stays as it was when more devices are known.
			if (!activity.deviceManager.hasMultipleDevices()) {
				activity.flingScreenButton.setVisibility(View.GONE);
			}
		} else if (activity.flingScreenButton != null) {
			activity.flingScreenButton.setVisibility(View.GONE);
		}
	}
	
	
	/** Get the AM/PM system setting.
	 * @return flag for 24-hour format
	 */
	private boolean isTwentyFourHourFormat() {
		// TIME_12_24 may be unset, which returns null and counts as the 12-hour format.
		String strTimeFormat = Settings.System.getString(getContentResolver(),
						Settings.System.TIME_12_24);
		
		return (strTimeFormat != null) && strTimeFormat.equals("24");
	}
	
	
    /**
     * Metrics come from the default display, so width and height swap when the orientation
     * changes. Callers rely on fresh values before they lay out popups or scale the video.
     */
    private void updateDisplayMetrics() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        
        // The display's pixel format is converted to bits per pixel through
        // PixelFormat.getPixelFormatInfo.
        pixelFormat = getWindowManager().getDefaultDisplay().getPixelFormat();
        
        PixelFormat pixInfo = new PixelFormat();
        PixelFormat.getPixelFormatInfo(pixelFormat, pixInfo);
        bitsPerPixel = pixInfo.bitsPerPixel;
        TLog.info(s_tag, "getDisplayMetrics(): PixelFormat = " + pixelFormat +
						", bitsPerPixel: " + pixInfo.bitsPerPixel);

        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        TLog.info(s_tag, "getDisplayMetrics():screen WxH = " + screenWidth + "x" + screenHeight);
        
        if (getResources().getConfiguration().orientation
        							== Configuration.ORIENTATION_LANDSCAPE) {
        	TLog.debug(s_tag, "getDisplayMetrics():ORIENTATION_LANDSCAPE");
        } else if (getResources().getConfiguration().orientation
        								== Configuration.ORIENTATION_PORTRAIT) {
        	TLog.debug(s_tag, "getDisplayMetrics():ORIENTATION_PORTRAIT");
        }
    }
	
	
	/**
	 * Also fills audioManager as a side effect, which dispatchKeyEvent and the volume helpers
	 * need. A maximum of 0 or less falls back to 15, so maxVolume, which is only assigned from
	 * here, is always positive when divided by.
	 */
	private int getMaxVolume() {
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		if (maxVolume <= 0) {
			maxVolume = 15;
		}

		TLog.debug(s_tag, "getMaxVolume() = " + maxVolume);

		return maxVolume;
	}
	
	
	/**
	 * Brings playback back from the remote device to this player. Example: duration 600000 ms and
	 * remote position 300000 on a seekable program give the model downloaded 300000 and total
	 * 600000, and the player opens there. At 599000 ms, which is within 2 s of the end, the
	 * program is treated as completed instead.
	 */
	static void resumeLocalPlay(ConsoleActivity activity) {
		TLog.info(s_tag, "ResumeLocalPlay()... ");
		long position = activity.remotePlayer.getPosition();
		if (activity.durationMs > 0L && position < activity.durationMs - 2000L) {
			// The player is not prepared until after setVideoPath, so the remote position is
			// handed to it as the breakpoint it opens at.
			AppConfig.isContinue = activity.localCanSeek && position > 0L;
			if (AppConfig.isContinue) {
				TLog.info(s_tag, "ResumeLocalPlay(): seek to last postion(" + position + ") to play. ");
				playingMediaModel.setDownloaded(position);
				playingMediaModel.setTotal(activity.durationMs);
			} else {
				TLog.info(s_tag, "ResumeLocalPlay(): not support seek. ");
			}
			// stopPlayback dropped the listener, so the player gets a new one.
			activity.videoView.setTPlayerListener(new PlayerEventListener(activity, (byte) 0));
			activity.videoView.setVideoPath(activity.localPlayUrl);
			// Local files reattach the chosen subtitle file; an index outside subtitleFiles turns
			// subtitles off.
			if (!AppConfig.isFromNet && activity.subtitleFiles != null && activity.subtitleFiles.length > 0) {
				if (subtitleIndex >= 0 && subtitleIndex < activity.subtitleFiles.length) {
					activity.videoView.setDisplaySubtitle(activity.subtitleFiles[subtitleIndex].getAbsolutePath());
				} else {
					activity.videoView.setDisplaySubtitle(null);
				}
			}
			if (activity.playButton != null) {
				activity.playButton.setImageResource(R.drawable.tp_btn_pause);
			}
			// Hides the remote-device background that startRemotePlay put up before the audio
			// check runs again.
			activity.audioBackground.setVisibility(View.GONE);
			activity.setAudioBackgroundIfNeeded();
			activity.showConsoleBar(5000);
		} else {
			activity.notifyFinishOnCompletion();
		}
	}
	
	
	/** Cancel the "video paused" notification */
	private void cancelNotification() {
		// The id matches the one onPause uses for notify, so this removes exactly that
		// notification. Before onPause has created the manager there is nothing to cancel.
		if (notificationManager != null) {
			TLog.debug(s_tag, "cancel(" + DownloadSettings.notificationId + ")");
			notificationManager.cancel(DownloadSettings.notificationId);
		}
	}
	
	
	/**
	 * Captures the local URL and seekability first, because stopPlayback follows on success and
	 * resumeLocalPlay needs them to come back. When the remote start fails, local playback keeps
	 * running and only the bars are shown.
	 */
	static void startRemotePlay(ConsoleActivity activity) {
		activity.localPlayUrl = activity.videoView.mUri;
		activity.localCanSeek = activity.videoView.canSeek();
		if (activity.remotePlayer.start(activity.localPlayUrl, activity.remoteStartPosition)) {
			activity.videoView.stopPlayback();
			TLog.verbose(s_tag, "StartRemotePlay()/stopPlayback() OK");
			// The semaphore is released only on this successful path, after the local player has
			// been stopped.
			AppConfig.tplayerSem.release();
			TLog.verbose(s_tag, "StartRemotePlay()/tplayer_sem.release()");
			activity.setBackgroundBitmap(R.drawable.tp_bg_vihome);
			activity.audioBackground.setVisibility(View.VISIBLE);
		}
		activity.showConsoleBar(5000);
	}
	
	
	/**
	 * Every what code this activity posts must be listed here; startProgram and finish rely on it
	 * to leave no stale message behind.
	 */
	private void removeAllMessages() {
		// removeMessages checks hasMessages first, so codes with nothing queued only cost that
		// check.
		removeMessages(1002);
		removeMessages(1003);
		removeMessages(1001);
		removeMessages(1004);
		removeMessages(1023);
		removeMessages(1024);
		removeMessages(1025);
		removeMessages(1011);
		removeMessages(1012);
		removeMessages(1014);
		removeMessages(1015);
		removeMessages(1021);
		removeMessages(1022);
		removeMessages(1031);
		removeMessages(1032);
		removeMessages(1033);
		removeMessages(1051);
		removeMessages(1052);
		removeMessages(1053);
		removeMessages(1060);
		removeMessages(1061);
		removeMessages(1062);
		removeMessages(1063);
		removeMessages(1064);
		removeMessages(1065);
		removeMessages(1090);
		removeMessages(1091);
		removeMessages(1092);
		removeMessages(1093);
		removeMessages(1094);
		removeMessages(1095);
	}
	
	
	/**
	 * Removing a queued 1060 first means repeated rejections leave a single message, delivered 500
	 * ms later.
	 */
	private void notifyFinishOnInvoke() {
		TLog.verbose(s_tag, "notifyFinishOnInvoke(500)");
		removeMessages(1060);
		sendDelayedMessage(1060, 500L);
	}
	
	
	final void notifyFinishOnSeekToEnd() {
		TLog.verbose(s_tag, "notifyFinishOnSeekToEnd(0)");
		removeMessages(1063);
		sendDelayedMessage(1063, 0L);
	}
	
	
	/**
	 * A zero delay still goes through the message queue, so the finish work runs after the current
	 * callback returns; a pending 1064 is replaced.
	 */
	final void notifyFinishOnCompletion() {
		TLog.verbose(s_tag, "notifyFinishOnCompletion(0)");
		removeMessages(1064);
		sendDelayedMessage(1064, 0L);
	}
	
	
	/**
	 * True unless remote devices are enabled, the program comes from the network, a device manager
	 * exists and its current device is not "Local". The remote callbacks, seekByButton and
	 * seekByGesture branch on this.
	 */
	final boolean isLocalSource() {
		return !Settings2.enabled || !AppConfig.isFromNet
				|| deviceManager == null
				|| deviceManager.getCurrentDevice().equals("Local");
	}
	
	
	/**
	 * The body depends on the MIME type of the downloaded file's name: video and audio files get
	 * their media info, anything else gets name, size and folder. The positive button plays the
	 * file locally and the neutral one deletes it.
	 */
	static void showDownloadCompleteDialog(ConsoleActivity activity) {
		String mime = FileInfo.getMimeType(activity.downloadedFile.getName());
		String title = activity.getString(R.string.tp_notify_download_success);
		String message;
		if (mime.startsWith("video/")) {
			message = title + "\n" + FileInfo.getVideoInfo(activity.downloadedFile);
		} else if (mime.startsWith("audio/")) {
			message = title + "\n" + FileInfo.getAudioInfo(activity, activity.downloadedFile);
		} else {
			message = title + "\n"
					+ activity.getString(R.string.tp_snapshot_filename, activity.downloadedFile.getName()) + "\n"
					+ activity.getString(R.string.tp_snapshot_filesize,
							FileInfo.formatSize(activity.downloadedFile.length())) + "\n"
					+ activity.getString(R.string.tp_snapshot_filepath, activity.downloadedFile.getParent());
		}
		new AlertDialog.Builder(activity)
				.setTitle(R.string.tp_dialog_download_streaming)
				.setIcon(android.R.drawable.ic_menu_save)
				.setMessage(message)
				.setPositiveButton(R.string.tp_dialog_download_streaming_play_local, activity.playLocalListener)
				.setNeutralButton(R.string.tp_dialog_download_streaming_delete_local, activity.deleteLocalListener)
				.setNegativeButton(R.string.tp_dialog_download_ignore_it, null)
				.show();
	}
	
	
	/**
	 * 1065 is posted 1000 ms later; a second call within that time replaces the first.
	 */
	static void notifyFinishOnDownload(ConsoleActivity activity) {
		TLog.verbose(s_tag, "notifyFinishOnDownload(1000)");
		activity.removeMessages(1065);
		activity.sendDelayedMessage(1065, 1000L);
	}
	
	
	/**
	 * For a seekable program whose last recorded second differs from the duration, the last
	 * position is set to the duration before the completion message is posted.
	 */
	static void handleMediaPlayerOnCompletion(ConsoleActivity activity) {
		TLog.info(s_tag, "handleMediaPlayerOnCompletion()...");
		if (activity.videoView != null && activity.videoView.canSeek()
				&& activity.videoView.getLastSecondPosition() != activity.videoView.getDuration()) {
			activity.videoView.setLastSecondPosition(activity.videoView.getDuration());
		}
		activity.notifyFinishOnCompletion();
	}
	
	
	/**
	 * Three cases in order. A pending program switch starts intentMediaModel with the playlist
	 * cleared. A playlist with segments left opens the next one. Otherwise the program ends as in
	 * handleMediaPlayerOnCompletion. Example: 3 URLs and playlistIndex 1 open URL 2 and set the
	 * index to 2; the next completion finds 2 + 1 not below 3 and finishes.
	 */
	static void handleFfmpegPlayerOnCompletion(ConsoleActivity activity) {
		TLog.info(s_tag, "handleFfmpegPlayerOnCompletion()...");
		if (activity.switchingProgram) {
			TLog.info(s_tag, "handleFfmpegPlayerOnCompletion(): to start new programe");
			activity.playlistUrls = null;
			activity.playlistIndex = 0;
			activity.startProgram(intentMediaModel);
			activity.switchingProgram = false;
		} else if (activity.playlistUrls != null && activity.playlistIndex + 1 < activity.playlistUrls.length) {
			// play the next segment
			activity.removeMessages(1002);
			activity.videoView.stopPlayback();
			TLog.verbose(s_tag, "handleFfmpegPlayerOnCompletion()/stopPlayback() OK");
			// playlistIndex advances after setVideoPath, so it always names the segment last
			// handed to the player.
			// stopPlayback dropped the listener, so the segment gets a new one.
			activity.videoView.setTPlayerListener(new PlayerEventListener(activity, (byte) 0));
			activity.videoView.setVideoPath(activity.playlistUrls[activity.playlistIndex + 1]);
			activity.playlistIndex++;
		} else {
			TLog.info(s_tag, "handleFfmpegPlayerOnCompletion(): isPlaying() = " + activity.videoView.isPlaying());
			if (activity.videoView != null && activity.videoView.canSeek()
					&& activity.videoView.getLastSecondPosition() != activity.videoView.getDuration()) {
				activity.videoView.setLastSecondPosition(activity.videoView.getDuration());
			}
			activity.notifyFinishOnCompletion();
		}
	}
	
	
	/**
	 * Distance in pixels between the first two pointers; with fewer than two it returns 0.
	 * Example: pointers at (100, 200) and (400, 600) give sqrt(300² + 400²) = 500.
	 */
	private static float getPointerSpacing(MotionEvent event) {
		float x = 0;
		float y = 0;
		
		if (event.getPointerCount() >= 2) {
			x = event.getX(0) - event.getX(1);
			y = event.getY(0) - event.getY(1);
		}

		return FloatMath.sqrt(x * x + y * y);
	}
	
	
	/** Parse the intent data and choose the player engine.
	 * @return the media model, or null when the uri can't be played
	 */
	private MediaModel parseData(Uri uri, Bundle extras) {
	 	TLog.info(s_tag, "parseData()..." + uri  + ", " + extras);

		// The URI and extras are copied, so the decoding and reparsing below work on this method's
		// own objects.
		uri = Uri.parse(uri.toString());
		 
		Bundle bundle;
		if (extras != null) {
			bundle = new Bundle(extras);
		} else {
			bundle = null;
		}

		// Without extras, using and from stay 0, so a local file gets its engine from
		// chooseOptimumPlayer and fromOtherApp becomes false.
		int using = 0;
		int from = 0;
		String title = null;

        if (bundle != null) {
			title = (String) bundle.get("title");
			using = bundle.getInt("using");
			from = bundle.getInt("from");
		}

		TLog.debug(s_tag, "parseData()/" + "title = "
							+ ((title != null && title.length() > 0) ? title : null)
							+ ", using: " + using
							+ ", from: " + from);

        MediaModel mediamodel = null;
		
		// Parse the scheme and ensure it's supported
		String sch = uri.getScheme();
		if (sch == null || sch.length() == 0) {
			TLog.error(s_tag, "parseData()/" + "Invalid uri:  scheme is null");
			return null;
		}
		
		// The scheme is lowercased first. Accepted are file, content, http and anything starting
		// with rtsp or mms; every other scheme returns null.
		sch = sch.toLowerCase();
		if (!"file".equals(sch)
				&& !"content".equals(sch)
				&& !"http".equals(sch)
				&& !sch.startsWith("rtsp") && !sch.startsWith("mms"))
		{
			TLog.error(s_tag, "parseData()/" + "Invalid uri:  scheme is " + sch);
			return null;
		}
		
		// Reset for each accepted URI. newIntentArrival tells onResume that a new program arrived;
		// the other two flags are set again below when they apply.
		AppConfig.newIntentArrival = true;
		AppConfig.slowRedirectHost = false;
		AppConfig.autoSelected = false;
		
		if (!"content".equals(sch) && !"file".equals(sch)) {
			// http://, rtsp:// and mms://
			String host = UrlUtil.getHost(uri.toString());
			
			// Network URIs need a host; without one the URI is rejected.
			if (host == null || host.length() == 0) {
				TLog.error(s_tag, "parseData()/" + "Invalid uri:  host is null");
				return null;
			}

			TLog.debug(s_tag, "parseData()/" + "host is " + host);
			
			// When DeviceCompat.isWifiNetwork reports false, a toast explains the exit and null
			// makes the caller post the finish message.
			if (!DeviceCompat.isWifiNetwork()) {
				String message = getString(R.string.tp_err_incompatible_exit);
				message += getString(R.string.tp_err_incompatible_no_active_network_exists);
				
				TLog.error(s_tag, "parseData()/" + message);
				
				Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);
				toast.show();
				
				return null;
			}
			
			TLog.debug(s_tag, "parseData()/" + "original uri: " + uri.toString());
			
			// If the encoded path differs from its decoded form, that part of the URI string is
			// replaced by the decoded text. Example: a path /a%20b.mp4 becomes /a b.mp4, spliced
			// back between the scheme and host prefix and whatever followed the path.
			String encoded = uri.getEncodedPath();
			String decoded = Uri.decode(encoded);
			
			int pos = uri.toString().indexOf(encoded);
			if (pos >= 0 && pos < uri.toString().length()
						&& encoded.equalsIgnoreCase(decoded) == false) {
				TLog.debug(s_tag, "parseData()/" + "original uri is an encoded uri");
				
				String ss = uri.toString();
				ss = ss.substring(0, pos) + decoded + ss.substring(pos + encoded.length());
				uri = Uri.parse(ss);
				
				TLog.debug(s_tag, "parseData()/" + "decoded uri: " + uri.toString());
			}
			
			AppConfig.isFromNet = true;
			AppConfig.siteType = null;
			
			String uriStr = uri.toString();
			
			if ("http".equals(sch)) {
				AppConfig.siteType = UrlUtil.getSiteType(uriStr);

				// siteUsing is the per-site engine setting (1 native, 2 jni, 3 auto). Sites with no
				// recognized type default to 3.
				int siteUsing = 3;
				if (AppConfig.siteType != null) {
					siteUsing = NetworkPlaySettings.getValue(AppConfig.siteType);
				}

				// For this one site type the URL is cut to start at the embedded host address when
				// that address appears after position 0.
				if ("yinyuetai/ipad/flv".equals(AppConfig.siteType)) {
					String url = uri.toString();
					if (url != null && url.length() > 0) {
						int index = url.indexOf("http://hc.yinyuetai.com/");
						if (index > 0) {
							uri = Uri.parse(url.substring(index));
							TLog.debug(s_tag, "parseData()/"
										+ "ajusted uri: "
										+ uri.toString());
						}
					}
				}
				
				// Some m3u8 sites need a few retries before the redirect is known.
				int retryCount = 0;
				// Up to 10 tries, 100 ms apart, and only for the two m3u8 site types named below;
				// other types stop after the first answer. A changed URL ends the loop at once,
				// and a null answer ends parsing with a toast.
				do {
					uriStr = UrlUtil.getRedirectedUrl(uri.toString());
					if (uriStr == null) {
						String message = getString(R.string.tp_err_incompatible_exit);
						message += getString(R.string.tp_err_incompatible_failed_to_connect_server);

						TLog.error(s_tag, "parseData()/" + message);
						Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);
						toast.show();

						return null;
					}
					
					if (uriStr.equals(uri.toString()) == false) {
						TLog.debug(s_tag, "parseData()/" + "redirect uri: " + uriStr);
						break;
					}
					
					if (!"cntv/ipad/m3u8".equals(AppConfig.siteType)
							&& !"sohu_tv/ipad/m3u8".equals(AppConfig.siteType))
					{
						break;
					}
					
					try {
						Thread.sleep(100L);
					} catch (InterruptedException e1) {
					}
				} while (++retryCount < 10);
				
				// The redirected URL may identify another site type; then that type and its engine
				// setting replace the ones found from the original URL.
				String redirectSiteType = UrlUtil.getSiteTypeAlt(uriStr);
				if (redirectSiteType != null && !redirectSiteType.equals(AppConfig.siteType)) {
					AppConfig.siteType = redirectSiteType;
					siteUsing = NetworkPlaySettings.getValue(redirectSiteType);
				}
				
				String cleanUrl = UrlUtil.cleanUrl(uriStr, AppConfig.siteType);
				
				TLog.debug(s_tag, "parseData()/" + "uri identify as: " + AppConfig.siteType + 
							((redirectSiteType != null && !redirectSiteType.equals(AppConfig.siteType))
										? " by redirect"
										: " by original")
							+ ", using " + siteUsing
							+ ", " + host
							+ ", " + ((cleanUrl == null) ? Integer.valueOf(0)
										: Integer.toHexString(cleanUrl.hashCode()))
							+ ", " + cleanUrl);

				// The codec libraries are loaded on first use or reloaded after a load failure,
				// before the engine choice below reads hasAnyFailure.
				if (CodecLoader.isLoaded() == false) {
					TLog.info(s_tag, "parseData()/" + "try MyLibs.load()");
					CodecLoader.ensureLoaded();
					TLog.info(s_tag, "parseData()/" + "MyLibs.load() end");
				} else if (CodecLoader.hasLoadFailure()) {
					TLog.info(s_tag, "parseData()/" + "try MyLibs.reload(true)");
					CodecLoader.reload(true);
					TLog.info(s_tag, "parseData()/" + "MyLibs.reload(true) end");
				}
				
				// 1: native engine, 2: jni engine, 3: auto
				if (CodecLoader.hasAnyFailure()) {
					AppConfig.playerType = 1;
				} else if (UrlUtil.isM3u8Stream(AppConfig.siteType, uriStr)) {
					if (1 == siteUsing) {
						AppConfig.playerType = 1;
					} else if (2 != siteUsing) {
						if (3 == siteUsing && Prefs.streamingPlayUsing != 0) {
							if (1 == Prefs.streamingPlayUsing) {
								AppConfig.playerType = 1;
							} else if (2 == Prefs.streamingPlayUsing) {
								AppConfig.playerType = 2;
							}
						} else if (DeviceCompat.shouldPlayM3u8ByJni(AppConfig.siteType) == false) {
							AppConfig.autoSelected = true;
							AppConfig.playerType = 1;
						} else {
							AppConfig.playerType = 2;
						}
					} else {
						AppConfig.playerType = 2;
					}
				} else {
					if (1 == siteUsing) {
						AppConfig.playerType = 1;
					} else if (2 != siteUsing) {
						if (3 == siteUsing && Prefs.streamingPlayUsing != 0) {
							if (1 == Prefs.streamingPlayUsing) {
								AppConfig.playerType = 1;
							} else if (2 == Prefs.streamingPlayUsing) {
								AppConfig.playerType = 2;
							}
						} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
							TLog.verbose(s_tag, "parseData()/" + "should play "
												+ AppConfig.siteType + " by jni, SDK="
												+ Build.VERSION.SDK_INT);
							AppConfig.playerType = 2;
						} else if (AppConfig.siteType != null
								|| ProbeUtil.isJniProbeNeeded(cleanUrl)) {
							AppConfig.autoSelected = true;
							AppConfig.playerType = 1;
						} else {
							AppConfig.playerType = 2;
						}
					} else {
						AppConfig.playerType = 2;
					}
				}
				
				// Hosts known for slow redirects are flagged in slowRedirectHost.
				if (host.endsWith("v.iask.com") || host.endsWith("hc.yinyuetai.com")) {
					AppConfig.slowRedirectHost = true;
				}
			} else if (sch.startsWith("rtsp") || sch.startsWith("mms")) {
				TLog.debug(s_tag, "parseData()/" + "scheme is " + sch);
				
				if (1 == Prefs.streamingPlayUsing) {
					AppConfig.playerType = 1;
				} else if (2 == Prefs.streamingPlayUsing) {
					AppConfig.playerType = 2;
				} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					TLog.verbose(s_tag, "parseData()/" + "should play "
										+ sch + " by jni, SDK="
										+ Build.VERSION.SDK_INT);
					AppConfig.playerType = 2;
				} else {
					AppConfig.playerType = 1;
				}
			}
			
			mediamodel = new MediaModel();

			// The model's type holds a hash of the URL and site type; onResume compares these
			// hashes to tell a repeat of the same program from a new one.
			int id = UrlUtil.getUrlHash(uriStr, AppConfig.siteType);
			mediamodel.setType(id);

			TLog.debug(s_tag, "parseData()/" + "intent_mediamodel.setId(" + id
								+ ") for " + uriStr);
			
			mediamodel.setPath(uriStr);

			if (title != null && title.length() > 0) {
				mediamodel.setFileName(title);
			} else {
				// Without a title, one is built from the site type cut at its last slash with the
				// remaining slashes turned into underscores, or else from the host, plus the
				// scheme for rtsp and mms. Example: site type a/b/c gives a_b; an rtsp URL with
				// host h and no site type gives "h | rtsp".
				title = "";

				if (AppConfig.siteType != null && AppConfig.siteType.length() > 0) {
					if (title.length() > 0) {
						title += " | ";
					}
					
					String site = AppConfig.siteType;
					int slash = AppConfig.siteType.lastIndexOf('/');
					if (slash > 0 && slash < AppConfig.siteType.length()) {
						site = site.substring(0, slash);
					}
					
					site = site.replace("/", "_");
					title += site;
				} else if (host != null && host.length() > 0) {
					if (title.length() > 0) {
						title += " | ";
					}
					
					title += host;
				}

				if (sch != null
						&& (sch.startsWith("rtsp") || sch.startsWith("mms"))) {
					if (title.length() > 0) {
						title += " | ";
					}
					
					title += sch;
				}

				mediamodel.setFileName(title);
			}

			// Statistics are kept per site. When the engine was chosen automatically, preferPlayer
			// may replace it, given the current choice and AppConfig.preferredPlayer.
			if (AppConfig.isFromNet) {
				String site = AppConfig.siteType;
				if (site != null && site.length() > 0) {
					AppConfig.statistics = new Statistics(site);
					if (AppConfig.statistics.getKey() != null) {
						AppConfig.statistics.load();
						
						if (AppConfig.autoSelected) {
							AppConfig.playerType = AppConfig.statistics.preferPlayer(
															AppConfig.playerType,
															AppConfig.preferredPlayer);
						}
					}
				} else {
					AppConfig.statistics = null;
				}
			}
		} else {
			// content (local media) or file (local file)
			AppConfig.isFromNet = false;
			
			// Local paths come from the decoded path, and content URIs are resolved through
			// VideoStore. Either way the result must carry an audio or video MIME type and name an
			// existing file.
			String uriStr = Uri.decode(uri.getEncodedPath());

			if (uriStr == null || uriStr.length() == 0) {
				TLog.error(s_tag, "parseData()/"
							+ "Invalid uri:  decode error");
				return null;
			}

			TLog.debug(s_tag, "parseData()/" + "decode uri: " + uriStr);
			
			if ("content".equals(sch)) {
				uriStr = VideoStore.getVideoPath(uri);
				if (uriStr == null || uriStr.length() == 0) {
					TLog.error(s_tag, "parseData()/" + "Invalid uri:  getMediaPath failed");
					return null;
				}
			}

			String mime = FileInfo.getMimeType(uriStr);
			
			if (!mime.startsWith("video/") && !mime.startsWith("audio/")) {
				TLog.error(s_tag, "parseData()/" + "Invalid uri:  not audio or video file suffix");
				return null;
			}
			
			File file = new File(uriStr);
			if (!file.isFile()) {
				TLog.error(s_tag, "parseData()/" + "Invalid uri:  file not exists");
				return null;
			}
			
			// The canonical path resolves links before chooseOptimumPlayer inspects it; if that
			// fails the absolute path is used.
			String canPath;
			try {
				canPath = file.getCanonicalPath();
			} catch (IOException e) {
				TLog.error(s_tag, e.toString());
				canPath = file.getAbsolutePath();
			}
			
			// An explicit using extra of 1 or 2 overrides the device's choice of engine.
			if (2 != using && 1 != using) {
				AppConfig.playerType = DeviceCompat.chooseOptimumPlayer(canPath);
			} else {
				AppConfig.playerType = using;
			}
			
			// A nonzero from extra marks a launch by another app.
			ConsoleActivity.fromOtherApp = (from != 0);
			
			String proxyMsg;
			if (AppConfig.proxyLocalSource) {
				proxyMsg = "with proxy";
			} else {
				proxyMsg = "no proxy";
			}
			
			if (AppConfig.playerType == 1) {
				TLog.verbose(s_tag, "using native engine " + proxyMsg);
			}
			if (AppConfig.playerType == 2) {
				TLog.verbose(s_tag, "using jni engine " + proxyMsg);
			}
			
			mediamodel = MediaModel.fromFile(file);
		}

		if (AppConfig.playerType == 1) {
			TLog.debug(s_tag, "parseData()/" + "using native engine");
		}

		if (AppConfig.playerType == 2) {
			TLog.debug(s_tag, "parseData()/" + "using jni engine");
		}
		
		return mediamodel;
	}
	
	
	/**
	 * The value is clamped to 0.1..1.0; example: 0.05 becomes 0.1 and 1.3 becomes 1.0.
	 */
	private void setWindowBrightness(float brightness) {
        WindowManager.LayoutParams windowParams = getWindow().getAttributes();
        windowParams.screenBrightness = (float) Math.max(0.1D, Math.min(brightness, 1.0D));
        getWindow().setAttributes(windowParams);	
	}
	
	
	/**
	 * Send an empty message after a delay.
	 * @param what
	 * the new message's 'what'
	 * @param delay
	 * delay in milliseconds
	 */
	private void sendDelayedMessage(int what, long delay) {
		if (handler != null) {
			handler.sendEmptyMessageDelayed(what, delay);
		}
	}
	
	
	/**
	 * Pinch handler. enable=false (pinch out) moves 110 and 111-114 to fill (109), and at 109 only
	 * re-prompts. enable=true chooses between 110 and 111 by comparing screenArea results. Pure
	 * audio is never scaled.
	 */
	private void shrinkScreenSize(int cmd, boolean enable) {
		// Example on a 1280x720 screen with 640x360 video: screenArea(110) is 230400 and
		// screenArea(111) is 896020. Pinching in from 109 picks 111, the larger fit; from 111 it
		// picks 110, the smaller; at 110 it stays. Pinching out from any of 110 to 114 goes to
		// 109.
		if (videoView == null) {
			return;
		}

		TLog.info(s_tag, "shrinkScreenSize(" + 
							cmd + ")...video:WxH = " + videoView.getVideoSourceWidth() + 
							"x" + videoView.getVideoSourceHeight() + 
							"; screen:WxH = " + screenWidth + "x" + screenHeight);
		
		switch (cmd) {
		case 109:
			if (enable) {
				if (screenArea(110) < screenArea(111)) {
					screenFlag = 111;
					
					setScreenButton(screenFlag);
					promptScreenFlag(screenFlag);
					TLog.verbose(s_tag, "shrinkScreenSize()/screen_flag="
										+ screenFlag);
				} else {
					screenFlag = 110;
					
					setScreenButton(screenFlag);
					promptScreenFlag(screenFlag);
					TLog.verbose(s_tag, "shrinkScreenSize()/screen_flag="
										+ screenFlag);					
				}
			} else {
				promptScreenFlag(screenFlag);
			}
		break;

		case 110:
			if (enable) {
				// At 110, pinching in keeps the flag when original size is already the smaller
				// area and otherwise moves to 111.
				if (screenArea(cmd) < screenArea(111)) {
					promptScreenFlag(screenFlag);
				} else {
					screenFlag = 111;
					setScreenButton(screenFlag);
					promptScreenFlag(screenFlag);
					TLog.verbose(s_tag, "shrinkScreenSize()/screen_flag="
										+ screenFlag);
				}
			} else {
				screenFlag = 109;
				setScreenButton(screenFlag);
				promptScreenFlag(screenFlag);
				TLog.verbose(s_tag, "shrinkScreenSize()/screen_flag="
									+ screenFlag);
			}
		break;

		case 111:
		case 112:
		case 113:
		case 114:
			if (enable) {
				if (screenArea(110) < screenArea(111)) {
					screenFlag = 110;
					
					setScreenButton(screenFlag);
					promptScreenFlag(screenFlag);
					TLog.verbose(s_tag, "shrinkScreenSize()/screen_flag="
										+ screenFlag);
				} else {
					screenFlag = 111;
					
					setScreenButton(screenFlag);
					promptScreenFlag(screenFlag);
					TLog.verbose(s_tag, "shrinkScreenSize()/screen_flag="
										+ screenFlag);					
				}	
			} else {
				screenFlag = 109;
				setScreenButton(screenFlag);
				promptScreenFlag(screenFlag);
				TLog.verbose(s_tag, "shrinkScreenSize()/screen_flag="
									+ screenFlag);				
			}
		break;

		default:
		break;
		}

		TLog.verbose(s_tag, "shrinkScreenSize()/screen_flag=" + screenFlag);
		// Pure audio resets the scale with -1, -1 instead of fitting a video frame.
		if (videoView.isPureAudio() == false) {
			setScreenSize(screenFlag);
		} else {
			videoView.setVideoScale(-1, -1);
		}
	}
	
	
	/**
	 * Only seekable programs are recorded. The model gets start time, position and duration. Local
	 * files also get snapshot info, where the duration passed is multiplied by 1000. The position
	 * then goes to the history store.
	 */
	final synchronized void savePlayHistory(long wallmillis, long elapsed, long duration) {
		if (videoView == null) {
			TLog.warn(s_tag, "savePlayHistory() failed: myVideo is null");
		} else if (playingMediaModel == null) {
			TLog.warn(s_tag, "savePlayHistory() failed: playing_mediamodel is null");
		} else {
			TLog.info(s_tag, "savePlayHistory()..." + elapsed + "/" + duration);

			if (videoView.canSeek() == false) {
				TLog.debug(s_tag, "savePlayHistory() / !canSeek(), exit.");
			} else {
				if (playingMediaModel == null) {
					TLog.warn(s_tag, "update failed: ConsoleActivity.playing_mediamodel is null");
				} else {
					TLog.debug(s_tag, "updateCurrentMediaModel("
										+ elapsed + "/" + duration 
										+ FileInfo.formatAge(System.currentTimeMillis() - wallmillis)
										+ ")");

					playingMediaModel.setStartTime(wallmillis);
					playingMediaModel.setDownloaded(elapsed);
					playingMediaModel.setTotal(duration);
				}

				if (AppConfig.isFromNet == false) {
					SnapshotUtil.updateSnapInfo(
									playingMediaModel.getPath(),
									wallmillis,
									elapsed,
									duration * 1000L);
				}

				if (this.historyManager != null) {
					MediaModel model = playingMediaModel;
					TLog.info("<HistoryManager>", "updateDBAfterExitPlayer()......");
					if (model == null) {
						TLog.warn("<HistoryManager>", "Failed: playing_mediamodel is null");
					} else {
						String key;
						com.norbelia.android.player.index.HistoryManager store;
						// Network programs are keyed by UrlUtil.cleanUrl of the path in the
						// alternate store, local files by their path in the main store; the store
						// is serialized after each update.
						if (AppConfig.isFromNet) {
							key = UrlUtil.cleanUrl(model.getPath(), AppConfig.siteType);
							store = com.norbelia.android.player.index.HistoryManager.getAltInstance();
						} else {
							key = model.getPath();
							store = com.norbelia.android.player.index.HistoryManager.getInstance();
						}
						if (store != null) {
							store.updateRecord(key, model.getTotal(), model.getDownloaded(), model.getStartTime());
							store.serialize();
						}
					}
				} else {
					TLog.warn(s_tag, "savePlayHistory() / update MediaModel only");
				}
			}
		}
	}
	
	
	/**
	 * distance is the vertical scroll. A positive value lowers the volume and a negative one
	 * raises it, by the distance as a percent of screen height, plus 1, truncated. Example:
	 * screenHeight 720 and distance 72 give 10, so 50% becomes 50 − 11 = 39, which with maxVolume
	 * 15 rounds from 5.85 to 6.
	 */
	static void adjustVolumeByGesture(ConsoleActivity activity, float distance) {
		if (activity.audioManager != null && screenHeight > 0) {
			float abs = Math.abs(distance * 100.0F / screenHeight);
			int current = activity.volumePercent;
			int value;
			if (distance > 0.0F) {
				value = current - (int) (abs + 1.0);
			} else {
				value = (int) (abs + 1.0) + current;
			}
			if (value > 100) {
				activity.volumePercent = 100;
			} else if (value < 0) {
				activity.volumePercent = 0;
			} else {
				activity.volumePercent = value;
			}
			int volume = Math.round((float) activity.volumePercent * activity.maxVolume / 100.0F);
			// The stream volume and the prompt only change when the rounded step differs from the
			// current stream volume.
			if (volume != activity.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)) {
				TLog.debug(s_tag, "setStreamVolume " + volume);
				activity.setVolume(volume);
				activity.showPrompt(activity.getString(R.string.tp_console_prompt_volume,
						Integer.valueOf(volume)));
			}
		}
	}
	
	
	static void postMessage(ConsoleActivity activity, int what, int delay) {
		activity.sendDelayedMessage(what, (long) delay);
	}
	
	
	/**
	 * Rewind and forward move by step milliseconds. For a remote program the bar itself moves,
	 * scaled to its maximum: with max 10000, step 10000 and duration 600000 it moves 166 units.
	 * For a seekable local program gestureSeekPosition moves within 0..durationMs, and the bar
	 * follows on a 0..10000 scale. Each press pushes 1011 back to 5 s.
	 */
	static void seekByButton(ConsoleActivity activity, int viewId, long step) {
		if (activity.videoView != null && activity.progressBar != null && activity.durationMs > 0L) {
			int direction;
			if (R.id.rewind == viewId) {
				direction = -1;
			} else {
				if (R.id.forward != viewId) {
					return;
				}
				direction = 1;
			}
			if (!activity.isLocalSource()) {
				activity.removeMessages(1011);
				activity.sendDelayedMessage(1011, 5000L);
				int progress = (int) (direction * (activity.progressBar.getMax() * step / activity.durationMs)
						+ activity.progressBar.getProgress());
				if (progress < 0) {
					progress = 0;
				}
				// The remote bar stops 10 units short of its maximum instead of reaching it.
				if (progress >= activity.progressBar.getMax()) {
					progress = activity.progressBar.getMax() - 10;
				}
				activity.progressBar.setProgress(progress);
				activity.showSeekPosition(activity.durationMs * progress / 10000L);
			} else if (activity.videoView.canSeek()) {
				activity.removeMessages(1011);
				activity.sendDelayedMessage(1011, 5000L);
				activity.gestureSeekPosition += direction * step;
				if (activity.gestureSeekPosition < 0L) {
					activity.gestureSeekPosition = 0L;
				} else if (activity.gestureSeekPosition > activity.durationMs) {
					activity.gestureSeekPosition = activity.durationMs;
				}
				activity.showSeekPosition(activity.gestureSeekPosition);
				activity.progressBar.setProgress((int) (activity.gestureSeekPosition * 10000L / activity.durationMs));
			}
		}
	}
	
	
	/**
	 * A position past a known duration is shown as the duration. The prompt repeats the time only
	 * while it is marked as showing a position.
	 */
	static void updateTimeText(ConsoleActivity activity, long position, long duration) {
		if (activity.videoView != null && activity.startTimeText != null) {
			String s = TimeFormatter.formatDuration(duration > 0L && position > duration ? duration : position);
			activity.startTimeText.setText(s);
			if (activity.consoleBarVisible && activity.promptText != null) {
				activity.promptText.setText(s);
			}
		}
	}
	
	
	static void prompt(ConsoleActivity activity, String text) {
		activity.showPrompt(text);
	}
	
	
	static void hideBars(ConsoleActivity activity, boolean force) {
		activity.hideConsoleBars(force);
	}
	
	
	public static void setStatus(PlaybackStatus newStatus) {
		TLog.verbose(s_tag, "setStatus(" + newStatus + ")");
		status = newStatus;
	}
	
	
	/**
	 * True for landscape and also for any orientation other than portrait, such as undefined.
	 */
	static boolean isNotPortrait(ConsoleActivity activity) {
		return activity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT;
	}
	
	
	static void startSeekingByGesture(ConsoleActivity activity) {
		activity.seekingByGesture = true;
	}
	
	
	public static PlaybackStatus getStatus() {
		return status;
	}
	
	
	/**
	 * Same scale as adjustVolumeByGesture, but the result stays in 10..100, and any value above
	 * 100 falls back to the initial 100. Example: screenHeight 800 and distance −40 give 5, so 70%
	 * becomes 70 + 6 = 76. The prompt shows even when nothing changed.
	 */
	static void adjustBrightnessByGesture(ConsoleActivity activity, float distance) {
		int brightness = 100;
		if (screenHeight > 0) {
			float abs = Math.abs(distance * 100.0F / screenHeight);
			int current = activity.brightnessPercent;
			int value;
			if (distance > 0.0F) {
				value = current - (int) (abs + 1.0);
			} else {
				value = (int) (abs + 1.0) + current;
			}
			if (value <= 100) {
				if (value < 10) {
					brightness = 10;
				} else {
					brightness = value;
				}
			}
			if (brightness != activity.brightnessPercent) {
				activity.brightnessPercent = brightness;
				activity.setWindowBrightness(activity.brightnessPercent / 100.0F);
			}
			activity.showPrompt(activity.getString(R.string.tp_console_prompt_brightness,
					Integer.valueOf(activity.brightnessPercent)));
		}
	}
	
	
	static void postMessageDelayed(ConsoleActivity activity, int what, long delay) {
		activity.sendDelayedMessage(what, delay);
	}
	
	
	/**
	 * A horizontal scroll maps the full screen width to the whole duration, counted from the
	 * current position, plus 1 ms. Example: duration 600000, width 1200 and distance 120 give
	 * 60001 ms forward. Only a local seekable program with the console bar showing reacts, and the
	 * actual seek waits for ACTION_UP in onTouchEvent.
	 */
	static void seekByGesture(ConsoleActivity activity, float distance) {
		if (activity.isLocalSource() && screenWidth > 0 && activity.durationMs > 0L
				&& activity.videoView != null && activity.videoView.canSeek()
				&& activity.consoleBarPopup != null && activity.consoleBarPopup.isShowing()) {
			float abs = Math.abs(activity.durationMs * distance / screenWidth);
			long currentPosition = activity.videoView.getCurrentPosition();
			activity.gestureSeekPosition = distance > 0.0F
					? currentPosition + (int) (abs + 1.0)
					: currentPosition - (int) (abs + 1.0);
			if (activity.gestureSeekPosition < 0L) {
				activity.gestureSeekPosition = 0L;
			} else if (activity.gestureSeekPosition > activity.durationMs) {
				activity.gestureSeekPosition = activity.durationMs;
			}
			activity.showSeekPosition(activity.gestureSeekPosition);
		}
	}
	
	
	/**
	 * Marks the prompt as showing a position through setSubtitleVisible(true), writes the time to
	 * the bar and the prompt, and re-posts 1012 for 2 s from now. showPrompt is its counterpart
	 * and clears that mark.
	 */
	private void showSeekPosition(long position) {
		if (videoView != null && promptText != null && startTimeText != null) {
			String s = TimeFormatter.formatDuration(position);
			setSubtitleVisible(true);
			startTimeText.setText(s == null ? "" : s);
			removeMessages(1012);
			promptText.setText(s == null ? "" : s);
			if (!promptText.isShown()) {
				promptText.setVisibility(View.VISIBLE);
				promptText.setGravity(Gravity.NO_GRAVITY);
			}
			sendDelayedMessage(1012, 2000L);
		}
	}
	
	
	/**
	 * Mode 0 locks landscape, 1 locks portrait, and anything else follows the sensor.
	 */
	static void restoreRotate(ConsoleActivity activity, int mode) {
		int orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
		switch (mode) {
			case 0:
				orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				break;
			case 1:
				orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				break;
			default:
				break;
		}
		activity.setRequestedOrientation(orientation);
		TLog.debug(s_tag, "restoreRotate()/setRequestedOrientation: " + orientation);
	}
	
	
	static void enableGesture(ConsoleActivity activity) {
		activity.gestureEnabled = true;
	}
	
	
	static void promptSeekPosition(ConsoleActivity activity, long position) {
		activity.showSeekPosition(position);
	}
	
	
	/**
	 * Gravity is reset only when the prompt becomes visible; an already visible prompt just gets
	 * new text and a fresh 2-second 1012.
	 */
	private void showPrompt(String text) {
		if (videoView != null && promptText != null) {
			removeMessages(1012);
			setSubtitleVisible(false);
			promptText.setText(text == null ? "" : text);
			if (!promptText.isShown()) {
				promptText.setVisibility(View.VISIBLE);
				promptText.setGravity(Gravity.NO_GRAVITY);
			}
			sendDelayedMessage(1012, 2000L);
		}
	}
	
	
	private static void setUnseekableStopped(boolean stopped) {
		ConsoleActivity.unseekableStopped = stopped;
		TLog.verbose(s_tag, "unseekableStoped = " + ConsoleActivity.unseekableStopped);
	}
	
	
	/**
	 * Levels outside 0..100 are ignored. 25 and up shows green, 10 to 24 yellow, below 10 red, and
	 * 0 shows X. Color and text are only set when they change.
	 */
	private void setBatteryLevel(int level) {
		if (batteryText != null && level >= 0 && level <= 100) {
			String text = String.valueOf(level);
			int color;
			if (level >= 25) {
				color = 0xFF00FF00;
			} else if (level >= 10) {
				color = 0xFFFFFF00;
			} else {
				color = 0xFFFF0000;
				if (level == 0) {
					text = "X";
				}
			}
			if (color != batteryText.getCurrentTextColor()) {
				batteryText.setTextColor(color);
			}
			if (!text.equals(batteryText.getText())) {
				batteryText.setText(text);
			}
		}
	}
	
	
	static void updateBatteryLevel(ConsoleActivity activity, int level) {
		activity.setBatteryLevel(level);
	}
	
	
	/**
	 * Only shown when TLog reports some logging enabled, so these prompts stay hidden otherwise.
	 */
	private void showDebugPrompt(String text) {
		if (TLog.isAnyEnabled()) {
			showPrompt(text);
		}
	}
	
	
	static void showDebugPrompt(ConsoleActivity activity, String text) {
		activity.showDebugPrompt(text);
	}
	
	
	/**
	 * Without force the bars hide only in landscape, so portrait keeps them on screen; the prompt
	 * is hidden in both cases. promptText must already exist here.
	 */
	private void hideConsoleBars(boolean force) {
		if (force || screenWidth > screenHeight) {
			if (consoleBarPopup != null && consoleBarPopup.isShowing()) {
				consoleBarPopup.dismiss();
			}
			if (batteryTimePopup != null && batteryTimePopup.isShowing()) {
				batteryTimePopup.dismiss();
			}
			if (topRightPopup != null && topRightPopup.isShowing()) {
				topRightPopup.dismiss();
			}
		}
		if (promptText.isShown()) {
			hidePrompt();
		}
	}
	
	
	/** Show the console bars.
	 * 
	 * @param disappearDelay
	 * time before the bars are hidden again; values <= 0 keep them shown
	 */
	private void showConsoleBar(int disappearDelay) {
		// 1011 is rescheduled before the early returns below, so a call while the bars are already
		// showing still extends their time.
		removeMessages(1011);
		
		if (disappearDelay > 0) {
			sendDelayedMessage(1011, (long) disappearDelay);
		}

		if ((videoView == null) || !videoView.isShown()) {
			return;
		}

		// Returns if any popup is missing or any is already showing, so a second call does not
		// show them again.
		if ((batteryTimePopup == null)
				|| (batteryTimePopup.isShowing() == true)
				|| (topRightPopup == null)
				|| (topRightPopup.isShowing() == true)
				|| (consoleBarPopup == null)
				|| (consoleBarPopup.isShowing() == true))
		{
			return;
		}
		
		TLog.verbose(s_tag, "showConsoleBar() / screen WxH = " + screenWidth + "x" + screenHeight);

		// Sizes come from the shorter screen side. Example 1280x720: top bar height min(720 / 12,
		// 40) = 40, console bar height 180, top-right bar width 256.
		int minWH = Math.min(screenWidth, screenHeight);
		int height = 40;
		if (minWH / 12 <= 40) {
			height = minWH / 12;
		}
		
		int consolebarHeight = minWH / 4;
		int topBarWidth = screenWidth / 5;
		// Each visible top-right item adds this height, the bar width scaled by barNumerator over
		// barDenominator.
		int topBarItemHeight = DownloadSettings.barNumerator * topBarWidth / DownloadSettings.barDenominator;
		
		// the top right bar grows with each visible button
		int topBarHeight = 0;
		if (engineSwitchButton != null && engineSwitchButton.getVisibility() == View.VISIBLE) {
			topBarHeight += topBarItemHeight;
		}
		if (downloadStreamingButton != null && downloadStreamingButton.getVisibility() == View.VISIBLE) {
			topBarHeight += topBarItemHeight;
		}
		if (audioStreamPanel != null && audioStreamPanel.getVisibility() == View.VISIBLE) {
			topBarHeight += topBarItemHeight;
		}
		if (subtitlePanel != null && subtitlePanel.getVisibility() == View.VISIBLE) {
			topBarHeight += topBarItemHeight;
		}
		if (flingScreenButton != null
				&& flingScreenButton.getVisibility() == View.VISIBLE) {
			topBarHeight += topBarItemHeight;
		}

		topRightPopup.showAtLocation(videoView, Gravity.TOP | Gravity.RIGHT, 0, height);
		topRightPopup.update(0, height, topBarWidth, topBarHeight);
		TLog.verbose(s_tag, "showConsoleBar() / popTopRightBar = "
							+ topBarWidth + "x" + topBarHeight + " at top right");
		
		if (screenWidth > screenHeight) {
			batteryTimePopup.showAtLocation(videoView, Gravity.TOP | Gravity.LEFT, 0, 0);
			batteryTimePopup.update(0, 0, screenWidth, height);
			TLog.verbose(s_tag, "showConsoleBar() / popBatteryTime = "
								+ screenWidth + "x" + height + " at top");

			consoleBarPopup.showAtLocation(videoView, Gravity.BOTTOM | Gravity.LEFT, 0, 0);
			consoleBarPopup.update(0, 0, screenWidth, consolebarHeight);
			TLog.verbose(s_tag, "showConsoleBar() / popConsoleBar = "
								+ screenWidth + "x" + consolebarHeight + " at bottom");
		} else {
			// In portrait, visibleHeight is the video's height when fitted to the screen width.
			// Example: 720x1280 with 16:9 video gives 405, leaving 875. Since twice the bar
			// height, 360, fits, the bar sits (875 − 360) / 4 = 128 px above the bottom; otherwise
			// it sits at the bottom.
			int vs_width = videoView.getVideoSourceWidth();
			int vs_height = videoView.getVideoSourceHeight();
			
			int visibleHeight = screenHeight;
			if (vs_height > 0 && vs_width > 0
					&& screenHeight * vs_width > screenWidth * vs_height) {
				visibleHeight = screenWidth * vs_height / vs_width;
			}
			
			batteryTimePopup.showAtLocation(videoView, Gravity.TOP | Gravity.LEFT, 0, 0);
			batteryTimePopup.update(0, 0, screenWidth, height);
			TLog.verbose(s_tag, "showConsoleBar() / popBatteryTime = "
								+ screenWidth + "x" + height + " at top");
			TLog.verbose(s_tag, "showConsoleBar() / vs_height = " + visibleHeight);
			
			if (consolebarHeight * 2 < (screenHeight - visibleHeight)) {
				int barY = (screenHeight - visibleHeight - consolebarHeight * 2) / 4;
				
				consoleBarPopup.showAtLocation(videoView, Gravity.BOTTOM | Gravity.LEFT, 0, barY);
				consoleBarPopup.update(0, barY, screenWidth, consolebarHeight);
				TLog.verbose(s_tag, "showConsoleBar() / popConsoleBar = "
									+ screenWidth + "x" + consolebarHeight + " near bottom");
			} else {
				consoleBarPopup.showAtLocation(videoView, Gravity.BOTTOM | Gravity.LEFT, 0, 0);
				consoleBarPopup.update(0, 0, screenWidth, consolebarHeight);
				TLog.verbose(s_tag, "showConsoleBar() / popConsoleBar = "
									+ screenWidth + "x" + consolebarHeight + " at bottom");
			}
		}
	}
	
	
	/**
	 * Live programs, as isBtv reports them, and plain on-demand ones only get a debug prompt. A
	 * resumed program with a model always gets the resume prompt.
	 */
	static void promptProgramType(ConsoleActivity activity) {
		if (activity.videoView != null && activity.videoView.isPrepared()) {
			if (activity.videoView.isPureAudio()) {
				if (activity.videoView.isBtv()) {
					TLog.verbose(s_tag, "live_andio");
					activity.showDebugPrompt(activity.getString(R.string.tp_console_prompt_live_andio));
				} else {
					TLog.verbose(s_tag, "andio_on_demand: " + AppConfig.playResumed
							+ ", " + (playingMediaModel != null));
					if (AppConfig.playResumed && playingMediaModel != null) {
						activity.showPrompt(activity.getString(R.string.tp_console_prompt_Resume_playing));
					} else {
						activity.showDebugPrompt(activity.getString(R.string.tp_console_prompt_andio_on_demand));
					}
				}
			} else if (activity.videoView.isBtv()) {
				TLog.verbose(s_tag, "live_video");
				activity.showDebugPrompt(activity.getString(R.string.tp_console_prompt_live_video));
			} else {
				TLog.verbose(s_tag, "video_on_demand: " + AppConfig.playResumed
						+ ", " + (playingMediaModel != null));
				if (AppConfig.playResumed && playingMediaModel != null) {
					activity.showPrompt(activity.getString(R.string.tp_console_prompt_Resume_playing));
				} else {
					activity.showDebugPrompt(activity.getString(R.string.tp_console_prompt_video_on_demand));
				}
			}
		} else {
			TLog.verbose(s_tag, "not ready yet");
		}
	}
	
	
	/**
	 * Only sets consoleBarVisible, the mark that the prompt shows a play position, and only once
	 * the video and prompt views exist.
	 */
	private void setSubtitleVisible(boolean visible) {
		if (videoView != null && promptText != null) {
			this.consoleBarVisible = visible;
		}
	}
	
	
	/** Find subtitle files beside the video which share its base name */
	private static File[] detectSubtitles(String path) {
		if (path == null || path.length() == 0) {
			TLog.warn(s_tag, "detectAllSubtitlesWithSimilarName()/invalid param: " + path);
			return null;
		}
		
		File file = new File(path);
		if (!file.isFile()) {
			TLog.warn(s_tag, "detectAllSubtitlesWithSimilarName()/video file not exists: " + path);
			return null;
		}
		
		File parentFile = file.getParentFile();
		if (parentFile == null || !parentFile.isDirectory()) {
			TLog.warn(s_tag, "detectAllSubtitlesWithSimilarName()/parent not exists: " + path);
			return null;
		}
		
		String name = file.getName();
		// The base name drops the last extension only. Example: movie.en.mkv gives movie.en; a
		// name with no dot, or only a leading one, is used whole.
		int lastDot = name.lastIndexOf('.');
		if (lastDot > 0) {
			name = name.substring(0, lastDot);
		}
		TLog.verbose(s_tag, "detectAllSubtitlesWithSimilarName()/" + parentFile.getAbsolutePath() + ", " + name);
		
		// SubtitleFileFilter decides which names match. The order comes from File.list, which is
		// unspecified, so subtitle index 0 is whichever file comes first.
		String[] names = parentFile.list(new SubtitleFileFilter(name));
		if (names == null || names.length == 0) {
			TLog.verbose(s_tag, "detectAllSubtitlesWithSimilarName()/no found");
			return null;
		}
		
		File[] files = new File[names.length];
		TLog.verbose(s_tag, "detectAllSubtitlesWithSimilarName()/total: " + files.length);
		int index = 0;
		for (String found : names) {
			TLog.verbose(s_tag, "detectAllSubtitlesWithSimilarName()/found: " + found);
			files[index] = new File(parentFile, found);
			index++;
		}
		return files;
	}
	
	
	static void resetPlaybackState() {
		resumePosition = 0L;
		resumeDuration = 0L;
		savedVideoWidth = -1;
		savedVideoHeight = -1;
		savedTimestamp = 0L;
		savedElapsed = 0L;
		savedIndex = -1;
	}
	
	
	/**
	 * The info panel sits under the top bar. It is as wide as the screen minus the top-right bar
	 * and three bar heights tall. Example 1280x720: at y 60, 1024x180.
	 */
	final void showMediaInfo(int disappearDelay) {
		removeMessages(1014);
		if (disappearDelay > 0) {
			sendDelayedMessage(1014, (long) disappearDelay);
		}
		if (videoView != null && videoView.isShown() && mediaInfoPopup != null) {
			TLog.verbose(s_tag, "showMediaInfo() / screen WxH = " + screenWidth + "x" + screenHeight);
			int barHeight = Math.min(screenWidth, screenHeight) / 12;
			int topBarWidth = screenWidth / 5;
			int width = screenWidth;
			int height = screenHeight;
			mediaInfoPopup.showAtLocation(videoView, Gravity.TOP | Gravity.LEFT, 0, barHeight);
			mediaInfoPopup.update(0, barHeight, screenWidth - topBarWidth, barHeight * 3);
		}
	}
	
	
	/**
	 * Steps screenFlag through 109..114 and wraps from 114 to 109. A flag outside that range is
	 * left unchanged but still applied.
	 */
	static void adjustScreenSize(ConsoleActivity activity, int cmd) {
		if (activity.videoView != null) {
			TLog.info(s_tag, "adjustScreenSize(" + cmd + ")...video:WxH = "
					+ activity.videoView.getVideoSourceWidth() + "x"
					+ activity.videoView.getVideoSourceHeight() + "; screen:WxH = "
					+ screenWidth + "x" + screenHeight);
			if (screenFlag >= 109 && screenFlag <= 114) {
				if (++screenFlag > 114) {
					screenFlag = 109;
				}
				activity.setScreenButton(screenFlag);
				activity.promptScreenFlag(screenFlag);
				TLog.verbose(s_tag, "adjustScreenSize()/screen_flag=" + screenFlag);
			}
			if (!activity.videoView.isPureAudio()) {
				activity.setScreenSize(screenFlag);
			} else {
				activity.videoView.setVideoScale(-1, -1);
			}
		}
	}
	
	
	/**
	 * Free and total heap of this VM, as formatted sizes.
	 */
	static String getMemoryStat() {
		Runtime runtime = Runtime.getRuntime();
		return "MEM STAT: " + FileInfo.formatSize(runtime.freeMemory()) + "/"
				+ FileInfo.formatSize(runtime.totalMemory());
	}
	
	
	/**
	 * Clamped to 0..maxVolume; flag 0 shows no system volume UI.
	 */
	final void setVolume(int volume) {
		if (audioManager != null) {
			int value = Math.max(0, Math.min(volume, maxVolume));
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, value, 0);
		}
	}
	
	
	/**
	 * The guard tests the field screenFlag while the switch uses flag; callers here pass
	 * screenFlag. 111 and other values keep the keep-aspect icon.
	 */
	final void setScreenButton(int flag) {
		int resId = R.drawable.tp_btn_screen_keep_aspect;
		TLog.info(s_tag, "setScreenBtn(" + flag + ")");
		if (videoView != null && screenButton != null && screenFlag >= 109 && screenFlag <= 114) {
			switch (flag) {
				case 109:
					resId = R.drawable.tp_btn_screen_fill;
					break;
				case 110:
					resId = R.drawable.tp_btn_screen_original_size;
					break;
				case 112:
					resId = R.drawable.tp_btn_screen_4_3;
					break;
				case 113:
					resId = R.drawable.tp_btn_screen_16_9;
					break;
				case 114:
					resId = R.drawable.tp_btn_screen_16_10;
					break;
				default:
					break;
			}
			screenButton.setImageResource(resId);
			TLog.info(s_tag, "setScreenBtn(" + flag + ") OK ");
		}
	}
	
	
	/**
	 * Prompts only in landscape and never for pure audio.
	 */
	final void promptScreenFlag(int flag) {
		TLog.info(s_tag, "promptScreenFlag(" + flag + ")");
		if (videoView != null && screenFlag >= 109 && screenFlag <= 114
				&& !videoView.isPureAudio() && screenWidth > screenHeight) {
			String text = "";
			switch (flag) {
				case 109:
					text = getString(R.string.tp_console_prompt_fill_screen);
					break;
				case 110:
					text = getString(R.string.tp_console_prompt_original_size);
					break;
				case 111:
					text = getString(R.string.tp_console_prompt_keep_aspect_ratio);
					break;
				case 112:
					text = getString(R.string.tp_console_prompt_ratio_4_3);
					break;
				case 113:
					text = getString(R.string.tp_console_prompt_ratio_16_9);
					break;
				case 114:
					text = getString(R.string.tp_console_prompt_ratio_16_10);
					break;
				default:
					break;
			}
			showPrompt(text);
			TLog.info(s_tag, "promptScreenFlag(" + flag + "): " + text);
		}
	}
	
	
	/** Area the video would cover with screen flag cmd */
	private long screenArea(int cmd) {
		// Same fitting rules as setScreenSize, but returns the area instead of scaling. Example on
		// a 1280x720 screen with 640x360 video: 110 gives 640x360 = 230400, and 111 gives 1262x710
		// = 896020. An unknown video size gives the full screen area.
		if (videoView == null) {
			return 0L;
		}
		
		int videoWidth = videoView.getVideoSourceWidth();
		int videoHeight = videoView.getVideoSourceHeight();
		TLog.info(s_tag, "screenArea(" + cmd + ")...video:WxH = " + videoWidth + "x" + videoHeight
				+ "; screen:WxH = " + screenWidth + "x" + screenHeight);
		
		long area;
		int setToW = screenWidth;
		// This leaves 10 px of height that setScreenSize does not leave.
		int setToH = screenHeight - 10;
		if (videoWidth > 0 && videoHeight > 0) {
			if (screenWidth >= screenHeight && 111 != cmd) {
				if (112 == cmd) {
					if (setToH * 4 > setToW * 3) {
						setToH = Math.round(setToW * 3.0F / 4.0F);
					} else {
						setToW = Math.round(setToH * 4.0F / 3.0F);
					}
				} else if (113 == cmd) {
					if (setToH * 16 > setToW * 9) {
						setToH = Math.round(setToW * 9.0F / 16.0F);
					} else {
						setToW = Math.round(setToH * 16.0F / 9.0F);
					}
				} else if (114 == cmd) {
					if (setToH * 16 > setToW * 10) {
						setToH = Math.round(setToW * 10.0F / 16.0F);
					} else {
						setToW = Math.round(setToH * 16.0F / 10.0F);
					}
				} else if (110 == cmd) {
					setToH = videoHeight;
					setToW = videoWidth;
				}
			} else if (videoWidth * setToH > setToW * videoHeight) {
				setToH = Math.round((float) setToW * videoHeight / videoWidth);
			} else {
				setToW = Math.round((float) setToH * videoWidth / videoHeight);
			}
			area = setToH * setToW;
		} else {
			area = screenWidth * screenHeight;
		}
		TLog.debug(s_tag, "screenArea(" + cmd + ")=" + area);
		return area;
	}
	
	
	static void clearSeekableSuspended() {
		seekableSuspended = false;
	}
	
	
	static void clearFromOtherApp() {
		fromOtherApp = false;
	}
	
	
	static void setIncomingPhone() {
		incomingPhone = true;
	}
	
	
	/**
	 * Runs from both finish and onDestroy, and the flags make the second call do nothing. Each
	 * receiver is also set to null, so this instance cannot register it again.
	 */
	private void unregisterReceivers() {
		if (batteryReceiver != null && batteryReceiverRegistered) {
			unregisterReceiver(batteryReceiver);
			batteryReceiver = null;
			batteryReceiverRegistered = false;
		}
		if (screenReceiver != null && screenReceiverRegistered) {
			unregisterReceiver(screenReceiver);
			screenReceiver = null;
			screenReceiverRegistered = false;
		}
		if (phoneReceiver != null && phoneReceiverRegistered) {
			unregisterReceiver(phoneReceiver);
			phoneReceiver = null;
			phoneReceiverRegistered = false;
		}
		if (browserReceiver != null && browserReceiverRegistered) {
			unregisterReceiver(browserReceiver);
			browserReceiver = null;
			browserReceiverRegistered = false;
		}
		if (downloadReceiver != null && downloadReceiverRegistered) {
			unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
			downloadReceiverRegistered = false;
		}
	}
	
	
	/**
	 * Rebuilds every view reference and popup from the current content view, so it must follow
	 * setContentView. The popups are created but not shown; showConsoleBar and showMediaInfo place
	 * and size them later.
	 */
	private void initViews() {
		LayoutInflater inflater = getLayoutInflater();

		loadingLayout = (RelativeLayout)this.findViewById(R.id.loading);
		loadingText = (TextView)this.findViewById(R.id.loading_txt);
		// Runs before the video view is looked up, since it only needs the loading views.
		this.updateLoadingState();
		
		videoView = (VideoView)this.findViewById(R.id.myvideo);
		promptText = (TextView)this.findViewById(R.id.prompt);
		
		consoleBarLayout = (LinearLayout)inflater.inflate(
									R.layout.tp_consolebar, null);
		
		startTimeText = (TextView)consoleBarLayout.findViewById(R.id.start_time);
		endTimeText = (TextView)consoleBarLayout.findViewById(R.id.end_time);
		progressBar = (SeekBar)consoleBarLayout.findViewById(R.id.speed_bar);
		screenButton = (ImageView)consoleBarLayout.findViewById(R.id.screen);
		rewindButton = (ImageView)consoleBarLayout.findViewById(R.id.rewind);
		playButton = (ImageView)consoleBarLayout.findViewById(R.id.play);
		forwardButton = (ImageView)consoleBarLayout.findViewById(R.id.forward);
		screenLockButton = (ImageView)consoleBarLayout.findViewById(R.id.screen_lock);
		
		consoleBarPopup = new PopupWindow(consoleBarLayout);
		consoleBarPopup.setAnimationStyle(R.style.tp_animation_popup);
		
		topRightLayout = (LinearLayout)inflater.inflate(
													R.layout.tp_top_right_bar, null);
		
		engineSwitchButton = (ImageView)topRightLayout.findViewById(R.id.eninge_switch);
		downloadStreamingButton = (ImageView)topRightLayout.findViewById(R.id.download_streaming);
		flingScreenButton = (ImageView)topRightLayout.findViewById(R.id.flingscreen);
		
		audioStreamPanel = (FrameLayout)topRightLayout.findViewById(R.id.audio_stream_panel);
		audioStreamButton = (ImageView)topRightLayout.findViewById(R.id.audio_stream);
		audioStreamCurrentText = (TextView)topRightLayout.findViewById(R.id.audio_stream_current);
		audioStreamTotalText = (TextView)topRightLayout.findViewById(R.id.audio_stream_total);

		subtitlePanel = (FrameLayout)topRightLayout.findViewById(R.id.subtitle_panel);
		subtitleButton = (ImageView)topRightLayout.findViewById(R.id.subtitle);
		subtitleCurrentText = (TextView)topRightLayout.findViewById(R.id.subtitle_current);
		subtitleTotalText = (TextView)topRightLayout.findViewById(R.id.subtitle_total);
		
		topRightPopup = new PopupWindow(topRightLayout);
		topRightPopup.setAnimationStyle(R.style.tp_animation_drop);
		
		batteryTimeLayout = (RelativeLayout)inflater.inflate(
												R.layout.tp_battery_time,null);
		
		batteryText = (TextView) batteryTimeLayout.findViewById(R.id.battery);
		if (batteryText != null && -1 != batteryLevel) {
			TLog.verbose(s_tag, "set battery: " + batteryLevel + "%");
			setBatteryLevel(batteryLevel);
		}
		systemTimeText = (TextView)batteryTimeLayout.findViewById(R.id.systerm_time);
		displayUriText = (TextView)batteryTimeLayout.findViewById(R.id.display_uri);
		
		batteryTimePopup = new PopupWindow(batteryTimeLayout);
		batteryTimePopup.setAnimationStyle(R.style.tp_animation_drop);
		
		mediaInfoLayout = (LinearLayout)inflater.inflate(R.layout.tp_media_info, null);
		mediaInfoUrlText = (TextView)mediaInfoLayout.findViewById(R.id.media_info_url);
		videoInfoText = (TextView)mediaInfoLayout.findViewById(R.id.media_info_video);
		audioInfoText = (TextView)mediaInfoLayout.findViewById(R.id.media_info_audio);
		othersInfoText = (TextView)mediaInfoLayout.findViewById(R.id.media_info_others);
		fpsText = (TextView)mediaInfoLayout.findViewById(R.id.media_info_fps);
		downloadText = (TextView)mediaInfoLayout.findViewById(R.id.media_info_download);
		
		mediaInfoPopup = new PopupWindow(mediaInfoLayout);
		mediaInfoPopup.setAnimationStyle(R.style.tp_animation_drop);
		
		audioBackground = (ImageView)this.findViewById(R.id.audio_bg);
		
		videoView.setOnOnPausePlayListener(new PlayerControlListener(this, (byte) 0));
		playButton.setOnClickListener(new PlayButtonListener(this, (byte) 0));
		progressBar.setOnSeekBarChangeListener(new ConsoleSeekBarListener(this));
		screenButton.setOnClickListener(new ControlsHideListener(this, (byte) 0));
		
		// Starts hidden with no listener; detectViHome decides later whether remote playback is
		// offered.
		flingScreenButton.setVisibility(View.GONE);
		flingScreenButton.setOnClickListener(null);
		
		ConsoleTouchListener listener = new ConsoleTouchListener(this);
		
		// Rewind and forward react only through long click and touch, both handled by one
		// ConsoleTouchListener.
		rewindButton.setOnClickListener(null);
		rewindButton.setOnLongClickListener(listener);
		rewindButton.setOnTouchListener(listener);
		
		forwardButton.setOnClickListener(null);
		forwardButton.setOnLongClickListener(listener);
		forwardButton.setOnTouchListener(listener);
		
        // orientationMode must be set before this runs, as onCreate does; fixed orientations show
        // the locked icon.
        switch (orientationMode) {
	        case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
	        	screenLocked = true;
	        	break;
	        
	        case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
	        	screenLocked = true;
	        	break;
	        	
	        case ActivityInfo.SCREEN_ORIENTATION_SENSOR:
	        	screenLocked = false;
	        	break;
	        	
	        default:
	        	screenLocked = false;
	        break;
        }
		
		screenLockButton.setImageResource(screenLocked
				? R.drawable.tp_btn_screen_lock
				: R.drawable.tp_btn_screen_unlock);
		
		screenLockButton.setOnClickListener(new ScreenLockListener(this, (byte) 0));

		engineSwitchButton.setOnClickListener(new EngineSwitchListener(this, (byte) 0));
		
		// The subtitle panel is only offered for local programs that have subtitle files.
		if (AppConfig.isFromNet == false
				&& subtitleFiles != null
				&& subtitleFiles.length > 0)
		{
			subtitlePanel.setVisibility(View.VISIBLE);
			subtitleButton.setOnClickListener(new SubtitleClickListener(this, (byte) 0));
		} else {
			subtitlePanel.setVisibility(View.GONE);
		}
		
		boolean isFromNet = AppConfig.isFromNet;
		if (downloadStreamingButton != null) {
			if (isFromNet) {
				downloadStreamingButton.setVisibility(View.VISIBLE);
				downloadStreamingButton.setOnClickListener(new DownloadStreamingListener(this, (byte) 0));
			} else {
				downloadStreamingButton.setVisibility(View.GONE);
			}
		}

		gestureDetector = new GestureDetector(new ConsoleGestureListener(this));
		
		// No player listener yet; one is attached when a program is opened, as resumeLocalPlay
		// does.
		videoView.setTPlayerListener(null);
	}
	
	
	private void restoreScreenSettings() {
		TLog.verbose(s_tag, "restoreScreenSettings()...");

		SharedPreferences prefs = this.getSharedPreferences("volume_screen", Context.MODE_PRIVATE);

		// Defaults: volume 50, brightness 70, flag 111 and subtitles shown, each clamped to its
		// range. The stream volume starts at 0 unless the player is already prepared, in which
		// case fadeVolumeBrightness raises it.
		volumePercent = prefs.getInt("volume", 50);
		if (volumePercent < 0) {
			volumePercent = 0;
		} else if (volumePercent > 100) {
			volumePercent = 100;
		}
		
		brightnessPercent = prefs.getInt("brightness_size", 70);
		if (brightnessPercent < 10) {
			brightnessPercent = 10;
		} else if (brightnessPercent > 100) {
			brightnessPercent = 100;
		}
		
		screenFlag = prefs.getInt("screen_size", 111);
		if (screenFlag < 109 || screenFlag > 114) {
			screenFlag = 111;
		}

		setScreenButton(screenFlag);
		
		subtitleShown = prefs.getBoolean("is_subtitle_shown", true);
		// Shown subtitles select the first file; hidden ones leave subtitleIndex as it was.
		if (subtitleShown) {
			subtitleIndex = 0;
		}
		
		setWindowBrightness(brightnessPercent / 100.0F);
		
		if (videoView != null && videoView.isPrepared() == true) {
			fadeVolumeBrightness();
		} else {
			setVolume(0);
		}
		
		TLog.verbose(s_tag, "restoreScreenSettings()..."
						+ "vol: " + volumePercent
						+ ", lim: " + brightnessPercent
						+ ", screen: " + screenFlag
						+ ", subtitle: " + subtitleShown);
	}
	
	
	/** Raise the volume step by step and move the brightness along with it */
    final void fadeVolumeBrightness() {
		// Posts one 1024 message per step from 0 to the target volume, spaced 1000 / target ms
		// apart, each carrying the step and a brightness moving toward brightnessPercent. Example:
		// 50% with maxVolume 15 gives target 8 (7.5 rounded), 125 ms apart, and brightness 30 to
		// 70 moves 5 per step. A target of 0 posts nothing.
		int targetVolume = Math.round((float) volumePercent * maxVolume / 100.0F);
		int targetLightness = brightnessPercent;
		
		int currentLightness = Math.max(10, Math.min(
				Math.round(getWindow().getAttributes().screenBrightness * 100.0F), 100));
		
		if (targetVolume <= 0) {
			return;
		}

		int perStep = 1000 / (targetVolume + 0);
		int lightnessStep = 0;
		int delay = 0;
		
		if (targetLightness != currentLightness) {
			lightnessStep = (targetLightness - currentLightness) / (targetVolume + 0);
		}

		for (int steps = 0; steps <= targetVolume; steps++) {
			if (handler != null) {
				Message msg = handler.obtainMessage();
				msg.what = 1024;
				msg.arg1 = Math.max(0, Math.min(steps, maxVolume));
				msg.arg2 = Math.max(0, Math.min(currentLightness, 100));
				handler.sendMessageDelayed(msg, delay);
			}

			delay += perStep;
			currentLightness += lightnessStep;
		}
	}


	/**
	 * Device changes are coalesced into one pending 1091.
	 */
	@Override
	public final void onDevicesChanged() {
		removeMessages(1091);
		if (handler != null) {
			handler.sendEmptyMessage(1091);
		}
	}
	
	
	/**
	 * 1 shows the hardware icon; any other value shows the software one.
	 */
	public final void setEngineSwitchIcon(int engine) {		
		if (engineSwitchButton != null) {
			if (1 == engine) {
				engineSwitchButton.setImageResource(R.xml.tp_btn_engine_hw);
				TLog.verbose(s_tag, "enginSwitchBtn = HW");
			} else {
				engineSwitchButton.setImageResource(R.xml.tp_btn_engine_sw);
				TLog.verbose(s_tag, "enginSwitchBtn = SW");
			}
		}
	}
	
	
	/**
	 * Set the download status text of a streaming program.
	 * 
	 * @param code
	 * <ul><li>0 means empty</li>
	 * <li>1 means progress</li>
	 * <li>2 means download completed</li>
	 * <li>3 means waiting</li>
	 * <li>4 means paused</li>
	 * <li>5 means download failed</li></ul>
	 * @param percent
	 * The download percent
	 */
	public final void setDownloadStatus(int code, int percent) {
		// Only network programs show text. Code 0, a negative code or percent, or an unknown code
		// clear it. Example: code 1 with 42 gives "42%", and with 0 gives "...".
		if (downloadText == null) {
			return;
		}

		String s_status = null;

		if (AppConfig.isFromNet && percent >= 0 && code >= 0) {
			String s_p = "";
			switch (code) {
			case 1:	// progress
				if (percent > 0) {
					s_p += percent + "%";
				} else {
					s_p = "...";
				}
			break;
			
			case 2:	// completed
				s_p = PlayerLauncher.appContext.getString(R.string.tp_console_prompt_download_success);
			break;
			
			case 3:	// wait
				s_p = PlayerLauncher.appContext.getString(R.string.tp_console_prompt_download_wait);
			break;
			
			case 4:	// pause
				s_p = PlayerLauncher.appContext.getString(R.string.tp_console_prompt_download_pause);
			break;
			
			case 5:	// failed
				s_p = PlayerLauncher.appContext.getString(R.string.tp_console_prompt_download_fail);
			break;
			
			default:
			break;
			}
				
			if (s_p != null && s_p.length() > 0 && code != 0) {
				s_status = PlayerLauncher.appContext.getString(
								R.string.tp_console_prompt_download,
								s_p); 
			}
		}

		if (s_status != null) {
			downloadText.setText(s_status);
		} else {
			downloadText.setText("");
		}
	}
	
	
	/**
	 * Remote position reports are forwarded to the handler as 1094 with the position; local
	 * playback ignores them.
	 */
	@Override
	public final void reportPosition(long position) {
		TLog.info(s_tag, "(^@^)------>onProcessUpdate(): "
								+ position + "ms");
		
		if (!isLocalSource() && handler != null) {
			handler.sendMessage(Message.obtain(handler, 1094, Long.valueOf(position)));
		}
	}

	
    /**
     * Starts or restarts a program on this existing activity. Queued messages are cleared first so
     * nothing from the old program runs. Then the model is copied when it is new, playback state
     * is reset, the display is measured and the layout rebuilt. The same start messages as
     * onCreate follow, and restoring volume, brightness and flag comes last.
     */
    protected final void startProgram(MediaModel mediamodel) {
        removeAllMessages();

		AppConfig.currentActivity = this;
		AppConfig.notificationShown = false;
		AppConfig.mainHandler = handler;
		
		// Compared by identity: passing the playing model itself restarts it without a new copy or
		// subtitle scan.
		if (playingMediaModel != mediamodel) {
			TLog.info(s_tag, "startProgram()...launch new program");

			playingMediaModel = new MediaModel(mediamodel);
			
			if (AppConfig.isFromNet == false
					&& playingMediaModel != null
					&& playingMediaModel.getPath() != null) {
				subtitleFiles = detectSubtitles(playingMediaModel.getPath());
			}
		} else {
			TLog.info(s_tag, "startProgram()...restart legacy program");
		}		

		seekableSuspended = false;
		setUnseekableStopped(false);
		resetPlaybackState();
		
		gestureEnabled = false;
		restartCount = 0;
		lastStartTime = -1L;
		lastGcTime = -1L;

        updateDisplayMetrics();
        is24HourFormat = isTwentyFourHourFormat();
        maxVolume = getMaxVolume();
        
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		TLog.debug(s_tag, "startProgram() / add FLAG_KEEP_SCREEN_ON");
		
		setContentView(R.layout.tp_console);
        initViews();
        
		TLog.verbose(s_tag, "isFromNet: " + AppConfig.isFromNet);
		
		if (AppConfig.isFromNet) {
			com.norbelia.android.player.index.HistoryManager.getAltInstance().init((Handler) null);
			com.norbelia.android.player.index.HistoryManager.getAltInstance().deserialize();
		} else if (AppConfig.usePlayUI) {
			com.norbelia.android.player.index.HistoryManager.getInstance().init((Handler) null);
			com.norbelia.android.player.index.HistoryManager.getInstance().deserialize();
		}
		
		this.historyManager = HistoryManager.getInstance();
		
		if (playingMediaModel != null && playingMediaModel.getPath() != null) {
			String fileExt = UrlUtil.getFileExtension(playingMediaModel.getPath());
			String mime = MimeTypeRegistry.getInstance().getMimeType(fileExt);
			if (mime != null && mime.startsWith("audio")) {
				setVideoInfo(null);
			}
		}
		
		sendDelayedMessage(1021, 500L);
		sendDelayedMessage(AppConfig.isFromNet ? 1032 : 1031, 100L);
		sendDelayedMessage(1001, 100L);
		
        restoreScreenSettings();
    }
    
    
    /**
     * Status reports are debounced: a new one replaces a pending 1093 and is delivered after 200
     * ms.
     */
    @Override
    public final void reportStatus(String status) {
		TLog.info(s_tag, "(^@^)------>onStatusUpdate(): " + status);
		
		if (!isLocalSource() && handler != null) {
			handler.removeMessages(1093);
			handler.sendMessageDelayed(
							Message.obtain(handler, 1093, status),
							200L);
		}
	}
	
	
	/** Update the audio stream panel visibility.
	 * @param invisible
	 * <ul><li>true means gone</li>
	 * <li>false means visible</li></ul>
	 */
	public final void setAudioStreamVisible(boolean invisible) {
		if (audioStreamPanel == null) {
			return;
		}
		
		if (invisible) {
			audioStreamPanel.setVisibility(View.GONE);
			
			TLog.verbose(s_tag, "audioStreamLayout = GONE");
		} else {
			audioStreamPanel.setVisibility(View.VISIBLE);
			
			TLog.verbose(s_tag, "audioStreamLayout = VISIBLE");
		}
	}
	
	
    /**
     * The bytes are decoded with the platform default charset. Only remote playback forwards the
     * code as 1095.
     */
    @Override
	public final void onError(byte[] errorCodeUTF8) {
		TLog.info(s_tag, "onErrorEventUTF8(): " + new String(errorCodeUTF8));
		
		if (isLocalSource() == true) {
			return;
		}

		String errorCode = new String(errorCodeUTF8);
		
		if (handler != null) {
			handler.sendMessage(Message.obtain(handler, 1095, errorCode));
		}
	}
    
    
    /** Set subtitle index
     * @param index
     * index of the subtitle to show; an index out of range hides the subtitle
     */
    public final void setSubtitleIndex(int index) {
		// Without subtitle files both counters are cleared. Example: index 1 of 3 shows "2" over
		// "/3"; index −1 shows nothing over "3" and prompts that subtitles are hidden.
		if (subtitlePanel == null || subtitleFiles == null
									|| subtitleFiles.length <= 0)
		{
			subtitleCurrentText.setText("");
			subtitleTotalText.setText("");
			return;
		}
		
		if (index < subtitleFiles.length && index >= 0) {
			subtitleButton.setImageResource(R.xml.tp_btn_subtitle_show);
			TLog.verbose(s_tag, "subtitle show");
			
			subtitleCurrentText.setText("" + (index + 1));
			subtitleTotalText.setText("/" + subtitleFiles.length);
			
			showPrompt(getString(R.string.tp_console_prompt_show_subtitle) + " " + (index + 1));
		} else {
			subtitleButton.setImageResource(R.xml.tp_btn_subtitle_hide);
			TLog.verbose(s_tag, "subtitle hide");
			
			subtitleCurrentText.setText("");
			subtitleTotalText.setText("" + subtitleFiles.length);
			
			showPrompt(getString(R.string.tp_console_prompt_hide_subtitle));
		}
	}
    
    
    /** Update audio stream index
     * @param index
     * index of the audio stream to highlight; an index out of range highlights nothing
     * @param total
     */
    public final void setAudioStreamIndex(int index, int total) {
		// Example: index 0 of 2 shows "1" over "/2"; an index out of range shows only the total
		// and a bare prompt.
		if (audioStreamPanel == null || total <= 0) {
			audioStreamCurrentText.setText("");
			audioStreamTotalText.setText("");
			return;
		}
		
		if (index < total && index >= 0) {
			TLog.verbose(s_tag, "audioStream show");
			
			audioStreamCurrentText.setText("" + (index + 1));
			audioStreamTotalText.setText("/" + total);
			
			showPrompt(getString(R.string.tp_console_prompt_audio_stream) + " " + (index + 1));
		} else {
			TLog.verbose(s_tag, "audioStream hide");
			
			audioStreamCurrentText.setText("");
			audioStreamTotalText.setText(String.valueOf(total));
			
			showPrompt(getString(R.string.tp_console_prompt_audio_stream));
		}		
	}
	
	
	/**
	 * The duration is boxed into obj, and a pending 1033 is replaced; without a handler the call
	 * does nothing.
	 */
	public final void notifyPrepared(long duration) {
		Message msg = new Message();
		msg.what = 1033;
		msg.obj = duration;
		if (handler != null) {
			TLog.verbose(s_tag, "notifyPrepared(" + duration + ")");
			
			removeMessages(1033);
			handler.sendMessage(msg);
		}
	}
	
	
	public final void setDisplayUri(String uri) {
		if (displayUriText == null) {
			return;
		}

		if (uri != null) {
			displayUriText.setText(uri);
		} else {
			displayUriText.setText("");
		}
	}


	/** Update the subtitle panel visibility.
	 * @param invisible
	 * <ul><li>true means gone</li>
	 * <li>false means visible</li></ul>
	 */
	public final void setSubtitleLayoutVisible(boolean invisible) {
		if (subtitlePanel != null && subtitleFiles != null && subtitleFiles.length > 0) {
			if (invisible) {
				subtitlePanel.setVisibility(View.GONE);
				
				TLog.verbose(s_tag, "subtitleLayout = GONE");
			} else {
				subtitlePanel.setVisibility(View.VISIBLE);
				
				TLog.verbose(s_tag, "subtitleLayout = VISIBLE");
			}
		}
	}
	
	
	public final String getDisplayUri() {
		return displayUriText != null ? (String) displayUriText.getText() : "";
	}
	
	
	/** Scale the video according to the screen flag */
	public final void setScreenSize(int cmdOrType) {
		// The size comes from screenFlag; the argument is only logged. In landscape, 112, 113 and
		// 114 fit 4:3, 16:9 or 16:10 inside the screen. Example 1280x720 with 112: 2880 is not
		// above 3840, so the width becomes 960. 109 keeps the full screen.
		if (videoView == null) {
			return;
		}

		int videoWidth = videoView.getVideoSourceWidth();
        int videoHeight = videoView.getVideoSourceHeight();

		TLog.info(s_tag, "setScreenSize(" + 
							cmdOrType + ")" + "...video:WxH = " + videoWidth + 
							"x" + videoHeight + "; screen:WxH = " + screenWidth + "x" + screenHeight);		
		
		int setToW = screenWidth;
		int setToH = screenHeight;

		if (videoWidth > 0 && videoHeight > 0) {
	        if (screenWidth >= screenHeight && 111 != screenFlag) {
	            if (112 == screenFlag) {
	                if (setToH * 4 > setToW * 3) {
	                	setToH = Math.round(setToW * 3.0F / 4.0F);
	                } else {
	                	setToW = Math.round(setToH * 4.0F / 3.0F);
	                }
	            } else if (113 == screenFlag) {
	                if (setToH * 16 > setToW * 9) {
	                	setToH = Math.round(setToW * 9.0F / 16.0F);
	                } else {
	                	setToW = Math.round(setToH * 16.0F / 9.0F);
	                }
	            } else if (114 == screenFlag) {
	                if (setToH * 16 > setToW * 10) {
	                	setToH = Math.round(setToW * 10.0F / 16.0F);
	                } else {
	                	setToW = Math.round(setToH * 16.0F / 10.0F);
	                }
	            } else if (110 == screenFlag) {
	            	setToH = videoHeight;
	            	setToW = videoWidth;
				}
	        } else if (videoWidth * setToH > setToW * videoHeight) {
            	setToH = Math.round((float) setToW * videoHeight / videoWidth);
            } else {
            	setToW = Math.round((float) setToH * videoWidth / videoHeight);
	        }

			videoView.setVideoScale(setToW, setToH);
		} else {
			videoView.setVideoScale(-1, -1);
		}
	}
    
    
    /**
     * 1061 fires after delay, and repeated errors keep only the latest one.
     */
    public final void notifyFinishOnError(long delay) {
		TLog.verbose(s_tag, "notifyFinishOnError(" + delay + ")");
		
		removeMessages(1061);
		sendDelayedMessage(1061, delay);
	}
    
    
    public final void setOthersInfo(String s_others) {
		if (othersInfoText == null) {
			return;
		}

		if (s_others != null) {
			othersInfoText.setText(s_others);
		} else {
			othersInfoText.setText("");
		}
	}
    
    
    /**
     * Builds the text from the error table indexed by extra, plus the trimmed URL for network
     * programs. It then schedules 1061 in 5 s and shows a dialog. An extra outside the table
     * returns false with nothing scheduled, and a failure reading the table keeps the generic
     * text.
     */
    public final boolean handleFfmpegPlayerOnError(int what, int extra) {
        TLog.error(s_tag, "handleFfmpegPlayerOnError()/"
					+ what + ", " + extra);
        
        String msg = getString(R.string.tp_err_the_program_cant_be_played);
        
        try {
			String[] array = PlayerLauncher.appContext.getResources().getStringArray(R.array.tp_error_ffmpeg_player);
			if (array != null && array.length > 0) {
				if (extra < 0 || extra >= array.length) {
					TLog.warn(s_tag, "handleFfmpegPlayerOnError()/ignore error out of ffmpeg "
										+ what + ", " + extra);
					return false;
				}
				
				msg += "\n" + array[extra];
			}
		} catch (Exception e) {
			TLog.error(s_tag, "handleFfmpegPlayerOnError()/" + e.toString());
		}

		if (AppConfig.isFromNet && videoView != null && videoView.mUri != null) {
			TLog.debug(s_tag, "handleFfmpegPlayerOnError()/URL: " + videoView.mUri);

			msg += "\n" + UrlUtil.trimUrlByType(videoView.mUri, AppConfig.siteType);
		}
		
		notifyFinishOnError(5000L);
		
		new AlertDialog.Builder(this)
    		.setMessage(msg)
    		.setPositiveButton(R.string.tp_dialog_ok, new ResumeClickListener(this))
    		.show();
		
		return true;
	}
	
	
	/** Run the garbage collector when forced or when the last run is over a minute ago */
	final boolean runGcIfNeeded(boolean force) {
		// abs keeps the gap positive if the wall clock moved back. Example: a run 30 s ago returns
		// false unless forced, and the first call always runs.
		boolean triggered = false;

		long delay = Math.abs(System.currentTimeMillis() - lastGcTime);
		if (force
				|| (-1L == lastGcTime)
				|| (delay > 60000L)) {
			TLog.verbose(s_tag, "gc(" + force + ")...");

			Runtime rt = Runtime.getRuntime();
			long before = rt.freeMemory();
			
			VMRuntime.getRuntime().gcSoftReferences();

			System.gc();
			
			long after = rt.freeMemory();
			
			TLog.verbose(s_tag, "gc " + FileInfo.formatSize(after - before)
								+ ". MEM STAT: " + FileInfo.formatSize(after)
								+ "/" + FileInfo.formatSize(rt.totalMemory()));

			lastGcTime = System.currentTimeMillis();
			
			triggered = true;
		}

		return triggered;
	}

	
	public final String getVideoInfo() {
		if (videoInfoText != null) {
			return (String)videoInfoText.getText();
		} else {
			return "";
		}
	}
	
	
	public final String getTitleText() {
		if (mediaInfoUrlText != null) {
			return (String)mediaInfoUrlText.getText();
		} else {
			return "";
		}
	}
	
	
	public final void setTitleText(String s_title) {
		if (mediaInfoUrlText != null) {
			mediaInfoUrlText.setText(s_title != null ? s_title : "");
		}
	}

	
	
	/**
	 * Removal is skipped when nothing with that code is queued; exceptions are logged and
	 * swallowed.
	 */
	public final void removeMessages(int what) {
		if (handler != null && handler.hasMessages(what)) {
			try {
				handler.removeMessages(what);
			} catch (Exception e) {
				TLog.error(s_tag, e.toString());
			}
		}
	}
	
	
	/**
	 * null hides the line rather than clearing it, and later text does not make it visible again.
	 */
	public final void setVideoInfo(String s_video) {
		if (videoInfoText == null) {
			return;
		}

		if (s_video != null) {
			videoInfoText.setText(s_video);
		} else {
			videoInfoText.setVisibility(View.GONE);
		}
	}

	
	/** Check errors and go on playing if possible.
	 * @param what
	 * @param extra
	 * 
	 * @return
	 * <ul><li>true means the error is handled</li>
	 * <li>false means the player view is missing</li></ul>
	 */
    public final boolean handleMediaPlayerOnError(int what, int extra) {
        // Stops the player, then chooses a restart position: −1 gives up, 0 restarts from the
        // start, and a positive value resumes there. Screen settings are saved first, even when
        // the video view is missing.
        String msg;
        
        switch (what) {
        case 1:
			msg = "Unspecified media player error. (" + what + ", " + extra + ")";
		break;
			
		case 100:
			msg = "Media server died. (" + what + ", " + extra + ")";
		break;
			
		case 200:
			msg = "The video's container is not valid for progressive " +
						"playback. (" + what + ", " + extra + ")";
		break;
		
		case 201:
			msg = "Unspecified media player info. (" + what + ", " + extra + ")";
		break;
		
		case 10000:
			msg = "E_TryFfmpegPlayer. (" + what + ", " + extra + ")";
		break;
		
		default:
			msg = "Undefined error. (" + what + ", " + extra + ")";
		break;
		}
        
		TLog.error(s_tag, "handleMediaPlayerOnError()/" + msg);
			
		TLog.debug(s_tag, "handleMediaPlayerOnError()/" + "saveScreenSettings");
		saveScreenSettings();
		
		if (videoView == null) {
			TLog.warn(s_tag, "handleMediaPlayerOnError()/myVideo is null");
			return false;
		}

		videoView.stopPlayback();
		TLog.debug(s_tag, "handleMediaPlayerOnError()/" + "stopPlayback() OK");
		
		AppConfig.playbackException = true;
		
		long elapsed;
		// what 10000 moves to the jni engine at position extra and resets the restart count,
		// unless the codecs failed.
		if (10000 == what) {
			if (CodecLoader.hasAnyFailure()) {
				elapsed = -1L;
			} else {
				AppConfig.playerType = 2;
				AppConfig.restartTimes = 0;
				elapsed = extra;
			}
		} else {
			String url = null;
			if (playingMediaModel != null && playingMediaModel.getPath() != null) {
				url = playingMediaModel.getPath();
			}
			
			if (url == null) {
				elapsed = -1L;
			} else {
				// A seekable program resumes 2 s past its last recorded second unless that reaches
				// the duration. Example: 120000 of 600000 gives 122000, and 599000 gives −1.
				if (videoView != null && videoView.canSeek() && videoView.getLastSecondPosition() >= 0L) {
					if (videoView.getLastSecondPosition() + 2000L < videoView.getDuration()) {
						elapsed = videoView.getLastSecondPosition() + 2000L;
					} else {
						elapsed = -1L;
					}
				} else {
					elapsed = 0L;
				}

				// After at least 10 s since the recorded start, the native engine is chosen,
				// unless this is an m3u8 stream that shouldPlayM3u8ByJni assigns to jni. Earlier
				// errors, and those streams, switch to jni, or give up if the codecs failed.
				if (-1L != lastStartTime
					&& Math.abs(System.currentTimeMillis() - lastStartTime) >= 10000L
					&& (!UrlUtil.isM3u8Stream(AppConfig.siteType, url)
							|| !DeviceCompat.shouldPlayM3u8ByJni(AppConfig.siteType)))
				{
					AppConfig.playerType = 1;
				} else if (CodecLoader.hasAnyFailure()) {
					elapsed = -1L;
				} else {
					AppConfig.playerType = 2;
				}
			}
		}

		// Giving up clears playResumed, broadcasts a player error and schedules 1061 in 5 s.
		if (elapsed < 0L) {
			AppConfig.playResumed = false;

			PlayerBroadcaster.notifyPlayerError(this);
			
			notifyFinishOnError(5000L);
		} else {
			if (elapsed > 0L) {
				TLog.info(s_tag, "handleMediaPlayerOnError()/save position = "
					 				+ elapsed + "/" + videoView.getDuration());
								
				savePlayHistory(System.currentTimeMillis(), elapsed, videoView.getDuration());
				AppConfig.playResumed = true;
			} else {
				playingMediaModel.setDownloaded(0L);
				AppConfig.playResumed = false;
			}
				
			// restartTimes counts restarts across calls. After 3, the error is handled again as
			// what 10000 with the position as extra, which resets the count and moves to the jni
			// engine or gives up.
			if (AppConfig.restartTimes++ < 3) {
				AppConfig.restoringVideo = true;
				if (playingMediaModel != null) {
					playingMediaModel.setDownloaded(elapsed);
				}

				// A player that is still initializing is not restarted; otherwise 1052 follows
				// after 500 ms.
				if (1 == AppConfig.playerType && videoView.initialized()) {
					TLog.warn(s_tag, "handleMediaPlayerOnError()/"
										+ "Native engine is initializing, "
										+ "dont restart it repeatedly");
				} else if (2 == AppConfig.playerType && videoView.initialized()) {
					TLog.warn(s_tag, "handleMediaPlayerOnError()/"
										+ "Jni engine is initializing, "
										+ "dont restart it repeatedly");
				} else {
					TLog.warn(s_tag, "handleMediaPlayerOnError()/" +
								"send F_NotifyRestartStopedProgram to " +
								"restart engine " + AppConfig.playerType);
				
					sendDelayedMessage(1052, 500L);
				}
			} else {
				// retry with the jni engine
				handleMediaPlayerOnError(10000, (int) elapsed);
			}
		}
		
		return true;
	}

	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean processed;
        int keyCode = event.getKeyCode();
        int action = event.getAction();
		
		// Keys are ignored, returning false, until initViews and getMaxVolume have run.
		if (videoView == null
				|| consoleBarPopup == null
				|| batteryTimePopup == null
				|| topRightPopup == null
				|| mediaInfoPopup == null
				|| playButton == null
				|| promptText == null
				|| audioManager == null) {
			
			TLog.warn(s_tag, "Not ready, ignore dispatchKeyEvent (KeyCode = " + keyCode + " Action = " + action + ")");
			return false;
		}

		TLog.debug(s_tag, "dispatchKeyEvent (KeyCode = " + keyCode + " Action = " + action + ")");

		// Volume keys step the stream by one and update volumePercent. Example: maxVolume 15,
		// volume 7 up to 8 gives 53%. The prompt shows even at the limit.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP
				&& action == KeyEvent.ACTION_DOWN)
		{
			int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			if (volume < maxVolume) {
				volume ++;
				TLog.debug(s_tag, "setStreamVolume " + volume);
				setVolume(volume);
				
				volumePercent = Math.round(volume * 1.0F * 100.0F / maxVolume);
			}
			
			showPrompt(getString(R.string.tp_console_prompt_volume, Integer.valueOf(volume)));
			processed = true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
					&& action == KeyEvent.ACTION_DOWN)
		{
			int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			if (volume > 0) {
				volume --;
				TLog.debug(s_tag, "setStreamVolume " + volume);
				setVolume(volume);
				
				volumePercent = Math.round(volume * 1.0F * 100.0F / maxVolume);
			}
			
			showPrompt(getString(R.string.tp_console_prompt_volume, Integer.valueOf(volume)));
			processed = true;
		} else {
			// Back on ACTION_UP is not handled here. ACTION_DOWN first closes showing bars, and
			// quits only from launched or running, by setting notify_quit and posting 1062 at
			// once. It is consumed in every case.
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				if (action == KeyEvent.ACTION_UP) {
					TLog.info(s_tag, "dispatchKeyEvent: ignore KEYCODE_BACK/ACTION_UP");
					return false;
				}
				if (action == KeyEvent.ACTION_DOWN) {
					TLog.info(s_tag, "dispatchKeyEvent: KEYCODE_BACK/ACTION_DOWN");
					
					if (consoleBarPopup.isShowing()) {
						hideConsoleBars(true);
						dismissMediaInfo();
						return true;
					}
					
					if (status != PlaybackStatus.launched
							&& status != PlaybackStatus.running) {
						return true;
					}
					
					ConsoleActivity.setStatus(PlaybackStatus.notify_quit);
					
					TLog.verbose(s_tag, "notifyFinishOnBackPressed(0)");
					removeMessages(1062);
					sendDelayedMessage(1062, 0L);
					return true;
				}
			} else {
				// Menu toggles the bars and the info panel; for local programs the play icon is
				// synced with the player state.
				if (keyCode == KeyEvent.KEYCODE_MENU
						&& action == KeyEvent.ACTION_UP) {
					if (consoleBarPopup.isShowing()) {
						hideConsoleBars(true);
						dismissMediaInfo();
					} else {
						showConsoleBar(5000);
						showMediaInfo(5000);

						if (!isLocalSource()) {
							return true;
						}
						
						playButton.setImageResource(videoView.isPlaying()
														? R.drawable.tp_btn_pause
														: R.drawable.tp_btn_play);
					}

					return true;
				}
				
				if (keyCode == KeyEvent.KEYCODE_SEARCH) {
					return true;
				}
				
				// Power, call and end-call set exitByKey, so the coming onPause posts no
				// notification, then pass on unchanged.
				if (keyCode == KeyEvent.KEYCODE_POWER) {
					exitByKey = true;
					return super.dispatchKeyEvent(event);
				}
				
				if (keyCode == KeyEvent.KEYCODE_CALL
						|| keyCode == KeyEvent.KEYCODE_ENDCALL) {
					exitByKey = true;
					return super.dispatchKeyEvent(event);
				}
			}
			
			processed = super.dispatchKeyEvent(event);
		}

		return processed;
	}

	
	public final String getAudioInfo() {
		if (audioInfoText != null) {
			return (String)audioInfoText.getText();
		} else {
			return "";
		}
	}
	
	
	/**
	 * RGB_565 uses half the bytes per pixel of ARGB_8888, and the purgeable options let the system
	 * drop the decoded pixels under memory pressure.
	 */
	final void setBackgroundBitmap(int resID) {
		if (audioBackground == null) {
			return;
		}

		BitmapFactory.Options mOptions = new BitmapFactory.Options();
		mOptions.inPreferredConfig = Bitmap.Config.RGB_565;
		mOptions.inPurgeable = true;
		mOptions.inInputShareable = true;
		
		Bitmap bmp = BitmapFactory.decodeResource(this.getResources(), resID, mOptions);

		audioBackground.setImageBitmap(bmp);	
	}
	
	
	public final void setAudioInfo(String s_audio) {
		if (audioInfoText == null) {
			return;
		}

		if (s_audio != null) {
			audioInfoText.setText(s_audio);
		} else {
			audioInfoText.setVisibility(View.GONE);
		}
	}
	
	
	public final String getOthersInfo() {
		if (othersInfoText != null) {
			return (String)othersInfoText.getText();
		} else {
			return "";
		}
	}
	
	
	/**
	 * Local paths are trimmed and shown through FileInfo.getDisplayPath, network URLs as given;
	 * null is ignored.
	 */
	public final void setDisplayUriText(String p) {
		if (p == null || displayUriText == null) {
			return;
		}

		if (!AppConfig.isFromNet) {
			displayUriText.setText(FileInfo.getDisplayPath(p.trim()));
		} else {
			displayUriText.setText(p);
		}
	}
	
	
	/**
	 * Steps run in this order. The player stops before the popups go and the mute state is
	 * restored. Receivers are unregistered and the queue is cleared before handler becomes null,
	 * so later posts are dropped. Then come the end broadcast, the framework finish, the usage
	 * time and the shutdown status.
	 */
	@Override
	public synchronized void finish() {
		TLog.info(s_tag, "finish()...");
		
		cancelNotification();
		TLog.verbose(s_tag, "cancelNotificationVideoPause OK");
			
		if (videoView != null) {
			videoView.stopPlayback();
			TLog.verbose(s_tag, "finish()/stopPlayback() OK");
			
			dismissPopups();
			TLog.verbose(s_tag, "sdestoryPopWindow() OK");
			
			if (audioManager != null) {
				// The stream is unmuted only when streamMuted records a mute.
				if (streamMuted) {
					audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
				}

				audioManager = null;
			}
		}

		unregisterReceivers();
		TLog.verbose(s_tag, "finish()/unregisterReceivers() OK");
        
		removeAllMessages();
		TLog.verbose(s_tag, "finish()/removeAllMessages() OK");
		handler = null;

		PlayerBroadcaster.notifyPlayerEnded(this);
		TLog.verbose(s_tag, "finish()/notifyPlayerEnded() OK");
		
		super.finish();
		TLog.verbose(s_tag, "super.finish() OK");
		
		int sdk = Build.VERSION.SDK_INT;
		
		// record the time from player start to player finish
		if (-1L != lastStartTime) {
			Prefs.saveUseTPlayerDuration(Math.abs(System.currentTimeMillis() - lastStartTime));
		}
		
		ConsoleActivity.setStatus(PlaybackStatus.shutdown);
	}
	
	
	public final String getFpsText() {
	    if (fpsText != null) {
	    	return (String)fpsText.getText();
	    } else {
	    	return "";
	    }
	}
	
	
	public final String getDownloadText() {
		if (downloadText != null) {
			return (String)downloadText.getText();
		} else {
			return "";
		}
	}
	 
	
	/**
	 * Only rates from 1 to 40 are shown, and a single-digit rate gets a leading space so the width
	 * stays the same. Example: 9.6 rounds to 10 and shows without the space.
	 */
	public final void updateFps() {
		if (fpsText != null) {
        	long fps = Math.round(videoView.getCurrentFPS());
        	
        	if (fps > 0L && fps <= 40L) {
        		String fpsFormat = (fps < 10L ? " " : "") + fps;
        		fpsFormat = " | " + PlayerLauncher.appContext.getString(R.string.tp_console_prompt_fps, fpsFormat);
        		
        		fpsText.setText(fpsFormat);
        	}
    	}
	}
	
	
	/**
	 * In landscape, a showing bar set is hidden and shown again, restarting its 5 s timer, while
	 * hidden bars stay hidden. In portrait the bars are redrawn with no timeout.
	 */
	public final void toggleConsoleBar() {
        if (consoleBarPopup == null
                || topRightPopup == null
                || batteryTimePopup == null)
        {
        	return;
        }

        if (screenWidth > screenHeight) {
			if (consoleBarPopup.isShowing() == true) {
				hideConsoleBars(false);
				
				showConsoleBar(5000);
			}
        } else {
        	hideConsoleBars(true);
        	
			showConsoleBar(-1);
        }
	}
	
	
	/**
	 * Only while the console bar shows: the info panel is redrawn for 5 s in landscape, or with no
	 * timeout in portrait.
	 */
	public final void hideMediaInfoIfNeeded() {
        if (mediaInfoPopup != null
        		&& consoleBarPopup != null
        		&& consoleBarPopup.isShowing() == true)
        {
        	if (screenWidth > screenHeight) {
        		dismissMediaInfo();
        		
				showMediaInfo(5000);
        	} else {
        		dismissMediaInfo();
        		
				showMediaInfo(-1);
        	}
        }
	}


	/**
	 * Only makes this instance current again; the result itself is logged and otherwise unused
	 * here.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		AppConfig.currentActivity = this;

		TLog.info(s_tag, "onActivityResult()requestCode = " + requestCode
							+ " resultCode = " + resultCode);
	}
	
	
	/** Called by the system when the device configuration changes while the
	 * activity is running.
	 * @param newConfig
	 * The new device configuration.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    TLog.info(s_tag, "onConfigurationChanged()...");
		
	    // Metrics are refreshed first because setScreenSize reads screenWidth and screenHeight.
	    updateDisplayMetrics();
	    if (videoView != null) {
			TLog.info(s_tag, "onConfigurationChanged()/" + "null != myVideo");
			setScreenSize(screenFlag);
			videoView.requestLayout();
			
			dismissMediaInfo();
			hideConsoleBars(true);
			
			// 1015 follows half a second after the new layout was requested.
			sendDelayedMessage(1015, 500L);
		}

		super.onConfigurationChanged(newConfig);
	}
	
	
	/**
	 * Validates and parses the intent, stops any playback left in the static player fields, then
	 * builds the UI, registers the receivers and posts the start messages. A rejected intent posts
	 * 1060 through notifyFinishOnInvoke and returns early.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TLog.info(s_tag, "onCreate()...");
		
		Intent intent = getIntent();
		
		// Only an ACTION_VIEW intent with data and a parsable URI continues; anything else
		// schedules 1060 through notifyFinishOnInvoke.
		if (intent == null) {
			TLog.warn(s_tag, "onCreate()/" + "getIntent() failed");
			notifyFinishOnInvoke();
			return;
		}
		
		String action = intent.getAction();
		
		if (!Intent.ACTION_VIEW.equals(action)) {
			TLog.warn(s_tag, "onCreate()/" + "invalid action: " + action);
			notifyFinishOnInvoke();
			return;
		}

		Uri uri = intent.getData();
		if (uri == null) {
			TLog.warn(s_tag, "onCreate()/" + "getData() failed");
			notifyFinishOnInvoke();
			return;
		}
		
        Bundle extras = intent.getExtras();
        TLog.debug(s_tag, "onCreate()/uri=" + uri);
        
        MediaModel mediamodel = parseData(uri, extras);
        if (mediamodel == null) {
        	TLog.warn(s_tag, "onCreate()/" + "parseData() failed: " + uri);
        	notifyFinishOnInvoke();
        	return;
        }
        
    	// The accepted URI and extras are copied for the paused notification that onPause builds.
    	currentUri = Uri.parse(uri.toString());
        if (extras != null) {
        	currentExtras = new Bundle(extras);
        } else {
        	currentExtras = null;
        }
        
    	TLog.debug(s_tag, "onCreate()/" + "parseData() OK: " + currentUri);
        
		intentMediaModel = mediamodel;

		// 10485760 bytes is 10 MiB.
		VMRuntime.getRuntime().setMinimumHeapSize(10485760L);
		TLog.warn(s_tag, "onCreate()/" + "setMinimumHeapSize to "
							+ FileInfo.formatSize(10485760L));
		
		setStatus(PlaybackStatus.launched);

		// An audio thread left by an earlier player is interrupted and waited on for at most 3 s,
		// then cleared.
		if (VideoView.mAudioThread != null && VideoView.mAudioThread.isAlive()) {
			TLog.verbose(s_tag, "cleanCurrentPlaying() / " +
								"try mAudioThread.interrupt()");
			
			VideoView.mAudioThread.interrupt();
			try {
				VideoView.mAudioThread.join(3000L);
				
				TLog.verbose(s_tag, "cleanCurrentPlaying() / stopAudioThread() OK");
			} catch (InterruptedException e) {
				TLog.error(s_tag, e.toString());
			}
		}
		VideoView.mAudioThread = null;

		TLog.info(s_tag, "cleanCurrentPlaying() / try pause music");
		
		// ask other music players to pause
		Intent servicecmd = new Intent("com.android.music.musicservicecommand");
		servicecmd.putExtra("command", "pause");
		sendBroadcast(servicecmd);
		
		// A 10 ms pause follows the broadcast before the old player is stopped.
		try {
			Thread.sleep(10L);
		} catch (InterruptedException e) {
		}

		// The static player is cleared in finally, so it is dropped even when stop throws
		// IllegalStateException.
		if (VideoView.mTPlayer != null) {
			TLog.verbose(s_tag, "cleanCurrentPlaying() / try mTPlayer.stop()");
			try {
				VideoView.mTPlayer.stop();

				TLog.verbose(s_tag, "cleanCurrentPlaying() / mTPlayer stoped");
			} catch (IllegalStateException exp) {
				TLog.warn(s_tag, "cleanCurrentPlaying() / failed: " + exp.toString());
			} finally {
				VideoView.mTPlayer = null;
			}
		}

		if (AppConfig.newIntentArrival) {
			TLog.info(s_tag, "onCreate() / FusionField.newIntentArrival");
			AppConfig.newIntentArrival = false;
		}
		
		AppConfig.currentActivity = this;
		AppConfig.notificationShown = false;
		AppConfig.mainHandler = this.handler;
		
		// playingMediaModel is a copy, so startProgram's identity check later treats
		// intentMediaModel as a different program.
		playingMediaModel = new MediaModel(intentMediaModel);
		
		if (AppConfig.isFromNet == false
				&& playingMediaModel != null
				&& playingMediaModel.getPath() != null) {
			subtitleFiles = detectSubtitles(playingMediaModel.getPath());
		}
		
		seekableSuspended = false;
		setUnseekableStopped(false);
		resetPlaybackState();

		gestureEnabled = false;
		restartCount = 0;
		lastStartTime = -1L;
		lastGcTime = -1L;
		
        updateDisplayMetrics();
        is24HourFormat = isTwentyFourHourFormat();
        maxVolume = getMaxVolume();
		
		// requestWindowFeature must come before setContentView, as the platform requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		TLog.debug(s_tag, "onCreate() / add FLAG_KEEP_SCREEN_ON");
		
		// The current orientation is locked first. orientationMode then takes Prefs.orientation,
		// except on one device family with API 14 or later and sensor mode, where the current
		// orientation is kept.
		int dftOrientation;
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			dftOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		} else {
			dftOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		}
		
		setRequestedOrientation(dftOrientation);
		TLog.debug(s_tag, "forbidRotate()/setRequestedOrientation: "
											+ dftOrientation);
		
		orientationMode = Prefs.orientation;
		int newOrientation;
		if ((DeviceCompat.isHuaweiMediaPad()
					|| DeviceCompat.isHuaweiMediaPad10Fhd())
					&& Build.VERSION.SDK_INT >= 14
					&& ActivityInfo.SCREEN_ORIENTATION_SENSOR == Prefs.orientation)
		{
			if (getResources().getConfiguration().orientation
					== Configuration.ORIENTATION_PORTRAIT)
			{
				newOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			} else {
				newOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			}
			
			TLog.debug(s_tag, "Keep MediaPad playing orientation as "
				+ Prefs.orientation);
		} else {
			newOrientation = orientationMode;
		}
		orientationMode = newOrientation;
		
		// An audio effect client is bound on one device family only; onDestroy unbinds it.
		if (DeviceCompat.isHuaweiU9xxx() && dolbyClient == null) {
			dolbyClient = new DolbyMobileAudioEffectClient();
			dolbyClient.bindToRemoteRunningService(this);
			TLog.debug(s_tag, "onCreate / bind Dolby Audio (HuaweiAscendSeries)");
		}
		
		setContentView(R.layout.tp_console);
		
        initViews();	
        
		TLog.verbose(s_tag, "isFromNet: " + AppConfig.isFromNet);
		
		if (AppConfig.isFromNet) {
			com.norbelia.android.player.index.HistoryManager.getAltInstance().init((Handler) null);
			com.norbelia.android.player.index.HistoryManager.getAltInstance().deserialize();
			this.historyManager = HistoryManager.getInstance();
		} else {
			if (AppConfig.usePlayUI) {
				com.norbelia.android.player.index.HistoryManager.getInstance().init((Handler) null);
				com.norbelia.android.player.index.HistoryManager.getInstance().deserialize();
			}
			
			this.historyManager = HistoryManager.getInstance();
			TLog.debug(s_tag, "onCreate()/" + "playing_mediamodel = "
                            + playingMediaModel);
		}
		
		if (playingMediaModel != null && playingMediaModel.getPath() != null) {
			String fileExt = UrlUtil.getFileExtension(playingMediaModel.getPath());
			String mime = MimeTypeRegistry.getInstance().getMimeType(fileExt);
			if (mime != null && mime.startsWith("audio")) {
				setVideoInfo(null);
			}
		}
		
		// Register the broadcast receivers
		if (batteryReceiver != null && batteryReceiverRegistered == false) {
			// Guarded by the registered flags so each registration pairs with one unregister in
			// unregisterReceivers.
			IntentFilter batteryFilter = new IntentFilter();
			batteryFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
			registerReceiver(batteryReceiver, batteryFilter);

			batteryReceiverRegistered = true;
		}
		
		if (screenReceiver != null && screenReceiverRegistered == false) {
			IntentFilter screenFilter = new IntentFilter();
			screenFilter.addAction(Intent.ACTION_SCREEN_ON);
			screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
			registerReceiver(screenReceiver, screenFilter);

			screenReceiverRegistered = true;
		}
		
		if (phoneReceiver != null && phoneReceiverRegistered == false) {
			IntentFilter phoneFilter = new IntentFilter();
			phoneFilter.addAction(Intent.ACTION_NEW_OUTGOING_CALL);
			phoneFilter.addAction("android.intent.action.PHONE_STATE");
			registerReceiver(phoneReceiver, phoneFilter);

			phoneReceiverRegistered = true;
		}
		
		IntentFilter browserFilter = new IntentFilter();
		browserFilter.addAction("browser.seek");
		browserFilter.addAction("browser.pause");
		browserFilter.addAction("browser.play");
		registerReceiver(browserReceiver, browserFilter);
		browserReceiverRegistered = true;
		
		// Receives download summaries and poll answers while this player is open.
		if (downloadReceiver != null && downloadReceiverRegistered == false) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("DownloadService.report_summary");
			filter.addAction("DownloadService.answer_poll");
			registerReceiver(downloadReceiver, filter);
			downloadReceiverRegistered = true;
		}
        
		// Posted last, after the views exist and the receivers are registered: 1021 after 500 ms,
		// 1032 for network or 1031 for local after 100 ms, and 1001 after 100 ms.
		sendDelayedMessage(1021, 500L);
		sendDelayedMessage(AppConfig.isFromNet ? 1032 : 1031, 100L);
		sendDelayedMessage(1001, 100L);
	}
	
	
	/**
	 * Receivers are unregistered here too, for instances that are destroyed without passing
	 * through finish.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		TLog.info(s_tag, "onDestroy()...");

		if (DeviceCompat.isHuaweiU9xxx() && dolbyClient != null) {
			dolbyClient.unBindFromRemoteRunningService(this);
			dolbyClient = null;
			TLog.debug(s_tag, "onDestroy() / unBind Dolby Audio (HuaweiAscendSeries)");
		}
		
		unregisterReceivers();
	}
	
	
	@Override
	public void onLowMemory() {
		TLog.warn(s_tag, "onLowMemory()...");
		super.onLowMemory();
	}
	
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		TLog.info(s_tag, "onNewIntent()...");

		// Same validation as onCreate. A rejected intent posts 1060 through notifyFinishOnInvoke
		// even while a program plays.
		if (intent == null) {
			TLog.warn(s_tag, "onNewIntent()/" + "intent == null");
			notifyFinishOnInvoke();
			return;
		}

    	String action = intent.getAction();
    	if (!Intent.ACTION_VIEW.equals(action)) {
    		TLog.warn(s_tag, "onNewIntent()/" + "invalid action: " + action);
    		notifyFinishOnInvoke();
    		return;
    	}
    	
        Uri uri = intent.getData();
        if (uri == null) {
        	TLog.warn(s_tag, "onNewIntent()/" + "getData() failed");
        	notifyFinishOnInvoke();
        	return;
        }
         
        Bundle extras = intent.getExtras();

        TLog.debug(s_tag, "onNewIntent()/uri=" + uri);
        MediaModel mediamodel = parseData(uri, extras);
        if (mediamodel == null) {
        	TLog.warn(s_tag, "onNewIntent()/" + "parseData() failed: " + uri);
        	notifyFinishOnInvoke();
        	return;
        }
        
        currentUri = Uri.parse(uri.toString());
        if (extras != null) {
        	currentExtras = new Bundle(extras);
        } else {
        	currentExtras = null;
        }
         
    	TLog.debug(s_tag, "onNewIntent()/" + "parseData() OK: " + currentUri);
         
        intentMediaModel = mediamodel;
         
        // Only a launched activity starts the new program at once. Otherwise newIntentArrival
        // stays set from parseData, and onResume picks the program up.
        if (status == PlaybackStatus.launched
        		&& intentMediaModel != null) {
	        TLog.info(s_tag, "onNewIntent()/" + "yes");
			// The current player and popups are dropped before startProgram rebuilds the layout.
			if (videoView != null) {
				videoView.stopPlayback();
				TLog.info(s_tag, "onNewIntent()/" + "stopPlayback() OK");

				dismissPopups();
				TLog.info(s_tag, "onNewIntent()/" + "destoryPopWindow()");
			}
			
			if (AppConfig.newIntentArrival) {
				TLog.info(s_tag, "onNewIntent() / FusionField.newIntentArrival");
				AppConfig.newIntentArrival = false;
			}
			
			TLog.info(s_tag, "onNewIntent() / startProgram(): " + intentMediaModel.getPath());
			startProgram(intentMediaModel);
		}
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
		TLog.info(s_tag, "onPause()...");
		
    	// Releases the screen lock that onResume acquires.
    	if (wakeLock != null && wakeLock.isHeld()) {
    		wakeLock.release();
    		TLog.info(s_tag, "onPause() / mWakeLock.release()");
    	}
		
		saveScreenSettings();
		
		if (videoView == null) {
			TLog.debug(s_tag, "onPause()/myVideo is null");
		} else {
			hideConsoleBars(false);

			// A seekable program is paused in place and its position saved; an unseekable one is
			// stopped and marked so that onResume restarts it.
			if (videoView.canSeek()) {
				seekableSuspended = true;
				
	            TLog.debug(s_tag, "onPause()/ setSeekableSuspended(true), "
	                                + "try suspend seekable program");
	            
				// The position is saved only when it lies within 0..duration, and playResumed then
				// marks a resume.
				if (videoView != null && videoView.canSeek()
							&& videoView.getLastSecondPosition() >= 0L
							&& videoView.getLastSecondPosition() <= videoView.getDuration()) {
					TLog.info(s_tag, "onPause()/save position = "
										+ videoView.getLastSecondPosition() + "/"
						 				+ videoView.getDuration());

					savePlayHistory(System.currentTimeMillis(),
													videoView.getLastSecondPosition(),
													videoView.getDuration());
					
					AppConfig.playResumed = true;
				}
				
				videoView.pause();
			} else {
				TLog.debug(s_tag, "onPause()/ stop unseekable program");
				
				setUnseekableStopped(true);
				
				videoView.stopPlayback();
				TLog.info(s_tag, "onPause()/" + "stopPlayback() OK");
			}
		}
		
		TLog.verbose(s_tag, "isBackKeyOrProgramOver is " + programOver +
						", isHCEndkey is " + exitByKey + ", isException is " + AppConfig.playbackException);
		
		// A paused notification is posted unless the program ended, a power or call key caused the
		// pause, or playback failed. Tapping it relaunches this activity with the saved URI and
		// extras, and FLAG_UPDATE_CURRENT refreshes them in an existing PendingIntent.
		if (!programOver && !exitByKey && !AppConfig.playbackException) {
			TLog.verbose(s_tag, "Send Notification");
			
			if (notificationManager == null) {
				notificationManager = (NotificationManager)
									getSystemService(Context.NOTIFICATION_SERVICE);
			}
			
			Notification notification = new Notification(R.drawable.tp_icon_small,
														getString(R.string.tp_notification_video_pause),
														System.currentTimeMillis());
			notification.flags = Notification.FLAG_AUTO_CANCEL;
			notification.contentView = new RemoteViews(getPackageName(),
														R.layout.tp_notification_player);
			Intent videoPauseIntent = new Intent(this, ConsoleActivity.class);
            if (currentUri != null) {
            	videoPauseIntent.setData(currentUri);
            }
            if (currentExtras != null) {
            	videoPauseIntent.putExtras(currentExtras);
            }
            videoPauseIntent.setAction(Intent.ACTION_VIEW);
            notification.contentIntent = PendingIntent.getActivity(this,
            							DownloadSettings.notificationId,
            							videoPauseIntent,
            							PendingIntent.FLAG_UPDATE_CURRENT);
            
			TLog.debug(s_tag, "notify(" + DownloadSettings.notificationId + ")");
			notificationManager.notify(DownloadSettings.notificationId, notification);
			AppConfig.notificationShown = true;
		} else {
			TLog.verbose(s_tag, "No Notification");
		}
	}
	
	
	/**
	 * Coming back from the stopped state removes the paused notification.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		TLog.info(s_tag, "onReStart()...");
		
		AppConfig.currentActivity = this;
		cancelNotification();
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		TLog.info(s_tag, "onResume()...");
		
		// The lock is created once and acquired whenever it is not held, so the screen stays on
		// while this is in front.
		if (wakeLock == null) {
			PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
			if (powerManager != null) {
				wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, s_tag);
				TLog.info(s_tag, "onResume() / newWakeLock");
			}
		}

		if (wakeLock != null && wakeLock.isHeld() == false) {
			wakeLock.acquire();
			TLog.info(s_tag, "onResume() / mWakeLock.acquire()");
		}		
		
		setStatus(PlaybackStatus.launched);
		
		restoreScreenSettings();
		
		AppConfig.currentActivity = this;

		resetPlaybackState();
		
		// With a new intent, a matching URL hash resumes the suspended program (1051 after 200 ms)
		// or restarts it (1052 after 500 ms), and a different hash starts the new one (1053 after
		// 500 ms).
		if (AppConfig.newIntentArrival && intentMediaModel != null) {
			TLog.info(s_tag, "onResume() / newIntentArrival, so clear flag");

			AppConfig.newIntentArrival = false;

			if (intentMediaModel != null
					&& playingMediaModel != null
					&& intentMediaModel.getType() == playingMediaModel.getType())
			{
				if (seekableSuspended) {
					TLog.info(s_tag, "onResume() / newIntentArrival / F_NotifyResumeSuspendedProgram");

					sendDelayedMessage(1051, 200L);
					
					seekableSuspended = false;
				} else {
					TLog.info(s_tag, "onResume() / newIntentArrival / F_NotifyRestartStopedProgram");
					
					sendDelayedMessage(1052, 500L);
				}
			} else {
				TLog.info(s_tag, "onResume() / newIntentArrival / F_NotifyStartNewProgram");
				
				sendDelayedMessage(1053, 500L);
			}
		} else if (seekableSuspended) {
			// Without a new intent, a suspended program resumes through 1051 unless a call
			// interrupted it, which just clears incomingPhone, or the screen is off, which only
			// syncs the play icon.
			TLog.info(s_tag, "onResume() / isSeekableSuspended");

			if (incomingPhone) {
				TLog.info(s_tag, "onResume() / isSeekableSuspended && incoming_phone");
				incomingPhone = false;
			} else if (screenOff == false) {
				TLog.info(s_tag, "onResume() / isSeekableSuspended && !screen_off");
				
				// getDownloaded() holds the position saved by savePlayHistory; a negative value
				// means there is nothing to resume.
				if (playingMediaModel != null
						&& playingMediaModel.getDownloaded() >= 0L) {
					TLog.info(s_tag, "onResume() / F_NotifyResumeSuspendedProgram "
										+ playingMediaModel.getDownloaded());

					sendDelayedMessage(1051, 500L);
				}
			} else {
				TLog.info(s_tag, "onResume() / isSeekableSuspended && screen_off");

				if (playButton != null && videoView != null) {
					playButton.setImageResource(videoView.isPlaying()
								? R.drawable.tp_btn_pause
								: R.drawable.tp_btn_play);
				}
			}
		} else if (unseekableStopped) {
			TLog.info(s_tag, "onResume() / isUnseekableStoped"
								+ " / F_NotifyRestartStopedProgram");
			
			sendDelayedMessage(1052, 500L);
		} else {
			TLog.info(s_tag, "onResume() / (!newIntentArrival && !isSeekableSuspended && !isUnseekableStoped)");
		}

		// Forces a garbage collection on every resume.
		if (this.runGcIfNeeded(true)) {
			TLog.debug(s_tag, "onResume() / gc(true)");
		}
	}
	
	
	@Override
	protected void onStart() {
		super.onStart();
		TLog.info(s_tag, "onStart()...");
		
		AppConfig.currentActivity = this;		
	}
	
	
	@Override
	protected void onStop() {
		super.onStop();
		TLog.info(s_tag, "onStop()...");

		if (incomingPhone) {
			TLog.info(s_tag, "onStop()/" + "incoming_phone");
		}
	}
	
	
	/**
	 * Gestures are ignored until enableGesture sets gestureEnabled. In order: down resets the
	 * flags; up completes a horizontal swipe or a scroll seek; the first move decides between a
	 * pinch and a horizontal swipe; a pointer up ends a pinch; everything else goes to the
	 * GestureDetector.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (gestureEnabled == false) {
			return super.onTouchEvent(event);
		}

		float x = event.getX();
		float y = event.getY();

		int action = event.getAction();

		if (action == MotionEvent.ACTION_DOWN) {
			touchDownX = event.getX();
			touchDownY = event.getY();

			seekingByGesture = false;
			gestureActive = false;
			pinchStarted = false;
			horizontalSwipe = false;
		}

		if (MotionEvent.ACTION_UP == action) {
			// After a horizontal swipe, a playing program seeks now and the position resets;
			// otherwise it waits in pendingSeekPosition.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR
					&& gestureActive && horizontalSwipe) {
				if (videoView != null && videoView.isPlaying()) {					
					videoView.seekTo(gestureSeekPosition);

					gestureSeekPosition = 0L;
				} else {
					pendingSeekPosition = gestureSeekPosition;
				}

				return super.onTouchEvent(event);
			}
			
			if (seekingByGesture && videoView != null && consoleBarPopup != null
					&& consoleBarPopup.isShowing() == true) {
				if (!videoView.canSeek()) {
					showPrompt(getString(R.string.tp_console_prompt_err_seek_not_support));
				} else {
					if (videoView.isPlaying()) {
						videoView.seekTo(gestureSeekPosition);
					} else {
						pendingSeekPosition = gestureSeekPosition;
						
						if (progressBar != null
								&& pendingSeekPosition <= durationMs
								&& durationMs > 0L) {
							progressBar.setProgress((int) (10000.0 * pendingSeekPosition / durationMs));
						}
					}
				
					removeMessages(1011);
					sendDelayedMessage(1011, 5000L);
				
					// A seek that leaves the 0..10000 bar at 9999 or more while playing ends the
					// program through notifyFinishOnSeekToEnd.
					if (progressBar != null && progressBar.getProgress() >= 9999
							&& videoView.isPlaying()) {
						notifyFinishOnSeekToEnd();
					}
				}
			}

			seekingByGesture = false;
		}

		if (MotionEvent.ACTION_MOVE == action
				&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR
				&& gestureActive == false) {
			// Two pointers start a pinch and record the starting spacing once; the pointer-up
			// branch compares against it.
			if (event.getPointerCount() == 2) {
				gestureActive = true;

				if (pinchStarted == false) {
					pinchStartDistance = getPointerSpacing(event);
					pinchStarted = true;
				}
				
				return super.onTouchEvent(event);
			}
			
			float distance = FloatMath.sqrt((x - touchDownX) * (x - touchDownX) +
					(y - touchDownY) * (y - touchDownY));
			// A swipe counts as horizontal after more than 80 px across with under 40 px of
			// vertical drift; example: 100 px right and 10 px down qualifies.
			if ((gestureActive == false) && (distance > 20.0F)
					&& (Math.abs(y - touchDownY) < 40.0F)
					&& (Math.abs(x - touchDownX) > 80.0F)) {
				horizontalSwipe = true;
			}
		}

		// two fingers released: pinch out fills the screen, pinch in shrinks it
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR
				&& MotionEvent.ACTION_POINTER_UP == (action & MotionEvent.ACTION_MASK)) {
			gestureActive = true;

			removeMessages(1012);
			// Fingers ending farther apart than they started count as pinching out, which calls
			// shrinkScreenSize with enable false.
			if (getPointerSpacing(event) > pinchStartDistance) {
				shrinkScreenSize(screenFlag, false);
			} else {
				shrinkScreenSize(screenFlag, true);
			}

			sendDelayedMessage(1012, 2000L);
			return super.onTouchEvent(event);
		}

		if (gestureDetector != null) {
			return gestureDetector.onTouchEvent(event);
		} else {
			TLog.warn(s_tag, "mGestureDetector is null");
			return super.onTouchEvent(event);
		}
	}
}
