/*
 * Wraps an Activity so that its pending transition uses the zoom enter and exit animations.
 * Android applies overridePendingTransition only right after startActivity or finish, so
 * overrideTransition must be called at that point.
 */
package com.norbelia.android.player.app.misc;

import android.app.Activity;

import com.norbelia.android.player.app.R;

public final class ZoomTransitionHelper {
	/**
	 * Override the Activity's transition animation.
	 */
	public final void overrideTransition() {
		this.activity.overridePendingTransition(R.anim.tp_zoom_enter_from_double, R.anim.tp_zoom_exit_to_zero);
	}

	private Activity activity;

	public ZoomTransitionHelper(Activity activity) {
		this.activity = activity;
	}
}
