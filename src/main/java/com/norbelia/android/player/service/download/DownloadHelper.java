/*
 * Static helpers that reach DownloadService and the system through intents. addTask and notifyTask
 * put a space-separated command string in a "DownloadService" extra and pass it to
 * tryStartService, which starts the service and only logs on failure. broadcastTaskStatus turns a
 * DownloadItem's byte counts into a clamped progress snapshot and broadcasts it under the
 * answer_poll action. installApk opens the platform package installer for a local APK uri. No
 * state is kept between calls.
 */
package com.norbelia.android.player.service.download;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import com.norbelia.android.player.app.DownloadService;
import com.norbelia.android.player.app.R;
import com.norbelia.android.player.media.TLog;
import com.norbelia.android.player.model.DownloadItem;

public final class DownloadHelper {
	/**
	 * startService returns null when no matching service is found. That case and any exception
	 * from the call are only logged, so callers never see a failure. With logResult false, only
	 * exceptions and null arguments are logged.
	 */
	public static void tryStartService(Context context, Intent service, boolean logResult) {
		if (context != null && service != null) {
			try {
				ComponentName result;
				result = context.startService(service);
				if (logResult) {
					if (result != null) {
						TLog.debug("<DownloadHelper>", "tryStartService() OK: "+ result.getClassName());
					} else {
						TLog.warn("<DownloadHelper>","tryStartService() failed: service does not exist");
					}
				}
			} catch (Exception e) {
				TLog.warn("<DownloadHelper>","tryStartService() failed: " + e.toString());
			}
		} else {
			TLog.warn("<DownloadHelper>","tryStartService() failed: invalid param");
		}
	}

	/**
	 * item must be non-null and its id must parse as an int, or NumberFormatException propagates.
	 * A null context still builds the intent but sends nothing.
	 */
	public static void broadcastTaskStatus(Context context, DownloadItem item) {
		long consumed, length, required;
		int progress;
		Intent intent = new Intent();
		intent.setAction("DownloadService.answer_poll");
		Bundle bundle = new Bundle();
		bundle.putString("download_url", item.downUrl);
		consumed = item.getDownLen();
		length = item.getLength();
		// Clamping keeps the figures consistent: a negative consumed count becomes 0, and a length
		// below consumed is raised to it, so required is never negative. Example: downLen 300 and
		// length 200 give length 300, required 0 and progress 100.
		if (consumed < 0) {
			consumed = 0;
		}
		if (length < consumed) {
			length = consumed;
		}
		required = length - consumed;
		// The truncated percentage is computed in float, and a zero length reports 0 instead of
		// dividing by zero. Example: 1500 of 4000 bytes gives 37.5, stored as 37.
		progress = length > 0 ? (int) ((100f * consumed) / length) : 0;
		bundle.putInt("id", Integer.parseInt(item.id));
		// For .ts names the path is src itself. Both byte counts are replaced by
		// estimateTrafficCost applied to the count divided by 1000 with integer division. Progress
		// was already taken from the raw bytes above.
		if (item.name.endsWith(".ts")) {
			bundle.putString("file_path", item.src);
			consumed = DownloadService.estimateTrafficCost(consumed / 1000, -1, -1, item.downUrl, null);
			required = DownloadService.estimateTrafficCost(required / 1000, -1, -1, item.downUrl, null);
		} else {
			bundle.putString("file_path", item.src + "/" + item.name);
		}
		bundle.putLong("bytes_occupied", consumed);
		bundle.putLong("bytes_required", required);
		bundle.putInt("download_status", item.getStatus());
		bundle.putInt("download_progress", progress);
		intent.putExtras(bundle);

		if (context != null) {
			context.sendBroadcast(intent);
		}
	}

	/**
	 * The intent is pinned to the package installer activity. If it cannot be resolved,
	 * ActivityNotFoundException is caught and a short toast is shown instead.
	 */
	public static void installApk(Context context, String action, Uri localUri) {
		if (context != null) {
			Intent installIntent = new Intent(action, localUri);
			installIntent.setData(localUri);
			installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			installIntent.setClassName("com.android.packageinstaller","com.android.packageinstaller.PackageInstallerActivity");
			try {
				context.startActivity(installIntent);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(context, R.string.tp_err_associated_application_unavailable, Toast.LENGTH_SHORT).show();
			}
			int sdkVersion = Build.VERSION.SDK_INT;
		}
	}

	public static void notifyTask(Context context, String procedure, String itemId) {
		if (context != null) {
			Intent serviceIntent = new Intent(context, DownloadService.class);
			// The command is "notify <procedure> <itemId>" with single spaces between fields,
			// started with result logging on.
			String notify = "notify " + procedure + " " + itemId;
			TLog.verbose("<DownloadHelper>", "notify()/" + notify);
			serviceIntent.putExtra("DownloadService", notify);
			tryStartService(context, serviceIntent, true);
		}
	}

	public static void addTask(Context context, String url, String dir, String fileName) {
		if (context != null) {
			Intent serviceIntent = new Intent(context, DownloadService.class);
			// The command is "download <url> <dir> <fileName>" with single spaces between fields.
			// Nothing is sent for a null context.
			String download = "download " + url + " " + dir + " " + fileName;
			TLog.verbose("<DownloadHelper>", "addTask()/" + download);
			serviceIntent.putExtra("DownloadService", download);
			tryStartService(context, serviceIntent, true);
		}
	}
}
