/*
 * Timer callback that moves each tick onto the service handler's thread by posting a new
 * SummaryReporter.
 */
package com.norbelia.android.player.app;

import java.util.TimerTask;

final class SummaryTimerTask extends TimerTask {

	final DownloadService service;

	SummaryTimerTask(final DownloadService theService) {
		super();
		this.service = theService;
	}
	
	@Override
	public final void run() {
		this.service.handler.post(new SummaryReporter(this));
	}

}
