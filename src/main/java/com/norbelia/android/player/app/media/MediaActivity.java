/*
 * Lists the indexed local video files in a grid, filters them by a typed search expression, and
 * drives index rebuilds, folder selection, update checks and the menus. onCreate runs initViews,
 * which measures the screen, binds the views, hands the single Handler to HistoryManager,
 * CacheIndex, Matcher2 and the tab menu, loads saved history and index, and schedules delayed
 * checks. Background components answer by posting numeric messages, which the public dispatch
 * methods switch on. Index status messages start doSearch, whose matcher messages refill the
 * shared results list that MatchAdapter renders. The folder arrays, selectedFile and searchModel
 * are shared between the dialogs and the package-level listener classes.
 */
package com.norbelia.android.player.app.media;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norbelia.android.player.app.AppVersion;
import com.norbelia.android.player.app.BaseActivity;
import com.norbelia.android.player.app.PlayerLauncher;
import com.norbelia.android.player.app.R;
import com.norbelia.android.player.app.misc.FaultReportActivity;
import com.norbelia.android.player.app.misc.FeedbackActivity;
import com.norbelia.android.player.app.misc.HelpActivity;
import com.norbelia.android.player.app.misc.PrefsActivity;
import com.norbelia.android.player.app.misc.ShareActivity;
import com.norbelia.android.player.crash.CrashReporter;
import com.norbelia.android.player.index.HighlightedTitle;
import com.norbelia.android.player.index.HistoryManager;
import com.norbelia.android.player.index.HistoryRecord;
import com.norbelia.android.player.index.HotLinks;
import com.norbelia.android.player.index.Matcher2;
import com.norbelia.android.player.index.LocalPlaySettings;
import com.norbelia.android.player.index.Prefs;
import com.norbelia.android.player.service.receiver.NetworkReceiver;
import com.norbelia.android.player.service.receiver.SystemReceiver;
import com.norbelia.android.player.service.cache.SnapshotUtil;
import com.norbelia.android.player.ui.TabMenu;
import com.norbelia.android.player.appmanager.AppManager;
import com.norbelia.android.player.media.BitmapUtil;
import com.norbelia.android.player.media.DeviceCompat;
import com.norbelia.android.player.media.FileInfo;
import com.norbelia.android.player.media.FileScanner;
import com.norbelia.android.player.media.TLog;
import com.norbelia.android.player.media.VideoStore;

import dalvik.system.VMRuntime;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * 媒体目录列表
 */
public class MediaActivity extends BaseActivity
implements View.OnClickListener {

	private static final String TAG = "<MediaActivity>";

	/**
	 * Created in onCreate and released in onDestroy; onPause marks it ready and onResume clears
	 * that mark again.
	 */
	com.norbelia.android.player.app.AppContext activityHelper = null;
	
	/**
	 * Display size in pixels, filled by updateScreenMetrics; zero until the first measurement,
	 * which is why setBackground re-measures when either value is not positive.
	 */
	protected int screenWidth = 0;
	protected int screenHeight = 0;

	/**
	 * Replaced by a new instance on every initTabMenu call, so its column count always matches the
	 * orientation measured just before.
	 */
	protected com.norbelia.android.player.ui.TabMenu tabMenu;

    private RelativeLayout listPanel;
    private TextView titleView;
	private ImageButton menuButton;
	private ImageButton searchButton;
	private ImageButton layoutButton;
	private ImageButton restoreButton;
	private EditText searchEdit;
	private TextView statusView;
	/**
	 * The grid and its adapter share the one results list object, so code changes the list and
	 * then calls notifyDataSetChanged to repaint; the adapter is never given a new list.
	 */
	GridView listView;
	MatchAdapter listAdapter;

	/**
	 * Shown with a message and the hot-link grid when there is nothing to list; showPrompt hides
	 * the layout and restore buttons while it is visible.
	 */
	private LinearLayout promptPanel;

	private TextView promptText;
	private GridView hotLinkGrid;
	HotLinkAdapter hotLinkAdapter;
	
	private ProgressDialog progressDialog;
	
	/**
	 * Static so the static helpers isBrowserHotLink and getHotLinkUri can read it; it stays null
	 * until initViews loads the resource array, and both helpers return false or null until then.
	 */
	static String[] hotLinkUrls = null;
	
	/**
	 * Holds the filter text, sort mode and reverse flag used by doSearch and sortResults;
	 * onSearchRequested swaps in a fresh instance, dropping all three.
	 */
	com.norbelia.android.player.index.ExpressionSettings searchModel;
	
	/**
	 * Set by doSearch and cleared when the matcher reports it has finished (603); tryReloadIndex
	 * does nothing while it is true.
	 */
	private boolean searching = false;

	boolean pending = false;
	
	private boolean searchPending = false;

	/**
	 * When true at the moment a version reply arrives, handleJsonMessage treats the upgrade as
	 * forced and does not stamp the last-check time; any reply clears it.
	 */
	boolean awaitingVersionCheck = false;

	boolean pickMode = false;

	/**
	 * Position of the last chosen grid item, -1 for none; setLayout and onConfigurationChanged use
	 * it to decide where to scroll after the column count changes.
	 */
	int lastSelectedIndex = -1;

	/**
	 * Entry under the long-press menu; getSelectedFile builds a file from its artist as parent
	 * path and its title as file name.
	 */
	com.norbelia.android.player.index.HighlightedTitle selectedEntry = null;
	
	/**
	 * Target of the play messages 303 to 306, and of the rename and delete dialogs; 303 clears it
	 * after starting playback, the other play messages leave it set.
	 */
	protected File selectedFile = null;
	
	/**
	 * Raw list of HighlightedTitle entries, emptied by doSearch, reloadIndex and matcher start
	 * (601), and appended to one match at a time (602).
	 */
	List results = new ArrayList();
	
	/**
	 * The one handler given to the history manager, index, matcher, tab menu and update requests;
	 * every delayed self-message in this class is also posted through it.
	 */
	final Handler handler = new MediaMessageHandler(this);
	
	/**
	 * Set by registerReceivers and nulled by unregisterReceivers, so the second unregister pass
	 * (finish, then onDestroy) finds nulls and skips the calls.
	 */
	private SystemReceiver systemReceiver;
	private SystemReceiver timeReceiver;
	
	private NetworkReceiver networkReceiver;

	/**
	 * Fetched lazily by showReloadNotification; until then cancelReloadNotification has nothing to
	 * cancel and returns.
	 */
	private NotificationManager notificationManager = null;
	
	/**
	 * Sorted folder list built by showFolderDialog; position i here matches position i in
	 * folderNames, folderChecked and folderCheckedOriginal, and applyFolderSelection relies on
	 * that pairing.
	 */
	protected ArrayList folders;

	String[] folderNames = null;
	/**
	 * Edited while the folder dialog is open; the copy in folderCheckedOriginal lets
	 * applyFolderSelection touch only the rows the user actually changed.
	 */
	protected boolean[]folderChecked = null;
	boolean[]folderCheckedOriginal = null;

	
	/**
	 * 清除状态条的超时消息
	 */
	private void clearStatusTimeout() {
		// Drops a pending 302 message, the one that hides the status bar, so a new status text
		// gets a full fresh timeout instead of vanishing early.
		if (null != handler) {
			if (handler.hasMessages(302)) {
				handler.removeMessages(302);
			}
		}
	}

	/**
	 * 重建索引
	 * <br />
	 * 状态为: 失败, 过期时可重建
	 */
	private void tryReloadIndex() {
		// Rebuilds only when no search is running and the index status is 0 or 1 (logged as failed
		// and obsolete); both cases start an incremental reloadIndex(false), and any other status
		// leaves the index untouched.
		TLog.debug(TAG, "tryReloadIndex()...");
		
		if (!searching) {
			if (0 == com.norbelia.android.player.index.CacheIndex.getStatus()) {
				TLog.debug(TAG, "Index STATUS_FAILED ");
				reloadIndex(false);
			} else if (1 == com.norbelia.android.player.index.CacheIndex.getStatus()) {
				TLog.debug(TAG, "Index STATUS_OBSOLETE ");
				reloadIndex(false);
			}
		}
	}

	/**
	 * 显示目录选择对话框
	 */
	private void showFolderDialog() {
		
		// Before listing, the VideoStore folder set is reloaded from the index data when the index
		// has entries and its folder set differs, so the dialog shows the folders actually
		// indexed.
		if (0 < com.norbelia.android.player.index.CacheIndex.getCount() &&
			!VideoStore.getFolderSet().sameFolders(com.norbelia.android.player.index.CacheIndex.getFolderSet())) {

			VideoStore.getFolderSet().loadFromIndex(com.norbelia.android.player.index.CacheIndex.getData());
		}

		// With no known folders only an informational dialog with a Cancel button is shown, and
		// the folder arrays keep their previous contents.
		if (VideoStore.getFolderSet().isEmpty()) {
			AlertDialog.Builder mBuilder = new AlertDialog.Builder(this);
			mBuilder.setTitle(R.string.tp_menu_range);
			mBuilder.setIcon(R.drawable.tp_ic_menu_folder);
			mBuilder.setMessage(R.string.tp_dialog_folder_empty);
			mBuilder.setNegativeButton(R.string.tp_dialog_cancel, null);
			mBuilder.show();
		} else {
			folders = VideoStore.getFolderSet().getSortedList();

			if (null != folders && 0 < folders.size()) {

				// The label and check arrays are sized to the folder list so an index in the
				// dialog maps straight back to a folder.
				folderNames = new String[folders.size()];
				folderChecked = new boolean[folders.size()];

				int idx = 0;
				for (Iterator it= folders.iterator(); it.hasNext();) {

					File folder = (File)it.next();
					// Labels carry the file count in brackets: the camera path gets the camera
					// name, the multimedia path gets the download name, and any other folder its
					// display path, e.g. a camera folder with 12 videos reads as the camera name
					// followed by " (12)".
					if (DeviceCompat.getCameraPath().equals(folder.getAbsolutePath())) {

						folderNames[idx] = DeviceCompat.getCameraName()
								+ " ("
								+ VideoStore.getFolderSet().countOf(folder.getAbsolutePath())
								+ ")";
					} else if (DeviceCompat.getMultimediaPath().equals(folder.getAbsolutePath())) {

						folderNames[idx] = DeviceCompat.getDownloadName()
								+ " ("
								+ VideoStore.getFolderSet().countOf(folder.getAbsolutePath())
								+ ")";
					} else {
						folderNames[idx] = FileInfo.getDisplayPath(folder.getAbsolutePath())
								+ " ("
								+ VideoStore.getFolderSet().countOf(folder.getAbsolutePath())
								+ ")";
					}
					// A folder starts checked when FileScanner currently considers it scannable,
					// so the dialog opens showing the present scan state.
					folderChecked[idx] = FileScanner.isScannable(folder);
					idx++;
				}
				
				// Element-wise snapshot of the starting checks; it must be a separate array
				// because the dialog changes folderChecked in place.
				folderCheckedOriginal = new boolean[folderChecked.length];
				for (int i = 0; i < folderChecked.length; i++) {
					folderCheckedOriginal[i] = folderChecked[i];
				}
				
				// The listener objects receive this activity; OK leads on to saving the changed
				// rows, Cancel goes to a listener that takes no action in this class.
				new AlertDialog.Builder(this)
					.setIcon(R.drawable.tp_ic_menu_folder)
					.setTitle(getString(R.string.tp_menu_range))
					.setMultiChoiceItems(folderNames,
							     folderChecked,
							     new FolderCheckedListener(this)
							     )
					.setPositiveButton(
							R.string.tp_dialog_ok,
							new FolderOkClickListener(this)
					)
					.setNegativeButton(
							R.string.tp_dialog_cancel,
							new NoOpClickListener(this)
					)
					.show();
			}
		}
	}

	/**
	 * Columns for a layout and screen size. Layout 0 portrait: under 480 px wide gives 2, else
	 * width*2/480, so 720 px gives 3. Layout 0 landscape: under 800 gives 3, else width*3/800, so
	 * 1280 gives 3840/800 = 4. Layout 1 gives 1 under 640, else width/640, so 1280 gives 2. Any
	 * other layout gives 1. The result is at least 1 in every branch, which matters because
	 * callers divide the screen width by it.
	 */
	private static int calcColumnCount(int layout, int width, int height) {

		int columns = 1;

		switch (layout) {
		case 0:
			if (width <= height) { // is Portrait
				if (width < 480) {
					columns = 2;
				} else {
					columns = width * 2 / 480;
				}
			} else {
				if (width < 800) {
					columns = 3;
				} else {
					columns = width * 3 / 800;
				}
			}
			break;
		case 1:
			columns = width < 640 ? 1 : width / 640;
			break;
		default:
			break;
		}
		return columns;
	}

	/**
	 * 设置背景图片
	 */
	private void setBackground() {

		// Scales the background image to the screen and puts it on the grid; it gives up with a
		// warning if the grid, the screen size or the bitmap is missing.
		if (null == listView) {
			TLog.warn(TAG, "set Background failed: invalid parent view");
			return;
		}

		// A size of zero means updateScreenMetrics has not run yet, so it is tried once here
		// before giving up.
		if (0 >= screenWidth || 0 >= screenHeight) {

			updateScreenMetrics();

			if (0 >= screenWidth || 0 >= screenHeight) {
				TLog.warn(TAG, "set Background failed: invalid screen size");
				return;
			}
		}

		Bitmap bg = BitmapUtil.loadBitmap(this, R.drawable.tp_bg_media_list);

		if (null != bg) {

			int originalWidth = bg.getWidth();
			int originalHeight = bg.getHeight();

			if (0 < originalWidth && 0 <originalHeight) {

				Matrix matrix = new Matrix();

				// The image is scaled short side to short side and long side to long side. For a
				// 480x800 image on a 720x1280 portrait screen, widthScale is 720/480 = 1.5 and
				// heightScale 1280/800 = 1.6, applied as (1.5, 1.6); in landscape the two factors
				// are passed the other way round. When both sides already match, the matrix stays
				// identity.
				if (Math.min(screenWidth, screenHeight) != Math.min(originalWidth, originalHeight) ||
						Math.max(screenWidth, screenHeight) != Math.max(originalWidth, originalHeight)) {

					float widthScale =
							(float)(Math.min(screenWidth, screenHeight)) / Math.min(originalWidth, originalHeight);

					float heightScale =
							(float)(Math.max(screenWidth, screenHeight)) / Math.max(originalWidth, originalHeight);

					if (screenWidth < screenHeight) {
						matrix.postScale(widthScale, heightScale);
					} else {
						matrix.postScale(heightScale, widthScale);
					}
				}

				// Filtering is enabled so the scaled image is smoothed; with an identity matrix
				// this call can return the source bitmap itself.
				Bitmap scaledBitmap = Bitmap.createBitmap(bg,
						0,
						0,
						originalWidth,
						originalHeight,
						matrix,
						true);

				// The source is recycled only when a different bitmap came back; recycling the
				// object that is about to be drawn would leave the drawable with no pixels.
				if (null != scaledBitmap && scaledBitmap != bg) {
					bg.recycle();
					bg = scaledBitmap;
				}

				BitmapDrawable drawable = new BitmapDrawable(getResources(), bg);
				listView.setBackgroundDrawable(drawable);

			} else {
				TLog.warn(TAG, "set Background failed: invalid original bitmap size");
			}
		} else {
			TLog.warn(TAG, "set Background failed: get null resource ");
		}
	}

	private void sendDelayedEmpty(int message, int delayMillis){
		
		// Widens the int delay to long for sendEmptyDelayed; the result of the post is discarded.
		sendEmptyDelayed(message, (long)delayMillis);
	}

	/**
	 * 显示状态条
	 * @param status 状态描述
	 */
	private void showStatus(CharSequence status) {
		// A null status is ignored entirely, including the timer. Otherwise the pending hide is
		// cancelled, the text replaced, the bar made visible only if the statusbarVisible
		// preference allows it, and a 302 message posted to hide it again after 4000 ms.
		if (null != status) {
			if (null != statusView) {
				clearStatusTimeout();
				statusView.setText(status);
				if (!statusView.isShown()) {
					if (Prefs.statusbarVisible) {
						statusView.setVisibility(View.VISIBLE);
					}
				}
				sendDelayedEmpty(302, 4000);
			}
		}
	}

	/**
	 * 显示水印(没数据或没有符合条件的数据时)
	 * @param prompt 提示态描述
	 */
	private void showPrompt(CharSequence prompt) {

		// A non-empty prompt shows the panel with the hot-link grid and hides the layout and
		// restore buttons; null or an empty string clears the text, detaches the grid and shows
		// the buttons again. Nothing happens unless the panel, its text and the grid were all
		// found.
		if (null != promptPanel && null != promptText && null != hotLinkGrid) {

			if (null != prompt && 0 < prompt.length()) {			

				TLog.debug(TAG, "enable PromptNoItem=" + prompt);

				promptText.setText(prompt);

				// The hot-link adapter and click listener are attached only while a prompt is up
				// and are detached in the other branch, so the hidden grid holds no adapter.
				hotLinkGrid.setAdapter(hotLinkAdapter);
				hotLinkGrid.setOnItemClickListener(
						new BrowserChooserItemClickListener(this, (byte) 0));

				if (listView.isShown()) {
					layoutButton.setVisibility(View.GONE);
				}

				if (!promptPanel.isShown()) {
					promptPanel.setVisibility(View.VISIBLE);
				}
				
				if (null != layoutButton) {
					if (layoutButton.isShown()) {
						layoutButton.setVisibility(View.GONE);
					}
				}
				
				if (null != restoreButton) {
					if (restoreButton.isShown()) {
						restoreButton.setVisibility(View.GONE);
					}
				}
			} else {

				TLog.debug(TAG, "disable PromptNoItem");
				promptText.setText("");
				hotLinkGrid.setAdapter(null);
				hotLinkGrid.setOnItemClickListener(null);

				if (promptPanel.isShown()) {
					promptPanel.setVisibility(View.GONE);
				}
				
				if (!listView.isShown()) {
					layoutButton.setVisibility(View.VISIBLE);
				}

				if (null != layoutButton) {
					if (!layoutButton.isShown()) {
						layoutButton.setVisibility(View.VISIBLE);
					}
				}

				if (null != restoreButton) {
					if (!restoreButton.isShown()) {
						restoreButton.setVisibility(View.VISIBLE);
					}
				}
			}
		}
	}


	private boolean sendDelayedObject(int message, Object obj, long delayMillis){

		if (null != handler) {
			// Message.obtain takes a pooled message carrying obj; the method returns false when
			// there is no handler or the queue refuses the message.
			return handler.sendMessageDelayed(Message.obtain(handler, message, obj), delayMillis);
		}
		return false;
	}

	/**
	 * 是否为本界面处理的消息 (300 - 399)
	 */
	public static boolean isMediaMessage(int what) {
		// Bounds are inclusive, so 300, 316 and 399 count as this screen's messages and 400 does
		// not.
		return what >= 300 && what <= 399;
	}

	static boolean isBrowserHotLink(int position) {
		// True only when the URL array is loaded, HotLinks marks the position as the default
		// thumbnail and AppVersion reports a market first launch; getHotLinkUri applies the same
		// test.
		return hotLinkUrls != null && HotLinks.isDefaultThumb(position) && AppVersion.isMarketFirstLaunch();
	}

	static Uri getHotLinkUri(int position) {
		// Under the same first-launch condition the URL from AppManager replaces the array entry;
		// otherwise the position must lie within the array, so -1 or a position past the end gives
		// null, as does any call before the array is loaded.
		if (hotLinkUrls != null) {
			if (AppVersion.isMarketFirstLaunch() && HotLinks.isDefaultThumb(position)) {
				AppManager.getInstance();
				return Uri.parse(AppManager.getHiapkUrl());
			}
			if (position >= 0 && position < hotLinkUrls.length) {
				return Uri.parse(hotLinkUrls[position]);
			}
		}
		return null;
	}

	static void openFolderDialog(MediaActivity activity) {
		// Static bridge so dialog listener classes in this package can reach the private dialog
		// method.
		activity.showFolderDialog();
	}

	static void hideSoftInputLater(MediaActivity activity) {
		// Posts 301 after one second; dispatchMessage then hides the soft keyboard from whichever
		// view holds focus at that time.
		activity.sendDelayedEmpty(301, 1000);
	}

	/**
	 * 保存目录选择: 不参与扫描的目录下建立 .skip 标记目录
	 */
	static void applyFolderSelection(MediaActivity activity) {
		// Only rows whose check changed are applied. An unchecked folder gets a .skip directory
		// created inside it, e.g. /sdcard/Movies/.skip; a newly checked folder has that directory
		// removed. The arrays must come from a preceding showFolderDialog call, since all three
		// are indexed together.
		for (int i = 0; i < activity.folderChecked.length; i++) {
			if (activity.folderCheckedOriginal[i] != activity.folderChecked[i]) {
				File folder = (File) activity.folders.get(i);
				boolean included = activity.folderChecked[i];
				// Entries that are null or no longer directories are skipped, so a folder removed
				// while the dialog was open causes no file operation.
				if (null != folder && folder.isDirectory()) {
					TLog.verbose("<FileUtil>", "tagIncluded(" + folder.getAbsolutePath() + "," + included);
					File skipTag = new File(folder.getAbsolutePath() + "/.skip");
					if (included) {
						if (skipTag.isDirectory()) {
							// File.delete removes a directory only when it is empty, and reports
							// failure through its return value, which is not checked here.
							skipTag.delete();
						}
					} else if (!skipTag.isDirectory()) {
						skipTag.mkdir();
					}
				}
			}
		}
	}

	protected void setMatcherMode(int mode) {
		
		// Only the setting changes; the list is reordered when sortResults runs afterwards.
		if (null != searchModel) {
			searchModel.setSortMode(mode);
		}
	}

	protected void setMatcherFlag(boolean flag) {
		
		if (null != searchModel) {
			searchModel.setSortReverse(flag);
		}
	}

	protected void requestReload() {

		// Marks the index as stopped and posts 307, which runs applyReload; with no snapshot
		// refresh running it is posted at once, otherwise two seconds later.
		if (!SnapshotUtil.isRefreshCacheStatus()){
			com.norbelia.android.player.index.CacheIndex.setStopped(true);
			sendEmptyDelayed(307, 0);
		} else {
			com.norbelia.android.player.index.CacheIndex.setStopped(true);
			sendEmptyDelayed(307, 2 * 1000);
		}
	}

	protected void applyReload() {

		// Clears the stop flag first. If a snapshot refresh is still running nothing else happens;
		// otherwise the index is set idle, the folder checks are pushed into VideoStore, an
		// incremental reload starts and a new search is issued.
		com.norbelia.android.player.index.CacheIndex.setStopped(false);

		if (!SnapshotUtil.isRefreshCacheStatus()) {
			com.norbelia.android.player.index.CacheIndex.setIdle();
			VideoStore.getFolderSet().refreshSelected(folders, folderChecked);
			reloadIndex(false);
			doSearch();
		}
	}

	/**
	 * 排序
	 */
	protected void sortResults() {
		
		// Sorts the shared list in place with the comparator from the search settings, then
		// repaints; an empty list or a missing comparator leaves everything as is.
		if (null != results && null != searchModel && null != listAdapter) {
			
			TLog.debug(TAG, "doSort()...");
			
			@SuppressWarnings("unchecked")
			Comparator comparator = searchModel.getComparator();
			
			if (null != comparator && null != results) {
				if (results.size() > 0) {
					Collections.sort(results, comparator);
					if (null != listAdapter) {
						listAdapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	protected int getSortMode() {
		// Falls back to mode 0 without search settings; the sort dialog uses this as its
		// preselected row.
		return (null != searchModel) ? searchModel.getSortMode() : 0;
	}

	/**
	 * 搜索
	 */
	protected final void doSearch() {
		
		// Runs only when the index status is 1 or 2. It marks a search in progress, interrupts
		// index work, empties the list and hands the filter entries to Matcher2, whose progress
		// then arrives as messages 601 to 604 in dispatchMatcherMessage.
		if (null != results && null != searchModel) {

			TLog.debug(TAG, "doSearch()...");
			
			if (com.norbelia.android.player.index.CacheIndex.getStatus() == 2 ||
				com.norbelia.android.player.index.CacheIndex.getStatus() == 1) {

				searching = true;
				com.norbelia.android.player.index.CacheIndex.interrupt();
				results.clear();

				Matcher2.match(searchModel.getFilterEntries());
			}
		}
	}

	/**
	 * 初始化数据对象
	 * <br />
	 * 历史记录, 索引, 匹配
	 */
	protected void initData() {

		// Each of the three components receives the handler it reports through; this runs from
		// both initPrefs and updatePrefs, so it repeats after the settings screen returns.
		TLog.info(TAG, "initData()...");

		HistoryManager.getInstance().init(handler);

		TLog.verbose(TAG, "initData()/History init OK");

		com.norbelia.android.player.index.CacheIndex.init(handler);

		TLog.verbose(TAG, "initData()/Index init OK");

		Matcher2.init(handler);

		TLog.verbose(TAG, "initData()/Matcher init OK");
	}

	/**
	 * 初始化标签菜单
	 */
	protected final void initTabMenu() {
		
		TLog.debug(TAG, "initTabMenu()...");
		
		// Built fresh each time; the column count comes from the current screen fields, so callers
		// measure the screen first, as toggleTabMenu does.
		tabMenu = new com.norbelia.android.player.ui.TabMenu(this, handler);
		tabMenu.setBodyColumns(
				screenWidth > screenHeight
				? TabMenu.landscapeColumns
						: TabMenu.portraitColumns);
		tabMenu.update();

		TLog.debug(TAG, "initTabMenu()/OK");
	}

	/**
	 * 控件布局
	 */
	protected void initViews (){

		// Measurement comes first because the background, tab menu, grid columns and index cache
		// size below all read the screen fields.
		updateScreenMetrics();

		// This activity is recorded as the current one; onResume, onRestart and onActivityResult
		// record it again.
		com.norbelia.android.player.cache.AppConfig.currentActivity = this;

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		TLog.debug(TAG, "init() / add FLAG_KEEP_SCREEN_ON");

		setContentView(R.layout.tp_media_activity);

		TLog.debug(TAG, "initViews()...");

        listPanel = (RelativeLayout) findViewById(R.id.ListPanel);

        titleView = (TextView) findViewById(R.id.AppTitle);
        titleView.setOnClickListener(this);

		menuButton = (ImageButton) findViewById(R.id.ButtonMenu);
		menuButton.setOnClickListener(this);

		searchButton = (ImageButton) findViewById(R.id.ButtonSearch);
		searchButton.setOnClickListener(this);

		layoutButton = (ImageButton) findViewById(R.id.ButtonLayout);
		layoutButton.setOnClickListener(this);

		restoreButton = (ImageButton) findViewById(R.id.ButtonRestoreVideo);
		restoreButton.setOnClickListener(this);

		searchEdit = (EditText) findViewById(R.id.EditSearch);

		listView = (GridView) findViewById(R.id.ListEntries);

		// The adapter wraps the results list object itself, which is how later list changes reach
		// the grid.
		listAdapter = new MatchAdapter(getLayoutInflater(), results);
		listView.setAdapter(listAdapter);

		// One listener object serves item clicks, selection changes and long presses on the grid.
		SearchResultItemListener listener = new SearchResultItemListener(this, (byte) 0);
		listView.setOnItemClickListener(listener);
		listView.setOnItemSelectedListener(listener);
		listView.setOnItemLongClickListener(listener);

		// Needs the grid, so it comes after the grid is looked up.
		setBackground();

		statusView = (TextView) findViewById(R.id.TextStatus);
		statusView.setOnClickListener(this);

		promptPanel = (LinearLayout) findViewById(R.id.PromptNoItemPanel);

		promptText = (TextView) findViewById(R.id.PromptNoItem);

		hotLinkUrls = getResources().getStringArray(
				R.array.tp_hot_link_url_entries);

		hotLinkGrid = (GridView) findViewById(R.id.HotLinkEntries);

		hotLinkAdapter = new HotLinkAdapter(this,
				this, getLayoutInflater());

		// Search settings must exist before updateSearchUI, which reads their filter text.
		searchModel = new com.norbelia.android.player.index.ExpressionSettings();

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		updateSearchUI();

		TLog.debug(TAG, "initViews()/mEditSearch.addTextChangedListener...");

		// The watcher is attached after updateSearchUI has written the saved filter into the box,
		// so that initial text does not reach the watcher.
		searchEdit.addTextChangedListener(new SearchTextWatcher(this));

		initTabMenu();

		// initPrefs loads Prefs.layout, which setLayout reads on the next step.
		initPrefs();

		setLayout(Prefs.layout);


		// The index queue length is derived from the screen size, so this follows the measurement
		// above.
		com.norbelia.android.player.index.CacheIndex.setMaxQueueLength(
				com.norbelia.android.player.index.CacheIndex.calcCacheSize(
						screenWidth, screenHeight));

		// First launch only: desktop shortcut, introduction dialog 101, and one-time defaults for
		// external-storage indexing and multi-core optimisation.
		if (Prefs.firstLaunch) {
			
			AppManager.getInstance();
			AppManager.createDesktopShortcut(this);
		
			TLog.debug(TAG, "init() / TPlayer is first launch, so try to create shortcut on desktop");

			showDialog(101);

			if (DeviceCompat.isSd2Preferred()) {
				
				Prefs.enableIndexExternalStorage();
			}
			
			// A player mode above 1 turns multi-core optimisation on; anything else turns it off.
			if (DeviceCompat.getPlayerMode() > 1) {
				
				Prefs.setOptimizeMultiCores(true);
			} else {
				Prefs.setOptimizeMultiCores(false);
			}
		}

		// Saved history and index are loaded after the handler has been handed out; failures come
		// back as status messages such as 123 and 124.
		HistoryManager.getInstance().deserialize();
		com.norbelia.android.player.index.CacheIndex.deserialize();

		registerReceivers();

		// Update, browser, help-us and crash-report work is scheduled only on a WiFi network;
		// crash reports go out after 5 s with logging enabled or 30 s without.
		if (DeviceCompat.isWifiNetwork()) {
			
			tryCheckUpdates();
			
			tryCheckBrowser();
			
			tryHelpUs();
			
			sendEmptyDelayed(315, (TLog.isAnyEnabled() ? 5 : 30) * 1000);
		}

		// The codec check (310) is scheduled on every start, network or not: after 10 s with
		// logging enabled, 60 s otherwise.
		sendEmptyDelayed(
				310,
				(TLog.isAnyEnabled() ? 10 : 60) * 1000
				);
	}

	
	/**
	 * 重建索引
	 * @param jsonBuiltin 是否完全重建
	 */
	final void reloadIndex(boolean jsonBuiltin) {

		// Without mounted external storage it only shows a toast and logs. Otherwise it empties
		// the list, shows a status line and the ongoing notification, resets the matcher and
		// starts indexing; true asks the index for a complete rebuild, false for an incremental
		// one.
		TLog.debug(TAG, "reloadIndex()...rebuild=" + jsonBuiltin);

		if (!DeviceCompat.isExternalMounted()) {

			String status = getString(R.string.tp_status_reload_failed)
					+ " - "
					+ getString(R.string.tp_err_sdcard_unavailable);

			Toast.makeText(getApplicationContext(), status, Toast.LENGTH_SHORT).show();
			TLog.warn(TAG, "reloadIndex()/failed: " + status);

		} else {

			if (null != results) {
				results.clear();
			}

			showStatus(getString(R.string.tp_status_reload_start));
			showReloadNotification();

			Matcher2.reset();
			com.norbelia.android.player.index.CacheIndex.startIndexing(jsonBuiltin);
		}
	}

	/**
	 * 初始化选项
	 */
	protected final void initPrefs() {

		TLog.info(TAG, "initPrefs()...");

		// initData runs before the preferences load so the history, index and matcher already have
		// the handler.
		initData();

		Prefs.loadView();

		Prefs.loadIndex();
		Prefs.loadUpgrade();
	}
	
	/**
	 * 更新配置
	 */
	protected final void updatePrefs() {

		TLog.info(TAG, "updatePrefs()...");

		// Old layout, status-bar and index options are saved before the refresh calls below so
		// only real changes trigger work.
		initData();
		Prefs.loadOnline();
		Prefs.loadLocal();

		int oldLayout = Prefs.layout;
		boolean oldVisible = Prefs.statusbarVisible;

		Prefs.refreshView();

		// A layout change re-measures the screen and reflows the grid; the same layout costs
		// nothing.
		if (Prefs.layout != oldLayout) {
			updateScreenMetrics();
			setLayout(Prefs.layout);
		}

		if (Prefs.statusbarVisible != oldVisible) {
			showStatusBar();
		}

		boolean oldSystem = Prefs.indexSystem;
		boolean oldExternal = Prefs.indexExternalStorage;
		boolean oldHidden = Prefs.indexDotprefix;
		boolean oldType = Prefs.indexAllType;

		Prefs.refreshIndex();

		// A reload happens only with automatic scanning on and one of: system-folder, hidden-file
		// or all-types indexing changed, the external option changed while a second SD card
		// exists, or the index is obsolete. For example, toggling hidden files with auto scan on
		// starts reloadIndex(false).
		if (Prefs.scanAutomatically
				&& (Prefs.indexSystem != oldSystem
						|| (DeviceCompat.getOtherSdCard() != null && Prefs.indexExternalStorage != oldExternal)
						|| Prefs.indexDotprefix != oldHidden
						|| Prefs.indexAllType != oldType
						|| Prefs.isIndexObsolete(false)
						)
				) {
			
			// Switching all-types indexing reloads the local play settings before the reload
			// starts.
			if (Prefs.indexAllType != oldType) {
				LocalPlaySettings.load();
			}

			com.norbelia.android.player.index.CacheIndex.setIdle();
			reloadIndex(false);
		}

		Prefs.loadUpgrade();
		Prefs.loadAdvance();
		Prefs.loadAdvanceByApp();
	}

	/**
	 * 先根据用户选择的方式(Wifi或者任意网络)，检测浏览器是否有更新
	 */
	protected final void tryCheckBrowser() {
		
		// Skipped when the user limits checks to WiFi and WiFi is not active. Otherwise 308 is
		// posted after two seconds if no check was ever recorded (0) or the last one is older than
		// thirty days; Math.abs makes a clock moved backwards count as elapsed time too.
		if (Prefs.checkingViaWifi && !DeviceCompat.isWifiNetworkActive()) {
			
			TLog.warn(TAG, "tryCheckBrowser() / ignored: No Active WiFi");
			
		} else {

			TLog.info(TAG, "tryCheckBrowser()...");

			long currentMillis = System.currentTimeMillis();

			SimpleDateFormat formatter
					= new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

			TLog.warn(TAG, "tryCheckBrowser() / currentMillis = "
					+ formatter.format(new Date(currentMillis))
					);

			long lastCheckingBrowser = Prefs.getLastCheckBrowser();

			long age = Math.abs(currentMillis - lastCheckingBrowser);

			// Thirty days is 2,592,000,000 ms, above the int maximum of 2,147,483,647, which is
			// why the product starts with a long literal.
			final long ageDetect = 30L * 24 * 60 * 60 * 1000;

			TLog.debug(TAG, "tryCheckBrowser() / last check on " + FileInfo.formatAge(age));

			if (0 == lastCheckingBrowser) {

				TLog.debug(TAG, "tryCheckBrowser() / 0 == lastCheckingBrowser, it is time to check browser now");

				sendDelayedObject(308, lastCheckingBrowser, 2 * 1000);

			} else if (ageDetect < age) {

				TLog.debug(TAG, "tryCheckBrowser() / it is time to check browser again");

				sendDelayedObject(308, lastCheckingBrowser, 2 * 1000);
			}
		}
	}

	/**
	 * 先根据用户选择的方式(Wifi或者任意网络)，检测软件是否有更新
	 */
	protected final void tryCheckUpdates() {
		
		// Same WiFi rule as the browser check. A stored time of 0 requests the version at once;
		// otherwise the request goes out only when the last check is older than checkingInterval
		// days, e.g. 7 days is 604,800,000 ms.
		if (Prefs.checkingViaWifi && !DeviceCompat.isWifiNetworkActive()) {
			
			TLog.warn(TAG, "tryCheckUpdates() / ignored: No Active WiFi");
			
		} else {

			TLog.info(TAG, "tryCheckUpdates()...");

			long currentMillis = System.currentTimeMillis();

			SimpleDateFormat formatter
					= new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

			TLog.warn(TAG, "tryCheckUpdates() / currentMillis = "
					+ formatter.format(new Date(currentMillis))
					);

			long lastCheckingUpdate = Prefs.getLastCheckUpdate();

			if (0 == lastCheckingUpdate) {

				TLog.warn(TAG, "tryCheckUpdates() / It is first launch,  it is time to check update now");

				AppManager.getInstance();
				AppManager.requestUpdateVersion(this, handler);
			} else {
				long age = Math.abs(currentMillis - lastCheckingUpdate);

				TLog.warn(TAG, "tryCheckUpdates() / last check on " + FileInfo.formatAge(age));

				long ageDetect = 24L * 60 * 60 * 1000 * Prefs.checkingInterval;
				if (ageDetect < age) {

					TLog.warn(TAG, "tryCheckUpdates() / it is time to check update again");

					AppManager.getInstance();
					AppManager.requestUpdateVersion(this, handler);
				} else {
					TLog.warn(TAG, "tryCheckUpdates() / dont check update this time");
				}
			}
		}
		// Posted on every call, outside the WiFi rule, so the codec update check (311) runs five
		// seconds later even when the version request was skipped.
		sendDelayedObject(311, (Integer)(0), 5 * 1000);
	}

	/**
	 * 定期提示用户帮助推广
	 */
	protected final void tryHelpUs() {

		// Posts 316 after 1 minute with logging enabled or 30 minutes without, when the prompt was
		// never shown (0) or last shown more than thirty days ago; 30 minutes is 1,800,000 ms and
		// fits an int.
		TLog.info(TAG, "tryHelpUs()...");

		long currentMillis = System.currentTimeMillis();

		SimpleDateFormat formatter
				= new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

		TLog.warn(TAG, "tryHelpUs() / currentMillis = "
				+ formatter.format(new Date(currentMillis))
				);

		long lastHelpUs = Prefs.getLastHelpUs();

		long age = Math.abs(currentMillis - lastHelpUs);

		int delayMinutes;
		if (TLog.isAnyEnabled()) {
			delayMinutes = 1;
		} else {
			delayMinutes = 30;
		}

		TLog.debug(TAG, "tryHelpUs() / lastHelpUs on " + FileInfo.formatAge(age));

		if (0 == lastHelpUs) {

			TLog.debug(TAG, "tryHelpUs() / 0 == lastHelpUs, F_NotifyHelpUs " + delayMinutes + " minutes later");

			sendDelayedObject(316, lastHelpUs, delayMinutes * 60 * 1000);

		} else if (30L * 24 * 60 * 60 * 1000 < age) {

			TLog.debug(TAG, "tryHelpUs() / F_NotifyHelpUs " + delayMinutes + " minutes later");

			sendDelayedObject(316, lastHelpUs, delayMinutes * 60 * 1000);
		}
	}

	/**
	 * 处理界面消息
	 * @param message
	 */
	public final void dispatchMessage(Message message) {

		// Handles this screen's own messages in the 300 range, most of them posted with a delay by
		// this class.
		switch (message.what) {
		case 301:
			// 301 hides the soft keyboard from the focused view; with nothing focused it does
			// nothing.
			View focused = getCurrentFocus();
			if (null != focused) {
				((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
						.hideSoftInputFromWindow(focused.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
			break;
		case 302:
			// 302 is the status bar's timeout, posted by showStatus and showStatusBar.
			statusView.setVisibility(View.GONE);
			break;
		case 303:
			// 303 plays the selected file once, only if it is still a regular file, and then
			// clears the selection.
			if (null != selectedFile) {
				if (selectedFile.isFile()) {
					PlayerLauncher.playFile(this, selectedFile);
					selectedFile = null;
				}
			}
			break;
		case 304:
			// 304, 305 and 306 play the selected file with different setting pairs and leave the
			// selection set.
			PlayerLauncher.playFileWithSettings(this, selectedFile, 0, 1);
			break;
		case 305:
			PlayerLauncher.playFileWithSettings(this, selectedFile, 2, 0);
			break;
		case 306:
			PlayerLauncher.playFileWithSettings(this, selectedFile, 1, 0);
			break;
		case 307:
			// 307 comes from requestReload.
			applyReload();
			break;
		case 308:
			if (null != message.obj) {
				((Long) message.obj).longValue();
			}
			// 308 comes from tryCheckBrowser; the browser download is started without user
			// interaction.
			AppManager.getInstance().downloadBrowserSilently(this);
			break;
		case 310:
			AppManager.getInstance().checkUnusedCodec(this);
			break;
		case 311:
		    // A null obj marks a user-visible check, which toasts on failure. The scheduled post
		    // from tryCheckUpdates carries Integer 0 and stays silent.
		    boolean isFirstCheck = (message.obj == null) ? true : false;

			// Without a WiFi network, or without mounted storage, the codec check is skipped, with
			// a toast only for the user-visible kind of check.
			if (!DeviceCompat.isWifiNetwork()) {
				if (isFirstCheck) {
					Toast.makeText(getApplicationContext(),
							R.string.tp_notify_update_check_failed_no_active_network,
							Toast.LENGTH_SHORT).show();
				}
			} else if (!DeviceCompat.isExternalMounted()) {
				if (isFirstCheck) {
					Toast.makeText(getApplicationContext(),
							R.string.tp_notify_update_check_failed_no_sd_card,
							Toast.LENGTH_LONG).show();
				}
			} else {
				AppManager.getInstance().checkUpdateCodec(this);
			}
			break;
		case 315:
			// 315 was scheduled in initViews on WiFi.
			CrashReporter.getInstance().sendCrashReportsToServer();
			break;
		case 316:
			if (null != message.obj) {
				((Long) message.obj).longValue();
			}
			// 316 builds the help-us dialog with share, feedback and later buttons, but not while
			// the activity is finishing, since the dialog needs a live window.
			if (!isFinishing()) {
				TLog.info(TAG, "doHelpUs()...");

				String helpUs = getString(R.string.tp_dialog_help_us);
				HelpUsShareClickListener shareListener = new HelpUsShareClickListener(this, this);
				HelpUsFeedbackClickListener feedbackListener = new HelpUsFeedbackClickListener(this, this);
				HelpUsLaterClickListener laterListener = new HelpUsLaterClickListener(this, this);

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.tp_pref_helpus_title);
				builder.setIcon(android.R.drawable.ic_dialog_email);
				builder.setMessage(helpUs);
				builder.setPositiveButton(R.string.tp_menu_share, shareListener);
				builder.setNeutralButton(R.string.tp_menu_feedback, feedbackListener);
				builder.setNegativeButton(R.string.tp_dialog_later_on, laterListener);
				builder.show();
			} else {
				TLog.warn(TAG, "doHelpUs() / failed: null param or isFinishing()");
			}
			break;
		default:
			TLog.warn(TAG, "unknown message: " + message.what);
			break;

		}

	}

	/**
	 * 处理菜单消息
	 */
	public final void dispatchSettingsMessage(Message message) {

		// Menu messages from the tab menu; message.obj must be an Integer item position within tab
		// 510, 511 or 512, because it is unboxed directly.
		switch (message.what) {
		case 510:
			switch ((Integer)message.obj) {
			case 0:
				showFolderDialog();
				break;
			case 1:
				com.norbelia.android.player.appmanager.HistoryManager.getInstance().confirmClearHistory(this);
				break;
			case 2:

				// Refresh and rebuild show only an information dialog while the index status is 3
				// or 4 or a snapshot refresh is running; otherwise a confirmation dialog offers to
				// go ahead.
				if (4 == com.norbelia.android.player.index.CacheIndex.getStatus()
						|| 3 == com.norbelia.android.player.index.CacheIndex.getStatus()
						|| SnapshotUtil.isRefreshCacheStatus()) {
					new AlertDialog.Builder(this)
							.setTitle(R.string.tp_menu_refresh)
							.setIcon(R.drawable.tp_ic_menu_refresh)
							.setMessage(R.string.tp_dialog_try_rebuild_or_reload_again_later_message)
							.setPositiveButton(R.string.tp_dialog_ok, null)
							.show();
				} else {
					new AlertDialog.Builder(this)
							.setTitle(R.string.tp_menu_refresh)
							.setIcon(R.drawable.tp_ic_menu_refresh)
							.setMessage(R.string.tp_dialog_index_refresh_message)
							.setPositiveButton(R.string.tp_dialog_ok, new RefreshIndexClickListener(this))
							.setNegativeButton(R.string.tp_dialog_cancel, null)
							.show();
				}
				break;
			case 3:
				// killApp saves history and ends the process.
				killApp();
				break;
			default:
				break;
			}
			break;
		case 511:
			switch ((Integer)message.obj) {
			case 0:
				// Request code 1 makes onActivityResult call updatePrefs when the settings screen
				// returns; the help screen below uses 2, which onActivityResult ignores.
				startActivityForResult(new Intent(this, PrefsActivity.class), 1);
				break;
			case 1:
				new AlertDialog.Builder(this)
					.setTitle(R.string.tp_dialog_this_version)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setPositiveButton(R.string.tp_menu_upgrade, new UpgradeClickListener(this))
					.setNegativeButton(R.string.tp_dialog_later_on, null)
					.setMessage(AppVersion.getAboutText())
					.show();
			    break;
			case 2:

				if (4 == com.norbelia.android.player.index.CacheIndex.getStatus()
						|| 3 == com.norbelia.android.player.index.CacheIndex.getStatus()
						|| SnapshotUtil.isRefreshCacheStatus()) {
					new AlertDialog.Builder(this)
							.setTitle(R.string.tp_menu_rebuild)
							.setIcon(R.drawable.tp_ic_menu_reload)
							.setMessage(R.string.tp_dialog_try_rebuild_or_reload_again_later_message)
							.setPositiveButton(R.string.tp_dialog_ok, null)
							.show();
				} else {
					new AlertDialog.Builder(this)
							.setTitle(R.string.tp_menu_rebuild)
							.setIcon(R.drawable.tp_ic_menu_reload)
							.setMessage(R.string.tp_dialog_cache_rebuild_message)
							.setPositiveButton(R.string.tp_dialog_ok, new RebuildClickListener(this))
							.setNegativeButton(R.string.tp_dialog_cancel, null)
							.show();
				}
				break;
			case 3:
				startActivityForResult(new Intent().setClass(this, HelpActivity.class), 2);
				break;
			default:
				break;
			}
			break;
		case 512:
			switch ((Integer)message.obj) {
			case 0:
				// The compatibility dialog appears only when a summary was produced.
				StringBuffer summary = DeviceCompat.detectCompatibility();
				if (null != summary) {

					new AlertDialog.Builder(this)
						.setTitle(R.string.tp_menu_android)
						.setIcon(R.drawable.tp_ic_menu_android)
						.setPositiveButton(R.string.tp_dialog_ok, null)
						.setMessage(
							AppVersion.getDetailedInfo()
							+ "\n\n"
							+ summary
							.toString()
					).show();
				}
				break;
			case 1:
				// Fault report, feedback and share each need a WiFi network; offline they show a
				// toast, and the fault-report case also logs the compatibility report.
				if (!DeviceCompat.isWifiNetwork()) {
					TLog.warn(TAG, "getFaultReportDetail()..."
							+ DeviceCompat.buildCompatibilityReport(""));
					Toast.makeText(getApplicationContext(),
							R.string.tp_err_no_active_network, Toast.LENGTH_SHORT).show();
				} else {
					startActivity(new Intent(this, FaultReportActivity.class));
				}
				break;
			case 2:
				if (!DeviceCompat.isWifiNetwork()) {
					Toast.makeText(getApplicationContext(),
							R.string.tp_err_no_active_network, Toast.LENGTH_SHORT).show();
				} else {
					startActivity(new Intent(this, FeedbackActivity.class));
				}
				break;
			case 3:
				if (!DeviceCompat.isWifiNetwork()) {
					Toast.makeText(getApplicationContext(),
							R.string.tp_err_no_active_network, Toast.LENGTH_SHORT).show();
				} else {
					startActivity(new Intent(this, ShareActivity.class));
				}
				break;
			default:
				break;
			}
			break;
		default:
			TLog.warn(TAG, "unknown message: " + message.what);
			break;
		}
	}

	protected void showFileRenameDialog(File selectedFile) {
		// The text box is prefilled with the name minus its last extension: "movie.mp4" gives
		// "movie", "a.b.mkv" gives "a.b". A name with no dot, or one that starts with its only dot
		// such as ".hidden" (suffix equals the whole name), gives the placeholder "filename".
		TLog.debug(TAG, "fileRenameDialog()...");
		
		LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.tp_input_new_name, null, false);
		
		EditText nameEditor = (EditText)layout.findViewById(R.id.new_name);
		
		String oldName = selectedFile.getName();
		
		int dotIndex = oldName.lastIndexOf(".");
		String suffix = dotIndex >= 0 ? oldName.substring(dotIndex) : null;
		
		String prompt = null;
		if (suffix == null || suffix.length() == 0 || suffix.equals(oldName)) {
			prompt = null;
		} else {
			prompt = oldName.substring(0, dotIndex);
		}
		nameEditor.setText((prompt == null || prompt.length() == 0) ? "filename" : prompt);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		// Icon id 0 leaves the dialog without an icon.
		builder.setIcon(0);
		
		builder.setTitle(R.string.tp_dialog_file_rename_title);
		builder.setView(layout);
		
		// The OK listener gets the file and the text box so it can read the new name when pressed.
		builder.setPositiveButton(
				R.string.tp_dialog_ok,
				new RenameClickListener(this, selectedFile, nameEditor)
			)
			.setNegativeButton(
					R.string.tp_dialog_cancel,
					new NoOpClickListener(this)
			)
			.show();
	}

	@Override
	public void finish() {
		
		// Receivers are unregistered and the notification cancelled before the activity goes;
		// onDestroy repeats the unregister step, which then finds null fields.
		TLog.info(TAG, "finish()...");

		unregisterReceivers();

		cancelReloadNotification();

		super.finish();
	}

	/**
	 * 添加接收器
	 */
	protected final void registerReceivers() {

		// Two separate receiver instances of the same class listen on the system filter and the
		// time filter.
		systemReceiver = new SystemReceiver();
		registerReceiver(systemReceiver, SystemReceiver.createSystemFilter());

		timeReceiver = new SystemReceiver();
		registerReceiver(timeReceiver, SystemReceiver.createTimeFilter());

		networkReceiver = new NetworkReceiver();
		IntentFilter networkFilter = new IntentFilter();
		networkFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		registerReceiver(networkReceiver, NetworkReceiver.createFilter());
	}

	/**
	 * 结束接收器
	 */
	protected final void unregisterReceivers() {

		// Each receiver is unregistered once and nulled; Android throws IllegalArgumentException
		// when unregistering a receiver that is not registered.
		if (systemReceiver != null) {
			unregisterReceiver(systemReceiver);
			systemReceiver = null;
		}
		if (timeReceiver != null) {
			unregisterReceiver(timeReceiver);
			timeReceiver = null;
		}
		if (networkReceiver != null) {
			unregisterReceiver(networkReceiver);
			networkReceiver = null;
		}
	}

	
	protected final void updateScreenMetrics() {

		// Reads the pixel size, passes it to TabMenu's size estimates and derives the thumbnail
		// size from the short edge. For a 720 px short edge: 720/2 - 720/40 = 360 - 18 = 342 wide,
		// and 342*3/4 = 256 tall after integer division.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;

		TabMenu.estimateSizes(screenWidth, screenHeight);

		int short_edge = Math.min(screenHeight, screenWidth);

		com.norbelia.android.player.cache.AppConfig.thumbWidth = short_edge / 2 - short_edge / 40;
		com.norbelia.android.player.cache.AppConfig.thumbHeight = com.norbelia.android.player.cache.AppConfig.thumbWidth * 3 / 4;

		String orientation = null;

		// The orientation string is used only in the log line.
		if (getResources().getConfiguration().orientation
				== Configuration.ORIENTATION_LANDSCAPE) {
			orientation = "LAND";
		} else if (getResources().getConfiguration().orientation
				== Configuration.ORIENTATION_PORTRAIT) {
			orientation = "PORT";
		}
		TLog.info(TAG, "getDisplayMetrics():screen WxH=" + screenWidth + "x"
				+ screenHeight + ", orient:" + orientation + ", thumb WxH="
				+ com.norbelia.android.player.cache.AppConfig.thumbWidth + "x" + com.norbelia.android.player.cache.AppConfig.thumbHeight
				);
	}

	/**
	 * 显示状态条并重新计时隐藏
	 */
    private void showStatusBar() {

		// Restarts the status bar's four-second timeout without changing its text.
		if (null != statusView) {
			clearStatusTimeout();
			if (!statusView.isShown()) {
				if (Prefs.statusbarVisible) {
					statusView.setVisibility(View.VISIBLE);
				}
			}
			sendDelayedEmpty(302, 4000);
		}
    }

	/**
	 * 布局样式
	 * @param layout 布局样式
	 */
	private void setLayout(int layout) {

		// Needs both the grid and its adapter. The visible range is read before the column count
		// changes because the change moves which rows are on screen.
		if (null != listAdapter && null != listView) {
			TLog.info(TAG, "setLayout()...");

			int columns = calcColumnCount(layout, screenWidth,
					screenHeight);

			int firstVisibleItem = listView.getFirstVisiblePosition();
			int lastVisibleItem = listView.getLastVisiblePosition();

			TLog.debug(TAG, "from " + firstVisibleItem + " to " + lastVisibleItem + " is visible ");

			switch (layout) {
			case 0:

				listAdapter.setDisplayMode(0);
				listView.setNumColumns(columns);
				// Each column gets an equal share of the width, e.g. 720 px over 3 columns is 240
				// px.
				listView.setColumnWidth(screenWidth / columns);
				// Only layout 0 sets the stretch mode here; layout 1 keeps whatever mode the grid
				// already has.
				listView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
				listView.setHorizontalSpacing(0);
				listAdapter.notifyDataSetChanged();

				layoutButton.setImageResource(R.drawable.tp_topbar_layout_grid);
				break;
			case 1:

				listAdapter.setDisplayMode(1);
				listView.setNumColumns(columns);
				listView.setColumnWidth(screenWidth / columns);
				listView.setHorizontalSpacing(0);
				listAdapter.notifyDataSetChanged();

				layoutButton.setImageResource(R.drawable.tp_topbar_layout_list);
				break;
			default:
				break;
			}
			// Chooses where to scroll. With a valid last selection and both visible ends valid,
			// the nearer end wins, ties going to the last: last selection 50 with rows 40 to 55
			// visible gives distances 10 and 5, so 55. Otherwise the first valid visible row, then
			// the last, then the last selection itself; without a valid selection, row 0 when the
			// grid has items, else -1 and no scrolling.
			int begin = 0;

			if (0 <= lastSelectedIndex
					&& lastSelectedIndex < listView.getCount()) {

				if (0 < listView.getCount()
						&& 0 <= firstVisibleItem
						&& firstVisibleItem < listView.getCount()
						&& 0 <= lastVisibleItem
						&& lastVisibleItem < listView.getCount()) {

					int firstDistance =
						Math.abs(lastSelectedIndex - firstVisibleItem);
					
					int lastDistance =
						Math.abs(lastSelectedIndex - lastVisibleItem);

					//选择离最后选择的文件更近的一个可见列表项，使最后选择的文件在可见区域
					if (firstDistance < lastDistance) {
						begin = firstVisibleItem;
					} else {
						begin = lastVisibleItem;
					}
				} else if (0 <= firstVisibleItem
						&& firstVisibleItem < listView.getCount()) {
					begin =	firstVisibleItem;
				} else if (0 <= lastVisibleItem
						&& lastVisibleItem < listView.getCount()) {
					begin =	lastVisibleItem;
				} else {
					begin = lastSelectedIndex;
				}
			} else {

				if (0 <= firstVisibleItem
						&& firstVisibleItem < listView.getCount()) {
					begin =	firstVisibleItem;
				} else if (0 <= lastVisibleItem
						&& lastVisibleItem < listView.getCount()) {
					begin =	lastVisibleItem;
				} else if (0 < listView.getCount()) {
					begin = 0;
				} else {
					begin = -1;
				}
			}
			if (0 <= begin && begin < listView.getCount()) {
				TLog.debug(TAG, "setSelection(" + begin + ")");
				listView.setSelection(begin);
			}
		}
	}

	private void updateSearchUI() {
		// Shows the status bar and writes the current filter into the search box; searchModel must
		// already exist.
		if (null != searchEdit) {
			
			TLog.debug(TAG, "updateSearchUI()...");

			showStatusBar();

			searchEdit.setText(searchModel.getFilter());
		}
	}


	protected void resetMatcher() {

		// Persists the current search settings.
		if (null != searchModel)
			searchModel.saveSettings();
	}

	protected void showReloadNotification() {

		// The drawable id serves as both the PendingIntent request code and the notification id,
		// so cancelReloadNotification removes it with the same number; FLAG_UPDATE_CURRENT reuses
		// a matching PendingIntent and replaces its extras.
		if (this instanceof Activity) {
			if (notificationManager == null)
				notificationManager = (NotificationManager)
					getSystemService(NOTIFICATION_SERVICE);

			Notification notification = new Notification(
					R.drawable.tp_stat_notify_sdcard_refresh,
					"",
					System.currentTimeMillis()
			);

			// Tapping the notification opens the Gallery activity.
			Intent notifyIntent = new Intent(this, Gallery.class);
			
			notification.contentIntent = PendingIntent.getActivity(
					this,
					R.drawable.tp_stat_notify_sdcard_refresh,
					notifyIntent,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
			);
			
			// setLatestEventInfo sets the title and text and installs its own content intent,
			// built with the same arguments as the one assigned above.
			notification
			.setLatestEventInfo(
					this,
					getString(R.string.tp_app_name),
					getString(R.string.tp_notification_reload_message),
					PendingIntent.getActivity(
							this,
							R.drawable.tp_stat_notify_sdcard_refresh,
							notifyIntent,
							PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
					)
			);
			TLog.info(TAG, "notify(" + R.drawable.tp_stat_notify_sdcard_refresh + ")");
			notificationManager.notify(R.drawable.tp_stat_notify_sdcard_refresh, notification);
		}
	}

	protected void cancelReloadNotification() {

 		// Does nothing until a notification has been shown, since the manager is fetched only
 		// there.
 		if (notificationManager != null){
			TLog.info(TAG, "cancel(" + R.drawable.tp_stat_notify_sdcard_refresh + ")");
 			notificationManager.cancel(R.drawable.tp_stat_notify_sdcard_refresh);
 		}
	}

	protected File getSelectedFile() {

		// Needs an entry with both parts present: artist "/sdcard/Movies" and title "a.mp4" give
		// /sdcard/Movies/a.mp4; a missing entry or part gives null.
		return (null != selectedEntry
				&& null != selectedEntry.getArtist()
				&& null != selectedEntry.getTitle())
		? new File(selectedEntry.getArtist(), selectedEntry.getTitle())
		: null;
	}

	public final void setSelectedFile(File file) {
		
		// Lets listener classes in the package choose the file the play messages act on.
		this.selectedFile = file;
	}

	/**
	 * 处理版本检查结果
	 * @param msg 消息
	 */
	protected final void handleJsonMessage(Message msg) {

		// Only arg1 100 is treated as a version reply. An awaited check leads to a forced upgrade
		// prompt; a background check instead stamps the check time, which tryCheckUpdates compares
		// against the interval. A null reply only logs and leaves awaitingVersionCheck as it was;
		// any other arg1 clears it.
		if (100 == msg.arg1) {

			TLog.warn(TAG, "recv FOR_JSON: PLAYER_VERSION, arg1=" + msg.arg1);

			JSONObject json = (JSONObject)msg.obj;

			if (null == json) {
				TLog.warn(TAG, "recv json: null");

			} else {

				TLog.warn(TAG, "recv json: " + json.toString());

				boolean forced = true;
				if (awaitingVersionCheck) {
					awaitingVersionCheck = false;
				} else {
					forced = false;
					Prefs.setLastCheckUpdate(System.currentTimeMillis());
				}

				// Both kinds of reply reset the recorded usage duration before the version
				// comparison.
				Prefs.clearUseTPlayerDuration();

				AppManager.getInstance().upgradeIfNewerFound(this, json, forced);
			}
		} else {
			TLog.warn(TAG, "recv FOR_JSON: Unknown, arg1=" + msg.arg1);
			if (awaitingVersionCheck) {
				awaitingVersionCheck = false;
			}
		}
	}

	/**
	 * 处理索引状态消息
	 * @param message
	 */
	public final void dispatchStatusMessage(Message message) {
		// Index status messages in the 100 range, posted through the handler given to CacheIndex.
		switch (message.what) {
		case 100:
			String msg_unmount = getString(R.string.tp_status_nosdcard);
			TLog.warn(TAG, msg_unmount);
			showStatus(msg_unmount);
			// 100 and 101 explain the problem in both the status bar and the prompt panel.
			showPrompt(getString(R.string.tp_prompt_no_sdcard_found));
			break;
		case 101:
			String msg_space = getString(R.string.tp_status_no_enough_space);
			TLog.warn(TAG, msg_space);
			showStatus(msg_space);
			showPrompt(getString(R.string.tp_prompt_no_enough_space));
			break;
		case 110:
			// 110 starts a search.
			doSearch();
			break;
		case 111:
			String msg_reload_failed = getString(R.string.tp_status_reload_failed);
			TLog.warn(TAG, msg_reload_failed);
			showPrompt(msg_reload_failed
					+ getString(R.string.tp_prompt_click_here_to_online_video));
			showStatus(msg_reload_failed);
			break;
		case 112:
			showPrompt("" + getString(R.string.tp_prompt_click_here_to_online_video));
			break;
		case 121:
			String msg_failed = getString(R.string.tp_status_serializing_failed);
			TLog.warn(TAG, msg_failed);
			showPrompt(msg_failed
					+ getString(R.string.tp_prompt_click_here_to_online_video));
			showStatus(msg_failed);
			break;
		case 122:
			// 122 reports the reload result, checks whether the index still needs another reload,
			// and then searches.
			String msg_result = getString(R.string.tp_status_reload_result_format,
					FileInfo.formatAge(System.currentTimeMillis()
							- com.norbelia.android.player.index.CacheIndex.getTotalSize()),
					com.norbelia.android.player.index.CacheIndex.countPlayable());
			TLog.verbose(TAG, msg_result);
			showStatus(msg_result);
			tryReloadIndex();
			doSearch();
			break;
		case 123:
			String msg_deserializing_failed = getString(R.string.tp_status_deserializing_failed);
			TLog.warn(TAG, msg_deserializing_failed);
			showPrompt(msg_deserializing_failed
					+ getString(R.string.tp_prompt_click_here_to_online_video));
			showStatus(msg_deserializing_failed);
			//deserialize数据失败时重新索引.
			if (Prefs.firstLaunch) {
				reloadIndex(true);
			} else if (Prefs.scanAutomatically) {
				tryReloadIndex();			
			}
			break;
		case 124:
			String msg_deserializing_different_version
				= getString(R.string.tp_status_deserializing_different_version);
			TLog.warn(TAG, msg_deserializing_different_version);
			showPrompt(msg_deserializing_different_version
					+ getString(R.string.tp_prompt_click_here_to_online_video));
			showStatus(msg_deserializing_different_version);
			tryReloadIndex();
			break;
		case 131:
			// 131 reports thumbnail progress as "arg1/arg2 - obj", e.g. "3/20 - name". With arg2
			// above 0, arg1 of 0 opens dialog 20 and sets its maximum, a smaller arg1 moves the
			// bar, and arg1 reaching arg2 dismisses it.
			showStatus(message.arg1 + "/" + message.arg2 + " - " + message.obj);
			if (0 < message.arg2) {
				if (0 == message.arg1) {
					// showDialog(20) creates the progress dialog through onCreateDialog the first
					// time and reuses the same dialog afterwards, so progressDialog refers to the
					// shown dialog.
					showDialog(20);
					if (null != progressDialog) {
						progressDialog.setMax(message.arg2);
						progressDialog.setProgress(message.arg1);
					}
				} else if (message.arg1 < message.arg2) {
					if (null != progressDialog) {
						progressDialog.setProgress(message.arg1);
					}
				} else {
					if (null != progressDialog) {
						progressDialog.dismiss();
					}
				}
			}
			break;
		case 132:
		case 142:
			break;
		case 133:
			String msg_update_failed = getString(
					R.string.tp_status_update_snapshot_failed);
			TLog.warn(TAG, msg_update_failed);
			showStatus(msg_update_failed);
			// 133: a failed snapshot update falls back to an incremental reload.
			reloadIndex(false);
			break;
		case 141:
			showStatus("" + message.obj);
			break;
		case 144:
			TLog.verbose(TAG, "MESSAGE_OBSOLETE_CACHE_CLEANED / info files: " + message.arg1 + ", thumb files: " + message.arg2);
			break;
		case 151:
			// 151 clears the stop flag set by requestReload, removes the reload notification and
			// searches again.
			if (com.norbelia.android.player.index.CacheIndex.isStopped()) {
				com.norbelia.android.player.index.CacheIndex.setStopped(false);
			}

			cancelReloadNotification();

			doSearch();
			break;
		default:
			TLog.warn(TAG, "unknown message: " + message.what);
			break;
		}
	}

	/**
	 * 处理扫描消息
	 * @param message
	 */
	public final void dispatchIndexMessage(Message message) {
		switch (message.what) {
		case 201:
			// 201 repaints only when instant display is enabled; 202 always repaints.
			if (Prefs.displayInstant) {
				if (null != listAdapter) {
					listAdapter.notifyDataSetChanged();
				}
			}
			break;
		case 202:
			if (null != listAdapter) {
				listAdapter.notifyDataSetChanged();
			}
			break;
		default:
			break;
		}
	}
	
	public final void dispatchMatcherMessage(Message message) {
		switch (message.what) {
		case 601:
			// 601: matcher start empties the list before matches arrive.
			results.clear();
			showStatus(getResources().getString(R.string.tp_status_match_start));
			break;
		case 602:
			// 602 carries one HighlightedTitle in obj; it is added only if its index entry is
			// still available, and the grid repaints after each addition.
			HighlightedTitle matched = (HighlightedTitle)message.obj;
			if (null != matched 
					&& com.norbelia.android.player.index.CacheIndex.isAvailable(matched.getIndex())) {

				results.add(matched);
				if (null != listAdapter) {
					listAdapter.notifyDataSetChanged();
				}
			}
			break;
		case 603:
			String resultStatus
					= getString(R.string.tp_status_result_format, results.size());
			TLog.verbose(TAG, "MATCHER_FINISHED / " + resultStatus);
			showStatus(resultStatus);
			
			// With no results the prompt explains why, checked in order: storage not mounted,
			// index empty, nothing playable (shown as no folder selected), else the count text
			// with the online-video hint. With results the prompt is hidden by passing null.
			if (0 == results.size()) {

				if (!DeviceCompat.isExternalMounted()) {
					showPrompt(getString(R.string.tp_prompt_no_sdcard_found));
				} else if (0 == com.norbelia.android.player.index.CacheIndex.getCount()) {
					showPrompt(getString(R.string.tp_prompt_no_file_found));
				} else if (0 == com.norbelia.android.player.index.CacheIndex.countPlayable()) {
					showPrompt(getString(R.string.tp_prompt_no_folder_selected));
				} else {
					showPrompt(resultStatus
							+ getString(R.string.tp_prompt_click_here_to_online_video));
				}
			} else {
				showPrompt((CharSequence)null);
			}

			// Clearing the flag here lets tryReloadIndex act again.
			searching = false;

			if (null != listAdapter) {
				listAdapter.notifyDataSetChanged();
			}

			// Sorting waits until all matches are in, so the list is ordered once per search.
			sortResults();

			break;
		case 604:
			showStatus(getString(R.string.tp_status_match_nodata));
			break;
		default:
			TLog.warn(TAG, "unknown message: " + message.what);
			break;
		}
	}

	public final void dispatchHistoryMessage(Message message) {
		switch (message.what) {
		// History messages in the 900 range; 902 and 912 repaint the grid, the rest only log or
		// are ignored.
		case 902:
			TLog.verbose(TAG, getString(R.string.tp_status_history_serializing_success));
			if (null != listAdapter) {
				listAdapter.notifyDataSetChanged();
			}
			break;
		case 903:
			TLog.verbose(TAG, getString(R.string.tp_status_history_serializing_failed));
			break;
		case 904:
			TLog.verbose(TAG, getString(R.string.tp_status_history_deserializing_success));
			break;
		case 905:
			TLog.verbose(TAG, getString(R.string.tp_status_history_deserializing_failed));
			break;
		case 906:
			TLog.verbose(
					TAG, getString(R.string.tp_status_history_deserializing_different_version));
			break;
		case 912:
			if (null != listAdapter) {
				listAdapter.notifyDataSetChanged();
			}
			break;
		case 913:
			break;
		default:
			TLog.warn(TAG, "unknown message: " + message.what);
			break;
		}
	}

	@Override
	public void onClick(View v) {
		TLog.debug(TAG, "onClick()...");

		// The menu button and the title both toggle the tab menu.
		if (menuButton == v || titleView == v) {
		    toggleTabMenu();
		} else if (searchButton == v) {

			if (null != results) {
				showStatus(
						getString(R.string.tp_status_result_format, results.size()));
			}

			TLog.debug(TAG, "mEditSearch.getVisibility() == " + searchEdit.getVisibility());

			// The search button shows the current result count and toggles the search box; hiding
			// it also posts 301 so the keyboard goes away a second later.
			if (searchEdit.getVisibility() == View.VISIBLE) {
				sendDelayedEmpty(301, 1000);
				searchEdit.setVisibility(View.GONE);
			} else {
				searchEdit.setVisibility(View.VISIBLE);
			}

			TLog.debug(TAG, "mEditSearch.getVisibility() == " + searchEdit.getVisibility());

		} else if (layoutButton == v) {

			// The screen is re-measured first so the new column count uses the current size.
			updateScreenMetrics();

		    // Layout 0 switches to 1 and any other value to 0; the new value is applied to the
		    // grid and stored, and its name from the layout entries array is shown when the index
		    // is in range.
		    if (Prefs.layout == 0) {
				setLayout(1);
		    	Prefs.setLayout(1);
		    } else {
				setLayout(0);
			    Prefs.setLayout(0);
		    }

		    String[] layoutEntries = getResources().getStringArray(R.array.tp_dialog_layout_entries);
		    if (null != layoutEntries
		    		&& Prefs.layout < layoutEntries.length
		    		&& Prefs.layout >= 0
		    		) {
		    	String layoutEntry = layoutEntries[Prefs.layout];
				showStatus(
						getString(R.string.tp_status_layout, layoutEntry)
				);
		    }
		} else if (restoreButton == v) {

			// Restore first plays the latest history record if its path is an existing file.
			HistoryRecord record =
					HistoryManager.getInstance().getLatestRecord();
			boolean empty = true;
			if (null != record
					&& null != record.path
					&& 0 < record.path.length())
			{
				File file = new File(record.path);
				if (file.isFile()) {
					empty = false;
					String status = getString(
							R.string.tp_status_restore_play, file.getName());
					if (null != status) {
						showStatus(status);
					}
					PlayerLauncher.playFile(this, file);
				}
			}

			// Otherwise, with a non-empty grid, the selected item is played, or the first one when
			// nothing is selected; an index beyond the results list does nothing, and a missing
			// file shows a not-found status.
			if (empty && listView.getCount() > 0) {

				int selected = listView.getSelectedItemPosition();
				if (0 > selected) {

					TLog.debug(TAG, "No Item be selected, so play the 1st item");

					selected = 0;
				}

				if (null != results) {
					int size = results.size();

					if (selected < size) {

						HighlightedTitle entry =
								(HighlightedTitle)results.get(selected);
						if (null != entry) {
			
							File file =
									new File(entry.getArtist(), entry.getTitle());
							if (file.isFile()) {
								String status = getResources().getString(
										R.string.tp_status_restore_play, file.getName());
								if (null != status) {
									showStatus(status);
								}
								PlayerLauncher.playFile(this, file);
							} else {
								String status = getResources().getString(
										R.string.tp_status_file_not_exits, file.getName());
								if (null != status) {
									showStatus(status);
								}
								TLog.warn(TAG, "onClick()/" + file.getAbsolutePath() + " not found.");
							}
						}
					}
				}
			}
		} else if (statusView == v) {
			// Tapping the status bar opens the options menu, which onMenuOpened turns into a
			// tab-menu toggle.
			openOptionsMenu();
		}
	}

	public void refreshTabMenu() {

		// Only an open tab menu is rebuilt, for example after rotation; it is dismissed, recreated
		// with the new column count and shown again at the bottom.
		if (null != tabMenu && null != listPanel) {

			if (tabMenu.isShowing()) {

				TLog.info(TAG, "tabMenuRefresh()");

				tabMenu.dismiss();

				initTabMenu();

				tabMenu.showAtLocation(
						listPanel,
						Gravity.BOTTOM,
						0,
						0
				);
			}
		}
	}

	public void toggleTabMenu() {

		// Re-measures the screen, then closes an open menu or builds and shows a new one at bottom
		// centre, raised by TabMenu.padding.
		if (null != tabMenu && null != listPanel) {

			TLog.info(TAG, "tabMenuAction()");

			updateScreenMetrics();

			if (tabMenu.isShowing()) {
				tabMenu.dismiss();
			} else {

				initTabMenu();

				tabMenu.showAtLocation(
						listPanel,
						Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,
						0,
						TabMenu.padding
				);
			}
		}
	}


	public void onConfigurationChanged(Configuration newConfig) {
		// After a configuration change the screen is re-measured, the tab menu refreshed, the
		// background rescaled and the columns recomputed from the stored layout, then the same
		// scroll rule as setLayout is applied.
		super.onConfigurationChanged(newConfig);

		TLog.info(TAG, "onConfigurationChanged()...");
 
		updateScreenMetrics();

		refreshTabMenu();

		if (null != listView) {

			int columns = calcColumnCount(Prefs.layout,
					screenWidth, screenHeight);

			int firstVisibleItem = listView.getFirstVisiblePosition();
			int lastVisibleItem = listView.getLastVisiblePosition();
			TLog.debug(TAG, "from " + firstVisibleItem + " to " + lastVisibleItem + " is visible ");

			setBackground();
			// Unlike setLayout, the stretch mode is set here for both layouts and the adapter's
			// display mode is left unchanged.
			listView.setNumColumns(columns);
			listView.setColumnWidth(screenWidth / columns);
			listView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
			listView.setHorizontalSpacing(0);

			int begin = 0;

			// Same scroll-restoring rule as setLayout: keep the visible row nearest
			// lastSelectedIndex, else any valid visible row, else row 0, else nothing.
			if (0 <= lastSelectedIndex
					&& lastSelectedIndex < listView.getCount()) {
				if (0 < listView.getCount()
						&& 0 <= firstVisibleItem
						&& firstVisibleItem < listView.getCount()
						&& 0 <= lastVisibleItem
						&& lastVisibleItem < listView.getCount()) {

					int firstDistance =
						Math.abs(lastSelectedIndex - firstVisibleItem);
					
					int lastDistance =
						Math.abs(lastSelectedIndex - lastVisibleItem);

					//选择离最后选择的文件更近的一个可见列表项，使最后选择的文件在可见区域
					if (firstDistance < lastDistance) {
						begin = firstVisibleItem;
					} else {
						begin = lastVisibleItem;
					}
				} else if (0 <= firstVisibleItem && firstVisibleItem < listView.getCount()) {
					begin =	firstVisibleItem;
				} else if (0 <= lastVisibleItem && lastVisibleItem < listView.getCount()) {
					begin =	lastVisibleItem;
				} else {
					begin = lastSelectedIndex;
				}
			} else {

				if (0 <= firstVisibleItem && firstVisibleItem < listView.getCount()) {
					begin = firstVisibleItem;
				} else if (0 <= lastVisibleItem
						&& lastVisibleItem < listView.getCount()) {
					begin =	lastVisibleItem;
				} else if (0 < listView.getCount()) {
					begin = 0;
				} else {
					begin = -1;
				}
			}
			if (0 <= begin && begin < listView.getCount()) {
				TLog.debug(TAG, "setSelection(" + begin + ")");
				listView.setSelection(begin);
			}

		}
	}

	protected void showFileDeleteDialog(File file) {
		TLog.debug(TAG, "fileDeleteDialog()...");
		
		// Requires a selected entry, whose artist and title form the path shown in the message;
		// the OK listener receives the file and its absolute path.
		if (null == selectedEntry) {
			TLog.warn(TAG, "fileDeleteDialog()/mSelectedMatch == null");
		} else {
			
			final AlertDialog.Builder builder =
					new AlertDialog.Builder(this);
				
			builder.setTitle(R.string.tp_dialog_delete_title)
				.setIcon(R.drawable.tp_ic_menu_delete)
				.setMessage(getString(R.string.tp_dialog_delete_format,
					selectedEntry.getArtist() + "/" + selectedEntry.getTitle())
				)
				.setPositiveButton(
						R.string.tp_dialog_ok,
						new DeleteClickListener((Gallery) this, file.getAbsolutePath(), file)
				)
				.setNegativeButton(
						R.string.tp_dialog_cancel,
						null
				)
				.show();
		}
	}
	
	protected final boolean sendEmptyDelayed(int message, long delayMillis){
		
		// Returns false when there is no handler or the message queue refuses the post.
		boolean succeed = (null != handler) ? handler.sendEmptyMessageDelayed(message, delayMillis) : false;
		
		return succeed;
	}

	public void startFirstWorker() {

		// Each call starts a new thread running a runnable bound to this activity.
		new Thread(new FirstWorkerRunnable(this)).start();
	}

	public void startSecondWorker() {

		new Thread(new SecondWorkerRunnable(this)).start();
	}

	public void killApp() {
		// History is saved first, then finish unregisters receivers and cancels the notification,
		// and finally the whole process is killed, which also drops static state such as
		// hotLinkUrls.
		HistoryManager.getInstance().serialize();

		finish();

		final int pid = android.os.Process.myPid();

		TLog.verbose(TAG, "killProcess(" + pid + ")");
		android.os.Process.killProcess(pid);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Records this activity as current again; only request code 1, the settings screen, leads
		// to updatePrefs.
		TLog.info(TAG, "onActivityResult()" + "requestCode = " + requestCode + " resultCode = " + resultCode);

		com.norbelia.android.player.cache.AppConfig.currentActivity = this;

		if (1 == requestCode) {
			updatePrefs();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		TLog.info(TAG, "onCreate()...");

		// The helper must exist before initViews and before the lifecycle callbacks that use it.
		activityHelper = new com.norbelia.android.player.app.AppContext(this);

		initViews();
		
		// 10 * 1024 * 1024 = 10,485,760 bytes requested as the minimum heap size.
		final long MIN_HEAP_SIZE = 10 * 1024 * 1024;

		VMRuntime.getRuntime()
		.setMinimumHeapSize(MIN_HEAP_SIZE);
		
		TLog.warn(TAG, "onCreate()/setMinimumHeapSize to " + FileInfo.formatSize(MIN_HEAP_SIZE));
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 1 is the long-press menu for the selected file; a missing or non-file selection
		// falls back to the default, which in Activity returns null for unknown ids.
		TLog.info(TAG, "onCreateDialog()..." + id);

		Dialog dialog;
		switch (id) {
		case 1:

			selectedFile = getSelectedFile();

			if (null == selectedFile || !selectedFile.isFile()) {

				TLog.warn(TAG, "file not exits :" + (null != selectedFile ? selectedFile.getAbsolutePath() : ""));
				dialog = super.onCreateDialog(id);
				break;
			}

			String[] popMenuItems =
					getResources().getStringArray(R.array.tp_dialog_longclick_entries);

			if (null != popMenuItems && 0 < popMenuItems.length) {
				// The first menu line follows the play-from preference: value 1 offers playing
				// from the last position, any other value playing from the start.
				if (1 != Prefs.localPlayFrom) {
					popMenuItems[0]
					= getResources().getString(R.string.tp_popup_item_play_from_head_of_file);
				} else {
					popMenuItems[0]
					= getResources().getString(R.string.tp_popup_item_play_from_last_position);
				}
			}
			else {
				TLog.warn(TAG, "null != popMenuItems || popMenuItems.length <= 0" + popMenuItems);
			}

			dialog = new com.norbelia.android.player.ui.FloatingDialog(this,
					R.layout.tp_floating_dialog_list,
					popMenuItems,
					new MediaFileDialogListener(this));
			break;
		case 3:
			// Dialog 3 is the sort chooser, preselecting the current sort mode, with ascending and
			// descending buttons.
			AlertDialog alertDialog =
				new AlertDialog.Builder(this)
					.setTitle(R.string.tp_menu_sort)
					.setIcon(R.drawable.tp_ic_menu_sort_by_size)
					.setSingleChoiceItems(
							R.array.tp_dialog_sort_entries,
							getSortMode(),
							new ItemChoiceClickListener(this))
					.setPositiveButton(R.string.tp_dialog_sort_ascend,
							new CancelDialogClickListener(this))
					.setNeutralButton(R.string.tp_dialog_sort_descend,
							new SortDescendClickListener(this))
					.create();
			dialog = (Dialog) alertDialog;
			break;
		case 20:

			// Dialog 20 is the thumbnail progress dialog that message 131 drives; it is kept in
			// progressDialog for those updates.
			progressDialog = new ProgressDialog(this);
			progressDialog.setIcon(R.drawable.tp_stat_notify_sdcard_refresh);
			progressDialog.setTitle(R.string.tp_dialog_thumbnails_processing_title);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setButton(getText(R.string.tp_dialog_hide),
					new ThumbnailHideClickListener(this));
			progressDialog.setButton3(getText(R.string.tp_dialog_cancel),
					new ThumbnailCancelClickListener(this));
			progressDialog.setButton2(getText(R.string.tp_dialog_folders),
					new ThumbnailChooseFolderClickListener(this));
			dialog = progressDialog;
			break;
		case 101:
			// Dialog 101 is the first-launch introduction shown from initViews.
			String firstIntro = getString(R.string.tp_dialog_first_launch_introduction);
			AlertDialog firstLaunchDialog =
				new AlertDialog.Builder(this)
					.setTitle(R.string.tp_dialog_first_launch_title)
					.setMessage(firstIntro)
					.setIcon(R.drawable.tp_icon_small)
					.setNeutralButton(R.string.tp_dialog_skip, new ReleaseDialogClickListener(this))
					.setNegativeButton(R.string.tp_dialog_cancel, null)
					.create();
			dialog = (Dialog) firstLaunchDialog;
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		TLog.info(TAG, "onCreateOptionsMenu()...");
		// The only item has id 1, but while a tab menu exists onMenuOpened suppresses the system
		// menu.
		menu.add(0, 1, 0, R.string.tp_menu_more_app)
					.setIcon(R.drawable.tp_ic_menu_online);
		return true;
	}

	@Override
	protected void onDestroy() {
		TLog.info(TAG, "onDestroy()...");

		// finish has usually unregistered the receivers already; the nulled fields make this pass
		// skip them.
		unregisterReceivers();

		activityHelper.release();

		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// When launched from another app, key handling is left entirely to the base class.
		if (com.norbelia.android.player.cache.AppConfig.fromThirdApp) {
			TLog.warn(TAG, "isFrom3rdApp, so return super.onKeyDown(keyCode, event)");
			return super.onKeyDown(keyCode, event);
		}
		boolean handled = true;
	
		// The search key shows the result count and toggles the search box, without the delayed
		// keyboard hiding the search button adds.
		if (keyCode == KeyEvent.KEYCODE_SEARCH) {

			if (null != results) {
				showStatus
				(
					getString(R.string.tp_status_result_format, results.size())
					);
			}

			TLog.debug(TAG, "onKeyDown(KEYCODE_SEARCH)："
					+ "mEditSearch.getVisibility() == " + searchEdit.getVisibility());

			if (searchEdit.getVisibility() == View.VISIBLE) {
				searchEdit.setVisibility(View.GONE);
			} else {
				searchEdit.setVisibility(View.VISIBLE);
			}

			TLog.debug(TAG, "onKeyDown(KEYCODE_SEARCH)："
					+ "mEditSearch.getVisibility() == " + searchEdit.getVisibility());

		} else if (keyCode == KeyEvent.KEYCODE_BACK) {

			// Back first clears a non-empty filter and searches again. With no filter it asks to
			// exit when the box is hidden or focused, and otherwise hides a visible box.
			if (null != searchModel && !"".equals(searchModel.getFilter())) {

				TLog.debug(TAG, "Current search: " + searchModel.getFilter());

				searchEdit.setText("");
				searchModel.setFilter("");
				doSearch();
				searchEdit.clearFocus();
			} else if (searchEdit == null
					|| searchEdit.getVisibility() != View.VISIBLE
					|| searchEdit.isFocused()
					) {

				new AlertDialog.Builder(this)
					.setTitle(R.string.tp_dialog_exit_player)
					.setIcon(R.drawable.tp_ic_menu_exit)
					.setMessage(R.string.tp_dialog_exit_player_message)
					.setPositiveButton(R.string.tp_dialog_ok, new OpenDialogClickListener(this))
					.setNegativeButton(R.string.tp_dialog_cancel, null)
					.show();
			} else if (searchEdit.getVisibility() == View.VISIBLE) {

				searchEdit.setVisibility(View.GONE);
			}
		} else {
			// D-pad keys are consumed with no action, so handled stays true; any other key goes to
			// the base class.
			switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_LEFT:
				break;
			case KeyEvent.KEYCODE_DPAD_UP:
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				break;
			case KeyEvent.KEYCODE_DPAD_CENTER:
				break;
			default:
				handled = super.onKeyDown(keyCode, event);
				break;
			}
		}
		
		return handled;
	}

	@Override
	public void onLowMemory() {
		TLog.warn(TAG, "onLowMemory()");
		super.onLowMemory();
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		TLog.info(TAG, "onMenuOpened");
		// With a tab menu the system menu is suppressed by returning false and the tab menu is
		// toggled instead.
		if (tabMenu != null) {
			toggleTabMenu();
		    return false;
		} else {
		    return super.onMenuOpened(featureId, menu);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		TLog.info(TAG, "onNewIntent()");
		super.onNewIntent(intent);
	}

	@Override
	protected void onPause() {
		TLog.info(TAG, "onPause()...");
		super.onPause();
		
		// Marked ready on pause; onResume clears the mark.
		activityHelper.markReady();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		TLog.info(TAG, "onPrepareDialog()..." + id);

		switch (id) {
		case 1:
			TLog.debug(TAG, "removeDialog");
			// Removing dialog 1 while preparing it drops it from the cache, so the next
			// showDialog(1) runs onCreateDialog again and picks up the current selection.
			removeDialog(id);
			break;
		default:
			break;
		}

		super.onPrepareDialog(id, dialog);
	}

	@Override
	protected void onRestart() {
		TLog.info(TAG, "onReStart()...");
		super.onRestart();

		// Returning to the activity registers it as current and clears the reload notification.
		com.norbelia.android.player.cache.AppConfig.currentActivity = this;

		cancelReloadNotification();
	}


	@Override
	protected void onResume() {
		TLog.info(TAG, "onResume()...");
		super.onResume();

		com.norbelia.android.player.cache.AppConfig.currentActivity = this;

		if (activityHelper.isReady()) {
			activityHelper.markNotReady();
		}
	}

	@Override
	public boolean onSearchRequested() {
		if (searchEdit != null) {
			TLog.info(TAG, "onSearchRequested()...");
			// Fresh search settings discard the filter, sort mode and reverse flag; returning true
			// consumes the request so the system search UI does not appear.
			searchModel = new com.norbelia.android.player.index.ExpressionSettings();
			updateSearchUI();
			searchEdit.requestFocus();
		}

		return true;
	}

	@Override
	protected void onStart() {
		TLog.info(TAG, "onStart()...");
		super.onStart();
	}

	@Override
	protected void onStop() {
		TLog.info(TAG, "onStop()...");
		super.onStop();
	}
}
