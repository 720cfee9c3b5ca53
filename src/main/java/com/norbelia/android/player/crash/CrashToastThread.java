/*
 * Shows one crash message as a long toast: Looper.prepare lets a Toast be made off the main
 * thread, and Looper.loop keeps the thread running so the toast can appear.
 */
package com.norbelia.android.player.crash;

import android.os.Looper;
import android.widget.Toast;

import com.norbelia.android.player.app.PlayerLauncher;

final class CrashToastThread extends Thread {

	final CrashReporter reporter;
	private final String message;

	CrashToastThread(CrashReporter crashreporter, String message) {
		this.reporter = crashreporter;
		this.message = message;
	}

	@Override
	public final void run() {
		Looper.prepare();
		if (PlayerLauncher.appContext != null) {
			Toast.makeText(PlayerLauncher.appContext, message, Toast.LENGTH_LONG).show();
		}
		Looper.loop();
	}
}
