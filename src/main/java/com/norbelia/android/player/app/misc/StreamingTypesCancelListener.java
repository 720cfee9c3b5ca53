package com.norbelia.android.player.app.misc;

import android.content.DialogInterface;

import com.norbelia.android.player.index.NetworkPlaySettings;

final class StreamingTypesCancelListener implements DialogInterface.OnClickListener {

	final StreamingTypesActivity activity;

	/**
	 * The row's value when the dialog opened; Cancel puts it back, as a choice is applied at once.
	 */
	final int value;

	StreamingTypesCancelListener(StreamingTypesActivity streamingtypesactivity, int value) {
		this.activity = streamingtypesactivity;
		this.value = value;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		NetworkPlaySettings.setValue((int) this.activity.selectedId, this.value);
		this.activity.adapter.notifyDataSetChanged();
		dialog.dismiss();
	}
}
