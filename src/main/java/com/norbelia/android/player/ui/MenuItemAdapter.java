/*
 * Supplies the icon-over-label cells of one menu tab: each call builds a new vertical LinearLayout
 * from the label and icon at that index, with the shared pressed-highlight touch listener
 * attached.
 */
package com.norbelia.android.player.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

	public final class MenuItemAdapter extends BaseAdapter {
		private Context context;
		private int textColor, textSize;
		private String labels[];
		private int iconIds[];
	
		/**
		 * labels and iconIds are read at the same index and getCount uses labels.length, so
		 * iconIds must be at least as long as labels.
		 */
		public MenuItemAdapter(Context context, String labels[], int iconIds[]) {
			this.context = context;
			this.textColor = Color.DKGRAY;
			this.labels = labels;
			this.textSize = 12;
			this.iconIds = iconIds;
		}
	
		private LinearLayout createItemView(int position) {
			LinearLayout vl = new LinearLayout(this.context);
			vl.setOrientation(LinearLayout.VERTICAL);
			vl.setGravity(Gravity.CENTER);
			vl.setPadding(4, 12, 4, 12);
	
			TextView tv = new TextView(this.context);
			tv.setText(this.labels[position]);
			tv.setTextSize(this.textSize);
			tv.setTextColor(this.textColor);
			tv.setGravity(Gravity.CENTER);
	
			ImageView iv = new ImageView(this.context);
			iv.setBackgroundResource(this.iconIds[position]);
	
			vl.addView(iv, new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)));
			vl.addView(tv);
			// The touch listener only paints the pressed background; TabMenu.refreshSelection
			// clears it again, and that method relies on each cell being a LinearLayout.
			vl.setOnTouchListener(TabMenu.touchListener);
	
			return vl;
		}
	
		@Override
		public final int getCount() {
			return this.labels.length;
		}
	
		@Override
		public final Object getItem(int position) {
			return createItemView(position);
		}
	
		@Override
		public final long getItemId(int position) {
			return position;
		}
	
		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {
			// convertView is ignored, so every call, and getItem too, builds a fresh view.
			return createItemView(position);
		}
	}
