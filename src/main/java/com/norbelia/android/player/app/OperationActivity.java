/*
 * Shows a floating menu for one download task, chosen by the status passed in the launching
 * intent, and offers play, install, delete or info dialogs for a finished file. onResume reads the
 * intent extras only while the shared status is launched, which onCreate and onNewIntent set. It
 * then calls showDialog with the status as the dialog id. onCreateDialog pairs a string-array menu
 * with one of the listener fields. Status is static, so every instance shares it, and quitting
 * goes through a delayed message to the handler instead of a direct finish.
 */
package com.norbelia.android.player.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.norbelia.android.player.cache.AppConfig;
import com.norbelia.android.player.cache.DownloadSettings;
import com.norbelia.android.player.media.DeviceCompat;
import com.norbelia.android.player.media.FileInfo;
import com.norbelia.android.player.media.TLog;
import com.norbelia.android.player.ui.FloatingDialog;

import java.io.File;
import java.io.IOException;

/**
 * 下载完成后，给用户一个选种的机会。
 */
public class OperationActivity extends BaseActivity {

	/** "进行中..."框的菜单响应  */
	DialogInterface.OnClickListener processingTaskListener
		= new PauseCancelListener(this);

	/** "等待中..."框的菜单响应  */
	DialogInterface.OnClickListener waitTaskListener
	= new PauseCancelDialogListener(this);

	/** "已取消..."框的菜单响应  */
	DialogInterface.OnClickListener cancelTaskListener
	= new ResetClearDialogListener(this);
	
	/** "已暂停..."框的菜单响应  */
	DialogInterface.OnClickListener pauseTaskListener
	= new ResumeCancelListener(this);
	
	/** "失败..."框的菜单响应  */
	DialogInterface.OnClickListener failedTaskListener
	= new ResetClearListener(this);
	
	/** "成功..."框的菜单响应  */
	DialogInterface.OnClickListener successTaskListener
	= new FileActionListener(this);
		
	/** Apk box */
	DialogInterface.OnClickListener successApkListener
		= new FileViewListener(this);
	
	/** 下载状态  */
	private int downloadStatus = 1;
	

	/** 下载地址 */
	String downloadUrl = null;
	
	/** 下载文件的完整绝对路径 */
	private String filePath = null;
	
	/** 下载任务的主题预测需要的磁盘空间大小  */
	long bytesRequired = 0;
	
	
	/** 下载目标，需处理（播放或者删除） */
	File fileOfDownload = null;



	/* ******************************************
	 * 媒体播放处理 
	 ******************************************** */

	/** 播放本地媒体文件 */
	DialogInterface.OnClickListener playLocalListener
	= new FileOpenListener(this);

	/** "忽略" */
	DialogInterface.OnClickListener ignoreListener
	= new DialogDismissListener(this);
	
	/* *********************************
	 * 下载任务成功之后的菜单响应
	 ********************************** */

	/** "删除" 本地文件 */
	DialogInterface.OnClickListener deleteLocalListener 
	= new FilePlayListener(this);
	
	/** "删除" APK文件 */
	DialogInterface.OnClickListener deleteApkListener 
	= deleteLocalListener;
	
	/** "install" APK文件 */
	DialogInterface.OnClickListener installApkListener
	= new FileViewIntentListener(this);
	

	/**
	 * Receives message 401 from requestQuit; the FinishHandler is built with this activity.
	 */
	final Handler  handler = new FinishHandler(this); 
	
	
	/**
	 * 用户主动或者被动(Back key)退出状态机
	 * 
	 * @return 假如成功发出退出通知
	 * 
	 * @see #handler
	 */
    public final boolean requestQuit()
    {    	
    	// The status becomes notify_quit before the message is queued. The result is false when
    	// there is no handler or the message could not be enqueued.
    	boolean ret = false;
    	if (null != handler) {
    		setStatus(PlayerState.notify_quit);
	    	ret = handler.sendEmptyMessageDelayed(401, 100);
    	}
    	return ret;
    }
	
    /** 运行状态 */
	private static PlayerState status = PlayerState.uninitialized;
	/**
	 * The field is static, so a change made by one instance is seen by every other instance in the
	 * process.
	 */
	private static void setStatus(final PlayerState innerStatus){
		TLog.verbose(TAG ,"setStatus(" + innerStatus + ")");
		status = innerStatus;
	}

	/** 确认删除下载的文件 */
	void fileDeleteDialog() {
		// Without an existing regular file there is nothing to delete, so the activity asks to
		// quit instead of showing the dialog.
		if (null != fileOfDownload && fileOfDownload.isFile()) {
			// OK hands deletion to FileDeleteListener; Cancel has no listener and only closes the
			// dialog.
			new AlertDialog.Builder(this)
				.setTitle(R.string.tp_dialog_delete_title)
				.setIcon(android.R.drawable.ic_menu_delete)
				.setMessage(getResources().getString(R.string.tp_dialog_delete_format,
						fileOfDownload.getAbsolutePath()))
				.setPositiveButton(R.string.tp_dialog_ok, new FileDeleteListener(this))
				.setNegativeButton(R.string.tp_dialog_cancel, null)
				.show();
		} else {
			TLog.debug(TAG, "fileDeleteDialog() failed: file not found.");
			requestQuit();
		}
	}

	/** 下载成功提示，附带文件信息 */
	void fileExistDialog() {
		// Uses the same checks and branching as fileInfoDialog, but the message starts with the
		// download-success text and the non-APK dialog uses the streaming title.
		if (null != fileOfDownload && fileOfDownload.isFile()) {
			// The MIME type is taken from the file name alone. Video and audio types get media
			// details; any other type gets general file info.
			String mimeType = FileInfo.getMimeType(fileOfDownload.getName());
			String prefix = getString(R.string.tp_notify_download_success);
			String msg;
			if (mimeType.startsWith("video/")) {
				msg = prefix + "\n" + FileInfo.getVideoInfo(fileOfDownload);
			} else if (mimeType.startsWith("audio/")) {
				msg = prefix + "\n" + FileInfo.getAudioInfo(this, fileOfDownload);
			} else {
				msg = prefix + "\n" + FileInfo.getFileInfo(this, fileOfDownload);
			}
			// The APK branch is chosen by the .apk suffix, whatever the MIME type, and offers
			// install instead of play.
			if (fileOfDownload.getName().endsWith(".apk")) {
				new AlertDialog.Builder(this)
					.setTitle(R.string.tp_dialog_media_info_title)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setMessage(msg)
					.setPositiveButton(R.string.tp_dialog_download_install_apk, installApkListener)
					.setNeutralButton(R.string.tp_dialog_download_delete_apk, deleteApkListener)
					.setNegativeButton(R.string.tp_dialog_download_ignore_it, ignoreListener)
					.show();
			} else {
				new AlertDialog.Builder(this)
					.setTitle(R.string.tp_dialog_download_streaming)
					.setIcon(android.R.drawable.ic_menu_save)
					.setMessage(msg)
					.setPositiveButton(R.string.tp_dialog_download_streaming_play_local, playLocalListener)
					.setNeutralButton(R.string.tp_dialog_download_streaming_delete_local, deleteLocalListener)
					.setNegativeButton(R.string.tp_dialog_download_ignore_it, ignoreListener)
					.show();
			}
		} else {
			TLog.debug(TAG, "fileExistDialog() failed: file not found.");
			requestQuit();
		}
	}

	/**
	 * 检查SD卡是否存在以及剩余空间是否足够下载
	 * 
	 * @return 空间足够时为 true
	 */
	boolean checkFreeSpace() {
		// Returns false, with a toast, when external storage is not mounted or when the space left
		// after reservations is below the requirement.
		boolean ret;
		if (!DeviceCompat.isExternalMounted()) {
			Toast.makeText(getApplicationContext(),
					R.string.tp_notify_download_failed_no_sd_card, Toast.LENGTH_SHORT).show();
			ret = false;
		} else {
			// A negative totalLength skips the space check entirely and returns true once the SD
			// card is mounted.
			if (DownloadService.totalLength >= 0) {
				long free = DeviceCompat.getAvailableSpace(DeviceCompat.getBestStorageDir());
				String freeText = FileInfo.formatSize(free);
				String reservedText = "";
				if (DownloadService.totalLength > 0) {
					reservedText = FileInfo.formatSize(DownloadService.totalLength);
					// With 500 MB free, a total length of 100 MB and a 50 MB minimum reserve, 350
					// MB remains; a negative result is floored at 0. When totalLength is 0, the
					// raw free space is used.
					free = free - DownloadService.totalLength - DownloadSettings.minFreeSpace;
					if (free < 0) {
						free = 0;
					}
				}
				String availableText = FileInfo.formatSize(free);
				// The logged free figure is the value before the reservation is subtracted.
				TLog.debug(TAG, "current free space: " + freeText
						+ ", reserved for downloading: " + reservedText);
				long required;
				// The task's own estimate is used when it is positive; otherwise the configured
				// maximum cache size is the requirement. For example, 400 MB required against 350
				// MB available fails.
				if (bytesRequired > 0) {
					required = bytesRequired;
				} else {
					required = DownloadSettings.maxCacheSize;
				}
				String requiredText = FileInfo.formatSize(required);
				if (free < required) {
					String msg = getString(
							R.string.tp_notify_download_failed_free_sd_card_below_requirement,
							requiredText, availableText);
					Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
					return false;
				}
			}
			ret = true;
		}
		return ret;
	}

	/** 显示下载文件的信息 */
	void fileInfoDialog() {
		// Shows the same file details as fileExistDialog without the success prefix; both branches
		// use the media-info title.
		if (null != fileOfDownload && fileOfDownload.isFile()) {
			String mimeType = FileInfo.getMimeType(fileOfDownload.getName());
			String msg;
			if (mimeType.startsWith("video/")) {
				msg = FileInfo.getVideoInfo(fileOfDownload);
			} else if (mimeType.startsWith("audio/")) {
				msg = FileInfo.getAudioInfo(this, fileOfDownload);
			} else {
				msg = FileInfo.getFileInfo(this, fileOfDownload);
			}
			if (fileOfDownload.getName().endsWith(".apk")) {
				new AlertDialog.Builder(this)
					.setTitle(R.string.tp_dialog_media_info_title)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setMessage(msg)
					.setPositiveButton(R.string.tp_dialog_download_install_apk, installApkListener)
					.setNeutralButton(R.string.tp_dialog_download_delete_apk, deleteApkListener)
					.setNegativeButton(R.string.tp_dialog_download_ignore_it, ignoreListener)
					.show();
			} else {
				new AlertDialog.Builder(this)
					.setTitle(R.string.tp_dialog_media_info_title)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setMessage(msg)
					.setPositiveButton(R.string.tp_dialog_download_streaming_play_local, playLocalListener)
					.setNeutralButton(R.string.tp_dialog_download_streaming_delete_local, deleteLocalListener)
					.setNegativeButton(R.string.tp_dialog_download_ignore_it, ignoreListener)
					.show();
			}
		} else {
			TLog.debug(TAG, "fileInfoDialog() failed: file not found.");
			requestQuit();
		}
	}
	
	@Override
	protected void finalize() throws Throwable {
		TLog.verbose(TAG ,"finalize()...");
		super.finalize();
	}
	
	@Override
	public void finish() {
		TLog.verbose(TAG ,"finish()...");
		super.finish();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		TLog.verbose(TAG ,"onConfigurationChanged()...");
		super.onConfigurationChanged(newConfig);
	}

	/** Called when the activity is first created; the status becomes
	 * PlayerState.launched. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	TLog.verbose(TAG ,"onCreate()...");
    	super.onCreate(savedInstanceState);
    	setStatus(PlayerState.launched);
    }
    
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog ids are the download status codes used in onResume: 0 canceled, 1 processing, 2
		// success, 3 waiting, 4 paused, 5 failed.
		Dialog dialog = null;
		DialogInterface.OnClickListener listener = null;
		String[] aryMenu = null;
		switch (id) {
		case 1: // processing
			TLog.verbose(TAG ,"onCreateDialog(DOWN_PROCESSING)...");
			aryMenu = getResources().
			  getStringArray(R.array.tp_processing_task_onclick_entries);
			listener = processingTaskListener;
			break;
		case 3: // waiting
			TLog.verbose(TAG ,"onCreateDialog(DOWN_WAIT)...");
			aryMenu = getResources().
			  getStringArray(R.array.tp_waitting_task_onclick_entries);
			listener = waitTaskListener;
			break;
		case 0: // canceled
			TLog.verbose(TAG ,"onCreateDialog(DOWN_CANCEL)...");
			aryMenu = this.getResources().
			  getStringArray(R.array.tp_canceled_task_onclick_entries);
			listener = cancelTaskListener;
			break;
		case 2: // success
			TLog.verbose(TAG ,"onCreateDialog(DOWN_SUCCESS)...");
			// A success status whose file is missing falls back to the failed-task menu after a
			// short toast naming the file. The name is empty when there is no File object.
			if (null == fileOfDownload || !fileOfDownload.isFile()) {
			    String msg = "Invalid uri:  file not exists (" + this.filePath + ")";
			    TLog.error(TAG,msg);
			    Toast.makeText(getApplicationContext(), 
			    		getString(R.string.tp_status_file_not_exits,
			    		null == fileOfDownload ? "" : fileOfDownload.getName())
			         	, Toast.LENGTH_SHORT).show();
				aryMenu = this.getResources().
				  getStringArray(R.array.tp_failed_task_onclick_entries);	
				listener = failedTaskListener;		
			} else {
				// 文件存在  进一步确定是播放 还是 安装
				String path = null;
				// The canonical path is preferred for choosing the player; on IOException the
				// absolute path is used instead.
				try {
					path = fileOfDownload.getCanonicalPath();
				} catch (IOException ioe) {
					TLog.error(TAG, ioe.toString());
					path = fileOfDownload.getAbsolutePath();
				}
				// APK files get the install menu. Any other file first picks a player type, stored
				// in the shared AppConfig.playerType, and then gets the play menu.
				if (fileOfDownload.getName().endsWith(".apk") ) {
					aryMenu = this.getResources().
					  getStringArray(R.array.tp_successful_apk_onclick_entries);
					listener = successApkListener;			
				} else {	
					// 决定播放器类型
					AppConfig.playerType = DeviceCompat.chooseOptimumPlayer(path);
				    // 下载成功 并播放
					aryMenu = this.getResources().
					  getStringArray(R.array.tp_successful_task_onclick_entries);
					listener = successTaskListener;		
				}
			}
			
			break;			
		case 5: // failed
			TLog.verbose(TAG ,"onCreateDialog(DOWN_FAIL)...");
			aryMenu = this.getResources().
			  getStringArray(R.array.tp_paused_task_onclick_entries);
			listener = pauseTaskListener;
			break;
		case 4: // paused
			TLog.verbose(TAG ,"onCreateDialog(DOWN_PAUSE)...");		
			aryMenu = this.getResources().
			  getStringArray(R.array.tp_paused_task_onclick_entries);
			listener = pauseTaskListener;
			break;
		default:
			TLog.verbose(TAG ,"onCreateDialog(" +id + ")...");
			break;
		}
		
		// Unknown ids leave the menu or listener null and fall through to Activity's default,
		// which returns null.
		if (null != aryMenu && null != listener) {
			dialog = new FloatingDialog(this
	    		, R.layout.tp_floating_dialog_list_for_download_task
	    		, aryMenu
	    		, listener);
			// Key events sent to the floating dialog go to DialogKeyListener.
			dialog.setOnKeyListener(new DialogKeyListener(this));
		} else {
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}


	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 * @see #onCreate(Bundle)
	 */
	@Override
	protected void onDestroy() {
		TLog.verbose(TAG ,"onDestroy()...");
		super.onDestroy();
		// shutdown is set after the base call. Because status is static, it stays shutdown until
		// another onCreate or onNewIntent sets launched.
		setStatus(PlayerState.shutdown);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		switch (keyCode) {
		// Back is always consumed and turned into a quit request; other keys get the default
		// handling.
		case KeyEvent.KEYCODE_BACK:
				requestQuit();
				ret = true;
				break;
		default:
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	@Override
	public void onLowMemory() {
		TLog.warn(TAG ,"onLowMemory()...");
		super.onLowMemory();
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		return super.onMenuOpened(featureId, menu);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		TLog.verbose(TAG ,"onNewIntent()...");
		// Setting launched makes the next onResume read the new intent's extras and show a dialog
		// again.
		setStatus(PlayerState.launched);
		// onResume reads getIntent(), so the new notification's extras must replace the old.
		setIntent(intent);
		super.onNewIntent(intent);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onOptionsMenuClosed(Menu menu) {
		super.onOptionsMenuClosed(menu);
	}
	
	@Override
	protected void onPause() {
		TLog.verbose(TAG ,"onPause()...");
		// paused is stored before the base call; the next onResume overwrites it with running.
		setStatus(PlayerState.paused);
		super.onPause();
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		TLog.verbose(TAG ,"onPrepareDialog()..." + id);
		// the dialog is removed so that it is created anew next time
		if (id >= 0 && id <= 5) {
			this.removeDialog(id);
			TLog.verbose(TAG ,"onPrepareDialog()...dialog " + id + " is removed");
		} else {
			TLog.warn(TAG ,"onPrepareDialog()...dialog " + id + " is invalid");
		}
		super.onPrepareDialog(id, dialog);
	}

	private final static int MENU_MORE_APP = Menu.FIRST;
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		TLog.verbose(TAG ,"onCreateOptionsMenu()...");	
		// The menu object persists between calls, so the item is added only on the first
		// preparation. Returning true keeps the menu shown.
		if (null == menu.findItem(MENU_MORE_APP)) {
			menu.add(0, MENU_MORE_APP, 0, R.string.tp_menu_more_app)
		 	  .setIcon(android.R.drawable.ic_menu_add);
		}
        return true;
	}

	@Override
	protected void onRestart() {
		TLog.verbose(TAG ,"onRestart()...");
		super.onRestart();
	}
	
	/** Called after Activity.onCreate(). This prepare a Dialog  to the user if
	 * the current status is the first(PlayerState.launched)
	 *
	 * @see #onCreate(Bundle)
	 * @see #onCreateDialog(int)
	 */	
	@Override
	protected void onResume() {
		TLog.verbose(TAG ,"onResume()...");
		// The file is cleared on every resume and set again only when the extras are read below.
		this.fileOfDownload = null;
		
	    // Only the first resume after onCreate or onNewIntent reads the extras. The status becomes
	    // running at the end, so later resumes skip this block.
	    if ( PlayerState.launched == status ) {
	    	TLog.debug(TAG ,"onresume()/Status.launched == getStatus()");
	    	Intent i = getIntent();
	    	
	        // Missing extras default to status 1 (processing) and to 0 required bytes.
	        downloadStatus = i.getIntExtra("download_status", 1);
	        TLog.debug(TAG ,"download_status = " + downloadStatus);
	        downloadUrl = i.getStringExtra("download_url");
	        TLog.debug(TAG ,"download_url = " + downloadUrl);
	        filePath = i.getStringExtra("file_path");
	        TLog.debug(TAG ,"file_path = " + filePath);
	        if (null != filePath) {
	        	fileOfDownload = new File(filePath);
	        	TLog.debug(TAG ,"fileOfDownload = " + (null == fileOfDownload
	        			? fileOfDownload : fileOfDownload.getAbsolutePath()));
	        }
	        bytesRequired = i.getLongExtra("bytes_required", 0); 
	        TLog.debug(TAG ,"bytes_required = " + bytesRequired);
			// Statuses other than success need a download URL, and success needs a file path.
			// Without it the activity asks to quit instead of showing the dialog. Unknown statuses
			// only log a warning and show nothing.
			switch (downloadStatus) {
			case 1: // processing
			case 4: // paused
			case 3: // waiting
			case 0: // canceled
			case 5: // failed
				if (null  == downloadUrl)
					requestQuit();
				else
					this.showDialog(downloadStatus);
		    	break;
			case 2: // success
				if (null  == filePath)
					requestQuit();
				else
					this.showDialog(downloadStatus);
		    	break;
			default:
				TLog.warn(TAG ,"invalid download_status: " + downloadStatus);
				break;
			}
	    }
	    super.onResume();
	    // running is set after the base call, whichever branch ran.
	    setStatus(PlayerState.running);
	}

	@Override
	protected void onStart() {
		TLog.verbose(TAG ,"onStart()...");
		super.onStart();
	}

	@Override
	protected void onStop() {
		TLog.verbose(TAG ,"onStop()...");
		super.onStop();
	}

	@Override
	public void openContextMenu(View view) {
		super.openContextMenu(view);
	}
	
    private static final String TAG = "<OperationActivity>";


}
