/*
 * Lets the MENU key close the tab menu from its grids.
 */
package com.norbelia.android.player.ui;

import android.view.KeyEvent;
import android.view.View;

final class MenuKeyListener implements View.OnKeyListener {
	final TabMenu menu;

	MenuKeyListener(TabMenu menu) {
		this.menu = menu;
	}

	@Override
	public final boolean onKey(View v, int keyCode, KeyEvent event) {
		boolean retv = false;

		switch(keyCode) {
			case KeyEvent.KEYCODE_MENU: 
				if(this.menu != null && this.menu.isShowing()) {
					this.menu.dismiss();
				}
				// MENU is consumed even when the menu is already hidden; any other key returns
				// false and passes on.
				retv = true;
				break;
			default: break;
		}

		return retv;
	}
}
