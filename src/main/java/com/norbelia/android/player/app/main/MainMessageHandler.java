/*
 * Runs the splash sequence on the main thread. LOAD_START starts a NativeLibsLoader thread.
 * LOAD_FINISH polls until that thread has ended and the video store is ready (or external storage
 * is unmounted), then shows any errorMessage and replaces MainActivity with Gallery. PLAY_START
 * plays the intent's URI, with an optional "title" extra, and finishes the activity.
 */
package com.norbelia.android.player.app.main;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.norbelia.android.player.app.PlayerLauncher;
import com.norbelia.android.player.app.media.Gallery;
import com.norbelia.android.player.app.misc.ZoomTransitionHelper;
import com.norbelia.android.player.media.DeviceCompat;
import com.norbelia.android.player.media.TLog;
import com.norbelia.android.player.media.VideoStore;

final class MainMessageHandler extends Handler {
	final MainActivity activity;

	// Started on LOAD_START; touched only on the main thread.
	private Thread loader;

	MainMessageHandler(MainActivity activity) {
		this.activity = activity;
	}

	static final int LOAD_START = 100;
	static final int LOAD_FINISH = 200;
	static final int PLAY_START = 300;

	public final void handleMessage(Message msg) {
		super.handleMessage(msg);
		switch (msg.what) {
		case LOAD_START: {
			TLog.info("<MainActivity>", "LOAD_START...");

			// Every LOAD_START replaces this reference, and LOAD_FINISH checks only the latest
			// thread.
			loader = new Thread(new NativeLibsLoader(this));
			loader.start();
		}
			break;
		case LOAD_FINISH: {
			TLog.info("<MainActivity>", "LOAD_FINISH...");

			// keep waiting while the loader still runs, or the storage is mounted but the video store is not ready yet
			if ((null != loader && loader.isAlive())
					|| (!VideoStore.isInitialized() && DeviceCompat.isExternalMounted())) {
				// Loading is not finished, or the store is not ready, so poll again in one second.
				activity.scheduleTimer();
			}else {
				if (null != activity.errorMessage && activity.errorMessage.length() > 0) {
					Toast.makeText(activity.getApplicationContext(), activity.errorMessage, Toast.LENGTH_LONG).show();
				}
				// timer is non-null here because LOAD_FINISH arrives only through a task that
				// scheduleTimer placed on it.
				activity.timer.cancel();

				TLog.info("<MainActivity>", "gotoMedia()...");
				activity.startActivity(new Intent(activity,
						Gallery.class));
				activity.finish();
				// The zoom transition override is applied right after finish, and only on API
				// levels above 4.
				if (Build.VERSION.SDK_INT > 4) {
					ZoomTransitionHelper helper = new ZoomTransitionHelper(
							activity);
					helper.overrideTransition();
				}
			}

		}
			break;
		case PLAY_START: {
			TLog.info("<MainActivity>", "PLAY_START...");
			Intent in = (Intent) msg.obj;
			if (null != in) {
				Uri uri = in.getData();
				if (null != uri) {
					String title = null;
					Bundle b = in.getExtras();
					if (null != b) {
						title = b.getString("title");
					}


					PlayerLauncher.playWithTitle(activity,
							uri, title);
				}
			}
			// The activity finishes even when there is no intent or URI, in which case nothing is
			// played.
			activity.finish();
		}
			break;
		default:
			break;
		}
	}
}
