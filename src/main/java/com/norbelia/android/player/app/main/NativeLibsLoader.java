/*
 * Background work started by LOAD_START. It loads the codec libraries, or reloads them after a
 * recorded load failure. If any library failed or the CPU is incompatible, it switches AppConfig
 * to degrade mode and builds an error message. When external storage is mounted, it then prepares
 * and initializes VideoStore. LOAD_FINISH waits for this thread to end.
 */
package com.norbelia.android.player.app.main;

import com.norbelia.android.player.app.R;
import com.norbelia.android.player.cache.AppConfig;
import com.norbelia.android.player.index.CacheIndex;
import com.norbelia.android.player.index.Prefs;
import com.norbelia.android.player.media.DeviceCompat;
import com.norbelia.android.player.media.TLog;
import com.norbelia.android.player.media.VideoStore;
import com.norbelia.media.CodecLoader;

final class NativeLibsLoader implements Runnable {
	final MainMessageHandler handler;

	NativeLibsLoader(MainMessageHandler handler) {
		this.handler = handler;
	}

	public final void run() {
		// A first load runs ensureLoaded, and a load that left a failure is retried with
		// reload(true). When the libraries are already loaded without failure, nothing is done.
		if (!CodecLoader.isLoaded()) {
			TLog.info("<MainActivity>", "try MyLibs.load()");
			CodecLoader.ensureLoaded();
			TLog.info("<MainActivity>", "MyLibs.load() end");
		} else if (CodecLoader.hasLoadFailure()) {
			TLog.info("<MainActivity>", "try MyLibs.reload(true)");
			CodecLoader.reload(true);
			TLog.info("<MainActivity>", "MyLibs.reload(true) end");
		}

		// fall back to degrading mode when a native library failed or the CPU is incompatible
		if (CodecLoader.hasAnyFailure()
				|| DeviceCompat.isCpuIncompatible()) {
			AppConfig.degradeMode = 1;
			TLog.warn("<MainActivity>", "Run in degrading mode.");
			// The message starts with the degrading-mode text, and one suffix is added for each
			// cause. For example, an incompatible CPU plus an ffmpeg failure gives base + cpu +
			// ffmpg strings.
			handler.activity.errorMessage = handler.activity.getString(R.string.tp_err_incompatible_degrading_mode);

			if (DeviceCompat.isCpuIncompatible()) {
				handler.activity.errorMessage += handler.activity
						.getString(R.string.tp_err_incompatible_cpu);
			}
			if (CodecLoader.isJniavFailed()) {
				handler.activity.errorMessage += handler.activity
						.getString(R.string.tp_err_incompatible_failed_loading_jniav);
			}
			if (CodecLoader.isFfmpegFailed()) {
				handler.activity.errorMessage += handler.activity
						.getString(R.string.tp_err_incompatible_failed_loading_ffmpg);
			}
			if (CodecLoader.isRetrieverFailed()) {
				handler.activity.errorMessage += handler.activity
						.getString(R.string.tp_err_incompatible_failed_loading_ttplayer);
			}
			if (CodecLoader.isHttpFailed()) {
				handler.activity.errorMessage += handler.activity
						.getString(R.string.tp_err_incompatible_failed_loading_tplayer);
			}

			TLog.warn("<MainActivity>", handler.activity.errorMessage);
		}

		TLog.info("<MainActivity>", "VideoStore.init()/start");
		// Without mounted storage VideoStore stays uninitialized, and LOAD_FINISH does not wait
		// for it because that wait also requires storage to be mounted.
		if (!DeviceCompat.isExternalMounted()) {
			TLog.warn("<MainActivity>", handler.activity.getString(R.string.tp_err_sdcard_unavailable));
		} else {
			// The external index is enabled, trash cleaned and the index deserialized, all before
			// VideoStore.init runs.
			if (DeviceCompat.isSd2Preferred()) {
				TLog.info("<MainActivity>",
						"2nd storage is perferred");
				Prefs.enableIndexExternalStorage();
			}
			// Trash cleaning and index deserialization must finish before VideoStore.init, which
			// runs right after them on this same thread.
			DeviceCompat.cleanTrash();

			CacheIndex.deserialize();
			VideoStore.init(handler.activity,
					TLog.isAnyEnabled());
		}
		TLog.info("<MainActivity>", "VideoStore.init()/end");
	}
}
