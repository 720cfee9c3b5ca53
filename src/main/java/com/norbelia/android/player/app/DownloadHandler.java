/*
 * Dispatches download events and service commands on the given looper. Status codes 0 to 5 pass
 * the DownloadItem in obj to the matching DownloadManager callback. The item's status is then set
 * to that same code, so message codes double as status values. Other codes forward to
 * content-length, data, start, rename and restart handling or show toasts. Code 10000 carries a
 * Bundle whose "DownloadService" string is matched by prefix to poll, download, notify, list, quit
 * or finish.
 */
package com.norbelia.android.player.app;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.norbelia.android.player.appmanager.DownloadManager;
import com.norbelia.android.player.model.DownloadItem;
import com.norbelia.android.player.media.TLog;

final class DownloadHandler extends Handler {

	final DownloadService service;
	DownloadManager manager = null;

	/**
	 * May be null; only case 33 checks for null before showing a toast.
	 */
	private Context context;

	public DownloadHandler(DownloadService service, Looper looper,
			Context context, DownloadManager manager) {
		super(looper);
		this.service = service;
		this.context = context;
		this.manager = manager;
	}

	@Override
	public final void handleMessage(Message msg) {
		DownloadItem item = null;
		switch (msg.what) {
		// 取消下载
		case 0:
			item = (DownloadItem) msg.obj;
			// The manager callback runs before the status change, so it still sees the item's
			// previous status.
			this.manager.onCancelTask(item);
			// Status becomes msg.what (e.g. 0 after a cancel); a null item or an already equal
			// status is left alone and not logged.
			if (null != item && item.getStatus() != msg.what) {
				item.setStatus(msg.what);
				TLog.warn("<DownloadService>", "DOWN_CANCEL: setStatus(" + msg.what + ")");
			}
			break;

		// 正在进行中
		case 1:
			item = (DownloadItem) msg.obj;
			this.manager.onDownRunning(item);
			if (null != item && item.getStatus() != msg.what) {
				item.setStatus(msg.what);
				TLog.verbose("<DownloadService>", "DOWN_PROCESSING: setStatus(" + msg.what + ")");
			}
			break;

		// 下载完成
		case 2:
			// Success and failure (case 5) both call updateBusyCount(false) before their manager
			// callback; cancel, running, wait and pause do not touch the count.
			DownloadManager
					.updateBusyCount(false);
			item = (DownloadItem) msg.obj;
			this.manager.onDownSuccess(item);
			if (null != item && item.getStatus() != msg.what) {
				item.setStatus(msg.what);
				TLog.warn("<DownloadService>", "DOWN_SUCCESS: setStatus(" + msg.what + ")");
			}
			break;

		// 等待
		case 3:
			item = (DownloadItem) msg.obj;
			this.manager.onDownWait(item);
			if (null != item && item.getStatus() != msg.what) {
				item.setStatus(msg.what);
				TLog.warn("<DownloadService>", "DOWN_WAIT: setStatus(" + msg.what + ")");
			}
			break;

		// 暂停
		case 4:
			item = (DownloadItem) msg.obj;
			this.manager.onPauseTask(item);
			if (null != item && item.getStatus() != msg.what) {
				item.setStatus(msg.what);
				TLog.warn("<DownloadService>", "DOWN_PAUSE: setStatus(" + msg.what + ")");
			}
			break;

		case 5:
			DownloadManager
					.updateBusyCount(false);
			item = (DownloadItem) msg.obj;
			this.manager.onDownFail(item);
			if (null != item && item.getStatus() != msg.what) {
				item.setStatus(msg.what);
				TLog.warn("<DownloadService>", "DOWN_FAIL: setStatus(" + msg.what + ")");
			}
			break;

		// 39 reports the content length (ConnectionTask.readDownData), so it is stored, not
		// restarted.
		case 39:
			item = (DownloadItem) msg.obj;
			this.manager.onReceiveContentLength(item);
			break;

		case 6:
			item = (DownloadItem) msg.obj;
			// Unlike the neighbouring cases, data arrival goes to a static DownloadManager method,
			// not the held manager.
			DownloadManager.onReceiveData(item);
			break;

		case 1200:
			item = (DownloadItem) msg.obj;
			this.manager.startDownload(item);
			break;

		case 35:
			item = (DownloadItem) msg.obj;
			this.manager.onChangeName(item);
			break;

		case 33:
			if (null != context) {
				DownloadService.showToastResId(context, R.string.tp_err_sdcard_no_enough_space);
			}
			break;

		case 34:
			DownloadService.showToastResId(context, R.string.tp_err_sdcard_unavailable);
			break;

		case 40:
			DownloadService.showToastResId(context, R.string.tp_err_unsupported_breakpoint);
			item = (DownloadItem) msg.obj;
			// After the toast the item is restarted through the manager rather than resumed.
			manager.restartDownload(item);
			break;

		case 41:
			item = (DownloadItem) msg.obj;
			DownloadService.showToastResId(context, R.string.tp_notify_into_downloading_list);
			DownloadManager.touchUpdateTime(item);
			// Same rename callback as case 35, preceded by a toast and an update-time touch on the
			// item.
			this.manager.onChangeName(item);
			break;

		case 10000:
			// obj must be a Bundle holding a string under "DownloadService"; without it cmd is
			// null and the prefix checks below throw.
			Bundle bundle = (Bundle) msg.obj;
			String cmd = bundle.getString("DownloadService");

			String note = "";
			// Bit 0 of arg2 picks the log label: 0 for a new command, 1 for a re-delivered one.
			// arg1 is the command's number, also handed to stopSelf for quit.
			if (0 == (msg.arg2 & 1)) {
				// normal way
				note += "New cmd #";
			} else {
				// re-delivered way
				note += "Re-delivered #";
			}
			note += msg.arg1;
			note += ": " + cmd;

			// Poll commands skip the verbose start and done logging that the other commands get.
			if (cmd.startsWith("poll")) {
				this.service.processCommandPoll(cmd);
				break;
			}
			
			if (cmd.startsWith("download")) {
				TLog.verbose("<DownloadService>", "#" + note);
				this.service.processCommandDownload(cmd);
				TLog.verbose("<DownloadService>", "#Done with #" + msg.arg1
						+ ": " + cmd);
				break;
			}

			if (cmd.startsWith("notify")) {
				TLog.verbose("<DownloadService>", "#" + note);
				this.service.processCommandNotify(cmd);
				TLog.verbose("<DownloadService>", "#Done with #" + msg.arg1
						+ ": " + cmd);
				break;
			}

			if (cmd.startsWith("list")) {
				TLog.verbose("<DownloadService>", "#" + note);
				DownloadService.processCommandList(cmd);
				TLog.verbose("<DownloadService>", "#Done with #" + msg.arg1
						+ ": " + cmd);
				break;
			}

			if (cmd.startsWith("quit")) {
				TLog.verbose("<DownloadService>", "#" + note);
				TLog.verbose("<DownloadService>", "#Done with #" + msg.arg1
						+ ": " + cmd + " stopSelf");
				// stopSelf(startId) only stops the service when arg1 is its most recent start id,
				// so a newer command keeps it alive.
				this.service.stopSelf(msg.arg1);
				break;
			}
			
			if (cmd.startsWith("finish")) {
				TLog.verbose("<DownloadService>", "#" + note);
				DownloadService.processCommandFinish(cmd);
				TLog.verbose("<DownloadService>", "#Done with #" + msg.arg1
						+ ": " + cmd);
				break;
			}
			// A command matching none of the prefixes is ignored.
			break;

		default:
			break;
		}
	}

}
