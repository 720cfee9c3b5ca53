/*
 * Applies a streaming choice at once: the chosen index becomes the value of the activity's
 * selected row, and the list is redrawn while the dialog stays open.
 */
package com.norbelia.android.player.app.misc;

import android.content.DialogInterface;

import com.norbelia.android.player.index.NetworkPlaySettings;

final class StreamingTypesSelectListener implements DialogInterface.OnClickListener {

	final StreamingTypesActivity activity;

	StreamingTypesSelectListener(StreamingTypesActivity streamingtypesactivity) {
		this.activity = streamingtypesactivity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// which, the position in the choice list, is stored as the play-type code; selectedId is
		// narrowed from long to int.
		NetworkPlaySettings.setValue((int) this.activity.selectedId, which);
		this.activity.adapter.notifyDataSetChanged();
	}
}
