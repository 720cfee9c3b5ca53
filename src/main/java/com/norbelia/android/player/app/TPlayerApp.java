package com.norbelia.android.player.app;

import android.app.Application;

/**
 * <p>Android Application-wide entry point.</p>
 * <p>Lifecycle: Process lifecycle</p>
 */
public class TPlayerApp extends Application {
	
	
	/**
	 * <p>Called when the application is starting; hands the application
	 * context to the launcher.</p>
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Receives the application context, which lives as long as the process, not an activity.
		PlayerLauncher.init(getApplicationContext());
	}
	
	@Override
	public void onTerminate() {
		// intentionally empty
	}

}
