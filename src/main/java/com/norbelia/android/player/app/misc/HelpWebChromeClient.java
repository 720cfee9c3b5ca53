/*
 * Sets the title of the activity held by the HelpActivity to each page title that the help WebView
 * reports.
 */
package com.norbelia.android.player.app.misc;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

final class HelpWebChromeClient extends WebChromeClient {

	final HelpActivity activity;

	HelpWebChromeClient(HelpActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onReceivedTitle(WebView view, String title) {
		this.activity.activity.setTitle(title);
	}
}
