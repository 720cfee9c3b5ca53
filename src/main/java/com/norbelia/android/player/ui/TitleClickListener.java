/*
 * Switches the menu body to the tab whose title was tapped or long pressed: it stores the position
 * in the static TabMenu.selectedTab, restyles the titles and swaps in that tab's item adapter.
 */
package com.norbelia.android.player.ui;

import android.view.View;
import android.widget.AdapterView;

import com.norbelia.android.player.media.TLog;

	final class TitleClickListener implements AdapterView.OnItemClickListener , AdapterView.OnItemLongClickListener {
		final TabMenu owner;
		TabMenu popup = null;
		
		public TitleClickListener(TabMenu owner, TabMenu popup) {
			this.owner = owner;
			this.popup = popup;
		}

		@Override
		public final void onItemClick(AdapterView parent, View view, int position, long id) {
			TLog.debug("<TabMenu>", "TitleClickEvent.onItemClick " + position + "," + id);

			// Positions outside the adapter array are ignored; because selectedTab is static, the
			// next menu built opens on this tab.
			if (position >= 0 && position < this.owner.tabAdapters.length) {
				TabMenu.selectedTab = position;

				if (TabMenu.selectedTab < 0)
					TabMenu.selectedTab = 0;

				if (TabMenu.selectedTab > this.owner.tabAdapters.length - 1)
					TabMenu.selectedTab = this.owner.tabAdapters.length - 1;

				this.popup.selectTab(TabMenu.selectedTab);
				this.popup.setBodyAdapter(this.owner.tabAdapters[TabMenu.selectedTab]);
			}
		}

		@Override
		public final boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
			TLog.debug("<TabMenu>", "TitleClickEvent.onItemLongClick " + position + "," + id);
			this.onItemClick(parent, view, position, id);

			// Long presses run the click path and return false, leaving the event unconsumed.
			return false;
		}
	}
