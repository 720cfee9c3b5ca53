/*
 * Dialog button handler that saves the current local play settings through LocalPlaySettings.save
 * and then dismisses the dialog, without redrawing the list.
 */
package com.norbelia.android.player.app.misc;

import android.content.DialogInterface;

import com.norbelia.android.player.index.LocalPlaySettings;

final class LocalTypesClearListener implements DialogInterface.OnClickListener {

	final LocalTypesActivity activity;

	LocalTypesClearListener(LocalTypesActivity localtypesactivity) {
		this.activity = localtypesactivity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		LocalPlaySettings.save();
		dialog.dismiss();
	}
}
