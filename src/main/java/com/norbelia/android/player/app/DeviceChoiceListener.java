/*
 * Handles a pick in the single-choice device dialog. It dismisses the dialog and reads the chosen
 * device id from the activity's adapter. When a handler exists and the id differs from the current
 * device, it clears pending 1092 messages through the activity and sends a new 1092 message
 * carrying that id.
 */
package com.norbelia.android.player.app;

import android.content.DialogInterface;
import android.os.Message;

final class DeviceChoiceListener implements DialogInterface.OnClickListener {

	final DeviceChooserClickListener owner;
	private int selectedIndex = 0;

	DeviceChoiceListener(final DeviceChooserClickListener theOwner) {
		this.owner = theOwner;
	}

	public final void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
	}

	@Override
	public final void onClick(DialogInterface dialog, int index) {
		dialog.dismiss();

		// Records the chosen row; the device id itself is read from the adapter by index, so the
		// adapter must still be the one the dialog was built with.
		this.selectedIndex = index;
		String deviceId = (String) this.owner.activity.deviceAdapter.getItem(index);
		com.norbelia.android.player.media.TLog.debug("<ConsoleActivity>",
				"select index:" + index);
		com.norbelia.android.player.media.TLog.debug("<ConsoleActivity>",
				"select vihome device:" + deviceId);

		if (null != this.owner.activity.handler
				&& !this.owner.activity.deviceManager.getCurrentDevice().equals(
						deviceId)) {
			this.owner.activity
					.removeMessages(1092);
			this.owner.activity.handler
					.sendMessage(Message
							.obtain(
									this.owner.activity.handler,
									1092,
									deviceId));
		}
	}
	
}
