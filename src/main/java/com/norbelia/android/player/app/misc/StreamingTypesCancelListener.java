package com.norbelia.android.player.app.misc;

import android.content.DialogInterface;

final class StreamingTypesCancelListener implements DialogInterface.OnClickListener {

	final StreamingTypesActivity activity;

	StreamingTypesCancelListener(StreamingTypesActivity streamingtypesactivity) {
		this.activity = streamingtypesactivity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
