package com.norbelia.android.player.app;

import android.content.DialogInterface;

final class ResumeClickListener implements DialogInterface.OnClickListener {
	final ConsoleActivity activity;
	ResumeClickListener(ConsoleActivity activity) {
		this.activity = activity;
	}
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// Every button of the dialog calls notifyFinishOnError with 100, because which is not
		// checked.
		activity.notifyFinishOnError(100L);
	}
}
