/*
 * Backs a list of PlaySetting rows, each with its key in one TextView and the name of its
 * play-type code in the other. The code names and colours are set up once at construction from the
 * application context. getView colours each row by comparing its code with getSelectedType, which
 * each subclass reads from its own Prefs field. The dialog listeners call notifyDataSetChanged
 * after changing a value, and the list then redraws its rows through getView.
 */
package com.norbelia.android.player.app.misc;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norbelia.android.player.index.PlaySetting;
import com.norbelia.android.player.app.R;
import com.norbelia.android.player.app.PlayerLauncher;

import java.util.List;

/**
 * List adapter that shows each PlaySetting's key and the name of its play-type code. Subclasses
 * supply the code that counts as selected.
 */
public abstract class LocalTypeAdapterBase extends BaseAdapter {

	String[] entries = null;
	int selectedColorIndex = 0;
	int activeColor = 0;
	int inactiveColor = 0;

	private LayoutInflater inflater;
	private List items;

	public LocalTypeAdapterBase(LayoutInflater inflater, List items) {
		this.inflater = inflater;
		this.items = items;

		// With no app context, entries stays null, so every row reads "Default", and all three
		// colours stay 0, which Android draws as fully transparent.
		if (PlayerLauncher.appContext != null) {
			this.entries = PlayerLauncher.appContext.getResources().getStringArray(
					R.array.tp_dialog_play_using_settings_entries);
			// Used as a colour int, -1 is 0xFFFFFFFF, which is opaque white, and it marks the
			// selected type.
			this.selectedColorIndex = -1;
			this.inactiveColor = 0xFFCCCCCC;
			this.activeColor = 0xFF00FF00;
		}
	}

	abstract int getSelectedType();

	@Override
	public int getCount() {
		return this.items == null ? 0 : this.items.size();
	}

	@Override
	public Object getItem(int position) {
		return this.items == null ? 0 : ((position < 0) || (position >= this.items.size()) ? null
				: (PlaySetting) this.items.get(position));
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Rows are recycled: the holder is stored in the view's tag once, so later calls skip the
		// findViewById lookups.
		if (convertView == null) {
			convertView = this.inflater.inflate(R.layout.tp_listitem_local_type, null);

			holder = new ViewHolder();

			holder.titleView = (TextView) convertView.findViewById(R.id.textView1);
			holder.typeView = (TextView) convertView.findViewById(R.id.textView2);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.titleView.setText(((PlaySetting) this.items.get(position)).getKey());
		int code = ((PlaySetting) this.items.get(position)).getValue();
		// A code outside the entries array shows "Default" instead of throwing, for example 5 when
		// there are four entries, or any negative code.
		if ((this.entries == null) || (code < 0) || (code >= this.entries.length)) {
			holder.typeView.setText("Default");
		} else {
			holder.typeView.setText(this.entries[code]);
		}
		// Code 3 is checked first, so it is grey even when it equals the selected type.
		if (code == 3) {
			holder.typeView.setTextColor(this.inactiveColor);
		} else if (code == getSelectedType()) {
			holder.typeView.setTextColor(this.selectedColorIndex);
		} else {
			holder.typeView.setTextColor(this.activeColor);
		}

		return convertView;
	}
}
