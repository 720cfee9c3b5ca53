/*
 * Splash entry screen that decides how the app starts. It refuses to start when the API level is
 * below 5, or when a third-party launch arrives while the console status is notify_quit. An intent
 * carrying a URI goes straight to playback through PLAY_START. Otherwise it shows the launch
 * layout and drives loading through MainMessageHandler: LOAD_START starts the loader, and a
 * one-shot Timer posts LOAD_FINISH, which re-arms the timer until loading is done and then moves
 * on to Gallery.
 */
package com.norbelia.android.player.app.main;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norbelia.android.player.app.AppVersion;
import com.norbelia.android.player.app.BaseActivity;
import com.norbelia.android.player.app.ConsoleActivity;
import com.norbelia.android.player.app.PlaybackStatus;
import com.norbelia.android.player.app.PlayerLauncher;
import com.norbelia.android.player.app.R;
import com.norbelia.android.player.cache.AppConfig;
import com.norbelia.android.player.media.DeviceCompat;
import com.norbelia.android.player.media.TLog;

import java.util.Timer;

public class MainActivity extends BaseActivity {


	/**
	 * Null or empty means there is no warning. NativeLibsLoader fills it on the loader thread in
	 * degrading mode, and LOAD_FINISH shows it as a toast before leaving.
	 */
	String errorMessage = null;
	/**
	 * Built during construction on the main thread, so its messages are handled on the main
	 * looper.
	 */
	Handler handler = new MainMessageHandler(this);
	Timer timer;

    /**
     * Each call schedules exactly one DelayedLoadTask 1000 ms ahead, so repeated polling comes
     * only from LOAD_FINISH calling this again. A cancelled Timer rejects new tasks, so timer must
     * be set back to null after cancel for this method to create a fresh one.
     */
    public final void scheduleTimer() {
        TLog.info("<MainActivity>", "setTimer(" + 1000 + ")");
        if (timer == null) {
            timer = new Timer();
        }
        timer.schedule(new DelayedLoadTask(this), 1000);
    }

    @Override
	public void finish() {
		super.finish();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		TLog.info("<MainActivity>", "onConfigurationChanged()...");
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TLog.info("<MainActivity>", "onCreate()...");

		// On API levels below 5 the message is only logged and the activity finishes without
		// showing anything.
		if (Build.VERSION.SDK_INT < 5) {
			String errorMessage = new StringBuilder(
					PlayerLauncher.appContext
							.getString(com.norbelia.android.player.app.R.string.tp_err_incompatible_exit))
					.append(PlayerLauncher.appContext
							.getString(com.norbelia.android.player.app.R.string.tp_err_incompatible_api_version_not_enough))
					.toString();

			TLog.error("<MainActivity>", "onCreate() / failed: " + errorMessage);

			finish();
		} else {

			TLog.verbose("<MainActivity>", "isFrom3rdApp=" + AppConfig.fromThirdApp);
			TLog.verbose("<MainActivity>", "ConsoleActivity.getStatus()=" + ConsoleActivity.getStatus());
			PlaybackStatus status = ConsoleActivity.getStatus();

			// A third-party launch while the console is still in notify_quit is refused with a
			// toast.
			if (AppConfig.fromThirdApp && PlaybackStatus.notify_quit == status) {
				String errorMessage = getString(R.string.tp_err_last_program_not_finished_exit);
				TLog.error("<MainActivity>", "onCreate() / failed: " + errorMessage);
				Toast.makeText(PlayerLauncher.appContext, errorMessage, Toast.LENGTH_LONG).show();
				finish();
			} else {
				AppConfig.currentActivity = this;
				// fromThirdApp is cleared here and set again below only when the intent carries a
				// URI.
				AppConfig.fromThirdApp = false;
				AppConfig.launchClass = this.getClass().getName();
				TLog.info("<MainActivity>", "launchClass is " + AppConfig.launchClass);

				Intent intent = getIntent();
				Uri uri = intent.getData();
                TLog.debug("<MainActivity>", "onCreate()uri == " + uri);

				if (null == uri) {
					setContentView(R.layout.tp_startmain);

					TLog.info("<MainActivity>", "initViews()...");
					RelativeLayout bg = (RelativeLayout) findViewById(R.id.launch_layout);
					bg.setBackgroundResource(R.color.tp_bg_launch);

					String version = AppVersion.getFullVersionName();
					TextView txtVer = (TextView) findViewById(R.id.launch_ver);
					if (null != txtVer) {
						if (null != version && version.length() > 0) {
							txtVer.setText(version);
						}
					}

					if (DeviceCompat.hasDisplayName()) {
						TextView txtVenodr = (TextView) findViewById(R.id.launch_special);
						if (null != txtVenodr) {
							txtVenodr.setText(getString(R.string.tp_app_special, DeviceCompat.getDisplayName()));
						}
					}

					if (AppVersion.isMarketFirstLaunch()) {
						LinearLayout lay = (LinearLayout) findViewById(R.id.market_first_launch_panel);
						if (null != lay) {
							lay.setVisibility(View.VISIBLE);
						}
					}

					// LOAD_START fires after 100 ms to start the loader. The timer delivers the
					// first LOAD_FINISH about one second after creation, and each unfinished check
					// adds another second.
					handler.sendMessageDelayed(handler.obtainMessage(MainMessageHandler.LOAD_START, null), 100);

                    scheduleTimer();
				} else {
					AppConfig.fromThirdApp = true;
					setContentView(R.layout.tp_startmain_black);
					Message msg = handler.obtainMessage(MainMessageHandler.PLAY_START, intent);
					handler.sendMessageDelayed(msg, 0);
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		TLog.info("<MainActivity>", "onDestroy()...");
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		// Removing every queued message keeps a pending LOAD_START, LOAD_FINISH or PLAY_START from
		// running after the activity is destroyed.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		// Returning true consumes the back key here instead of passing it to the base class.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		} else {
			return super.onKeyDown(keyCode, msg);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		TLog.info("<MainActivity>", "onNewIntent()...");
		super.onNewIntent(intent);
	}

	@Override
	protected void onPause() {
		TLog.info("<MainActivity>", "onPause()...");
		super.onPause();
	}

	@Override
	protected void onRestart() {
		TLog.info("<MainActivity>", "onRestart()...");
		super.onRestart();
	}

	@Override
	protected void onResume() {
		TLog.info("<MainActivity>", "onResume()...");
		super.onResume();

	}

	@Override
	protected void onStart() {
		TLog.info("<MainActivity>", "onStart()...");
		super.onStart();
	}

	@Override
	protected void onStop() {
		TLog.info("<MainActivity>", "onStop()...");
		super.onStop();
	}

}
