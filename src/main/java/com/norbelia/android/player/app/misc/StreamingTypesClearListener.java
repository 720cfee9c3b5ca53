/*
 * Dialog button handler that saves the current streaming play settings through
 * NetworkPlaySettings.save and then dismisses the dialog, without redrawing the list.
 */
package com.norbelia.android.player.app.misc;

import android.content.DialogInterface;

import com.norbelia.android.player.index.NetworkPlaySettings;

final class StreamingTypesClearListener implements DialogInterface.OnClickListener {

	final StreamingTypesActivity activity;

	StreamingTypesClearListener(StreamingTypesActivity streamingtypesactivity) {
		this.activity = streamingtypesactivity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		NetworkPlaySettings.save();
		dialog.dismiss();
	}
}
