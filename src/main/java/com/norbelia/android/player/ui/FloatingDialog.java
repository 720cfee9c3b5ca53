/*
 * Dialog showing a list of strings; picking a row reports its position to the caller's listener
 * through ItemClickListener, and a touch that the dialog's views leave unhandled cancels it. The
 * adapter is built in the constructor, while the list view is looked up and wired in onCreate.
 */
package com.norbelia.android.player.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.AbsListView;

import com.norbelia.android.player.app.R;

public final class FloatingDialog extends Dialog {
	private int contentLayout = -1;
	/**
	 * Read by FloatingDialogAdapter as the row layout to inflate.
	 */
	int itemLayout = -1;

	DialogInterface.OnClickListener clickListener = null;

	private AbsListView listView = null;
	private FloatingDialogAdapter adapter = null;
	private int selectedIndex = 0;

	public FloatingDialog(Context ctx, int contentLayout, String[] items, DialogInterface.OnClickListener listener) {
		super(ctx, R.style.tp_theme_floating_dialog);

		this.contentLayout = contentLayout;
		this.itemLayout = R.layout.tp_floating_dialog_list_item;
		this.adapter = new FloatingDialogAdapter(this, getLayoutInflater(), items);
		this.clickListener = listener;
	}

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		setContentView(this.contentLayout);
		// The caller's layout must hold an AbsListView with id floating_dialog_view; otherwise the
		// dialog shows without a wired list.
		this.listView = (AbsListView) findViewById(R.id.floating_dialog_view);
		if (this.listView != null) {
			listView.setAdapter(this.adapter);
			listView.setSelection(selectedIndex);
			listView.setOnItemClickListener(new ItemClickListener(this));
			listView.setFocusable(true);
		}
	}

	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		if(event.getAction() == MotionEvent.ACTION_DOWN) {
			cancel();
			return true;
		} else {
			return false;
		}
	}

	@Override
	public final void show() {
		super.show();

	}

}
