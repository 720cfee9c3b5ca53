/*
 * Forwards a list row click to the dialog's listener as onClick(dialog, position); with no
 * listener set, the click is ignored.
 */
package com.norbelia.android.player.ui;

import android.view.View;
import android.widget.AdapterView;

	final class ItemClickListener implements AdapterView.OnItemClickListener {
		final FloatingDialog dialog;
		ItemClickListener(FloatingDialog dialog) {
			this.dialog = dialog;
		}
	
		@Override
		public final void onItemClick(AdapterView parent, View view, int position, long id) {
			if (this.dialog.clickListener != null) {
				this.dialog.clickListener.onClick(this.dialog, position);
			}
		}
	}
