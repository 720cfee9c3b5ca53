/*
 * Holds the menu's tab title views: one TextView per label is made up front and kept in tabViews,
 * so TabMenu.selectTab can restyle them directly and getView hands out those same instances.
 */
package com.norbelia.android.player.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

	public final class TabTitleAdapter extends BaseAdapter {
		private Context context;
		int normalTextColor, selectedTextColor;
		private int disabledColor;
		TextView[] tabViews = null;
	
		public TabTitleAdapter(Context context, String[] labels) {
			this.context = context;
	
			// normalTextColor and selectedTextColor are read by TabMenu.selectTab.
			this.normalTextColor = 0xFF222222;
			this.disabledColor = Color.LTGRAY;
			this.selectedTextColor = Color.DKGRAY;
			tabViews = new TextView[labels.length];
			for (int i = 0; i < labels.length; i++) {
				tabViews[i] = new TextView(this.context);
				tabViews[i].setText(labels[i]);
				tabViews[i].setTextSize(16);
				tabViews[i].setTextColor(this.normalTextColor);
				tabViews[i].setGravity(Gravity.CENTER);
				tabViews[i].setPadding(4, 12, 4, 12);
			}
		}

		@Override
		public final int getCount() {
			return this.tabViews.length;
		}
	
		@Override
		public final Object getItem(int position) {
			return this.tabViews[position];
		}
	
		@Override
		public final long getItemId(int position) {
			// No id is set on these views here, so this yields View.NO_ID for every position
			// unless an id is set elsewhere.
			return this.tabViews[position].getId();
		}
	
		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {
			// The stored view for this position is always returned, whatever convertView is
			// offered.
			return this.tabViews[position];
		}
	}
