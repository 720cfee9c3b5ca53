/*
 * Lists the network playback types from NetworkPlaySettings.getItems() and, on a tap, opens a
 * single-choice dialog of play-using options preselected with that type's current value. The
 * tapped id goes into selectedId before the dialog is built. The select, OK and cancel listeners
 * all receive this activity, and the cancel listener also receives the value read before the
 * dialog opened.
 */
package com.norbelia.android.player.app.misc;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.norbelia.android.player.app.BaseActivity;
import com.norbelia.android.player.app.R;
import com.norbelia.android.player.index.NetworkPlaySettings;
import com.norbelia.android.player.media.TLog;

public class StreamingTypesActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	private ListView typeListView;
	
	LinearLayout container = null;
	/**
	 * Declared as LocalTypeAdapterBase while holding a StreamingTypeAdapter over the network
	 * settings items.
	 */
	LocalTypeAdapterBase adapter;
	/**
	 * Remains -1 until an item has been tapped.
	 */
	long selectedId = -1;
	
	// -------

	@Override
	public void onCreate(Bundle icicle) {
		TLog.debug("<StreamingTypesActivity>", "onCreate()...");
		super.onCreate(icicle);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE); // 不要在调用 setContentView()之后加这句！
		
		// Shares the local types layout, so its TypeListEntries list serves both activities.
		this.setContentView(R.layout.tp_local_type_activity);
		TLog.debug("<StreamingTypesActivity>", "onCreate()/setContentView()");
		
		this.typeListView = (ListView) this.findViewById(R.id.TypeListEntries);
		this.adapter = new StreamingTypeAdapter(this.getLayoutInflater(), NetworkPlaySettings.getItems());
		this.typeListView.setAdapter(this.adapter);
		TLog.debug("<StreamingTypesActivity>", "onCreate()/setAdapter()");
		
		this.typeListView.setOnItemClickListener(this);
		TLog.debug("<StreamingTypesActivity>", "onCreate()/setOnItemClickListener()");
	}
	

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		TLog.debug("<StreamingTypesActivity>", "onItemClick()/" + parent.getId() + "," + view.getId() + "," + position + "," + id);

		this.selectedId = id;               // 记录下用户选择的下标, 等待“OK”或“Cancel”结论
		// The id cast to int indexes NetworkPlaySettings.getValue for both the preselected choice
		// and the value given to the cancel listener. Both are read before the dialog shows.
		new AlertDialog.Builder(this)
			.setTitle(R.string.tp_pref_play_streaming_using_title)
			.setIcon(android.R.drawable.ic_menu_preferences)
			.setSingleChoiceItems(R.array.tp_dialog_play_using_settings_entries, NetworkPlaySettings.getValue((int)this.selectedId), new StreamingTypesSelectListener(this))
			.setPositiveButton(R.string.tp_dialog_ok, new StreamingTypesClearListener(this))
			.setNeutralButton(R.string.tp_dialog_cancel, new StreamingTypesCancelListener(this, NetworkPlaySettings.getValue((int)this.selectedId)))
			.show();
	}

	
}
