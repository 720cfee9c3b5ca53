package com.norbelia.android.player.app.misc;

import android.content.DialogInterface;

final class LocalTypesCancelListener implements DialogInterface.OnClickListener {

	final LocalTypesActivity activity;

	LocalTypesCancelListener(LocalTypesActivity localtypesactivity) {
		this.activity = localtypesactivity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
