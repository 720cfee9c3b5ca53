/*
 * Runnable that calls drawFrame on the given SlideshowView each time it runs.
 */
package com.valrerex;

final class RedrawTask implements Runnable {

	final SlideshowView view;

	RedrawTask(SlideshowView view) {
		this.view = view;
	}

	@Override
	public final void run() {
		view.drawFrame();
	}
}
