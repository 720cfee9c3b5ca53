/*
 * Paints a cell's pressed background on touch down, using TabMenu.pressedDrawable once a menu has
 * loaded it and light gray before that, and clears it on touch up.
 */
package com.norbelia.android.player.ui;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

import com.norbelia.android.player.media.TLog;

	final class MenuTouchListener implements View.OnTouchListener {
		
		@Override
		public final boolean onTouch(View v, MotionEvent e) {
			TLog.debug("<TabMenu>", "onTouch() "+e.getAction());
			if (v != null) {
				if (e.getAction() == MotionEvent.ACTION_DOWN) {
					if(TabMenu.pressedDrawable != null) {
						v.setBackgroundDrawable(TabMenu.pressedDrawable);
					} else {
						v.setBackgroundColor(Color.LTGRAY);
					}
				} else if (e.getAction() == MotionEvent.ACTION_UP){
					v.setBackgroundColor(Color.TRANSPARENT);
				}
			}
			// Returning false leaves the touch to the grid, so item clicks still fire.
			return false;
		}
	}
