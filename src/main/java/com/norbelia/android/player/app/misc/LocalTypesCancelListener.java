package com.norbelia.android.player.app.misc;

import android.content.DialogInterface;

import com.norbelia.android.player.index.LocalPlaySettings;

final class LocalTypesCancelListener implements DialogInterface.OnClickListener {

	final LocalTypesActivity activity;

	/**
	 * The row's value when the dialog opened; Cancel puts it back, as a choice is applied at once.
	 */
	final int value;

	LocalTypesCancelListener(LocalTypesActivity localtypesactivity, int value) {
		this.activity = localtypesactivity;
		this.value = value;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		LocalPlaySettings.setValue((int) this.activity.selectedId, this.value);
		this.activity.adapter.notifyDataSetChanged();
		dialog.dismiss();
	}
}
