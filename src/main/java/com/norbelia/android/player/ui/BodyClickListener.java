/*
 * Handles taps and long presses on the menu body grid: it clears the pressed highlights, dismisses
 * the popup and posts a message for the chosen item to the menu's handler, keyed by the tab that
 * is current.
 */
package com.norbelia.android.player.ui;

import android.view.View;
import android.widget.AdapterView;

import com.norbelia.android.player.media.TLog;

	final class BodyClickListener implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
		final TabMenu owner;
		TabMenu popup = null;
		
		public BodyClickListener(TabMenu owner, TabMenu popup) {
			this.owner = owner;
			this.popup = popup;
		}
	
		@Override
		public final void onItemClick(AdapterView parent, View view, int position, long id) {
			TLog.debug("<TabMenu>", "BodyClickEvent.onItemClick()/ item " + position + " of tab menu " + TabMenu.selectedTab);
	
			if (this.popup != null && this.popup.isShowing()) {
				this.popup.refreshSelection();
				this.popup.dismiss();
			}

			// Tab 0 posts what 510, tab 1 posts 511 and tab 2 posts 512, each with the item
			// position as argument; any other tab value posts nothing.
			switch (TabMenu.selectedTab) {
				case 0: this.owner.postMessage(510, position); break;
				case 1: this.owner.postMessage(511, position); break;
				case 2: this.owner.postMessage(512, position); break;
				default:
					break;
			};
		}
	
		@Override
		public final boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
			TLog.debug("<TabMenu>", "BodyClickEvent.onItemLongClick()/ item "+position+" of tab menu "+TabMenu.selectedTab);
			this.onItemClick(parent, view, position, id);
			return false;
		}
	}
