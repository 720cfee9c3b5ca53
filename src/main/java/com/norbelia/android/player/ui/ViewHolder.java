/*
 * Caches a dialog row's label view, stored as the row's tag.
 */
package com.norbelia.android.player.ui;

import android.widget.TextView;

public final class ViewHolder {
	final FloatingDialog dialog;
	public TextView label;

	public ViewHolder(FloatingDialog dialog) {
		this.dialog = dialog;
	}
}
