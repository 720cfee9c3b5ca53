/*
 * Feeds the dialog's strings to its list, one row per array entry, filling each row's source_label
 * text view; the row layout comes from the dialog's itemLayout field, so that layout must contain
 * this id.
 */
package com.norbelia.android.player.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norbelia.android.player.app.R;

public final class FloatingDialogAdapter extends BaseAdapter {
	final FloatingDialog dialog;
	
	LayoutInflater inflater = null;

	String[] items = null;
    
	int [] itemIds = null;

	public FloatingDialogAdapter(FloatingDialog dialog, LayoutInflater inflater, String[] items) {
		super();
		this.dialog = dialog;
		this.inflater = inflater;
		this.items = items;
		this.itemIds = null;
	}

	@Override
	public final int getCount() {
		return this.items.length;
	}

	@Override
	public final Object getItem(int position) {
		return this.items[position];
	}

	@Override
	public final long getItemId(int position) {
		return position;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A new row is inflated, with its label cached in a ViewHolder tag, unless the offered
		// view passes the id check; a reused row gets its label back from the tag.
		if (convertView == null || convertView.getId() != this.dialog.itemLayout) {
			convertView = this.inflater.inflate(this.dialog.itemLayout, parent, false);
			holder = new ViewHolder(dialog);
			holder.label = (TextView) convertView.findViewById(R.id.source_label);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.label.setText(this.items[position]);
		
		return convertView;
	}
	
}
