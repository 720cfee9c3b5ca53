/*
 * Play-type list adapter whose selected row is the one with a code equal to
 * Prefs.streamingPlayUsing; LocalTypeAdapterBase does all the drawing.
 */
package com.norbelia.android.player.app.misc;

import android.view.LayoutInflater;

import com.norbelia.android.player.index.Prefs;

import java.util.List;

public final class StreamingTypeAdapter extends LocalTypeAdapterBase {

	public StreamingTypeAdapter(LayoutInflater inflater, List items) {
		super(inflater, items);
	}

	@Override
	final int getSelectedType() {
		return Prefs.streamingPlayUsing;
	}
}
