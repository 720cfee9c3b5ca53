/*
 * Opens a device-choice dialog when the activity's device manager reports several devices;
 * otherwise it only logs. It builds a fresh adapter over the manager's device list and stores it
 * on the activity, where DeviceChoiceListener reads the picked id. It pre-selects the current
 * device's row and passes picks to a DeviceChoiceListener.
 */
package com.norbelia.android.player.app;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

final class DeviceChooserClickListener implements View.OnClickListener {

	final ConsoleActivity activity;

	private DeviceChooserClickListener(final ConsoleActivity theActivity) {
		this.activity = theActivity;
	}

	DeviceChooserClickListener(final ConsoleActivity theActivity, byte unused) {
		this(theActivity);
	}

	@Override
	public final void onClick(View v) {
		if (this.activity.deviceManager.hasMultipleDevices()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(v
					.getContext());
			builder.setTitle(R.string.tp_vihome_choose_device);

			// create the adapter
			final ArrayList<String> list = this.activity.deviceManager.getDevices();
			this.activity.deviceAdapter = new ArrayAdapter<String>(v.getContext(),
					android.R.layout.select_dialog_singlechoice, list);
			this.activity.deviceAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			// Row 0 is used when the current device is not found in the list; e.g. if the current
			// id equals the third entry, the loop stops with oldIndex 2.
			int oldIndex = 0;
			for (int i = 0; i < this.activity.deviceAdapter.getCount(); ++i) {
				if (this.activity.deviceAdapter
						.getItem(i)
						.equals(this.activity.deviceManager.getCurrentDevice())) {
					oldIndex = i;
					break;
				}
			}
			// The listener gets the same starting index that the dialog shows as checked.
			DeviceChoiceListener diaLog = new DeviceChoiceListener(this);
			diaLog.setSelectedIndex(oldIndex);
			builder.setSingleChoiceItems(this.activity.deviceAdapter, oldIndex,
					diaLog);
			AlertDialog dialog = builder.create();
			dialog.show();

		} else {
			com.norbelia.android.player.media.TLog.debug("<ConsoleActivity>", "not found any vihome device!");
		}
	}
}
