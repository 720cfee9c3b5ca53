/*
 * Keeps http links inside the help WebView and shows load errors as a long toast on the activity
 * held by the HelpActivity.
 */
package com.norbelia.android.player.app.misc;

import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

final class HelpWebViewClient extends WebViewClient {

	final HelpActivity activity;

	HelpWebViewClient(HelpActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		Toast.makeText(this.activity.activity, "Excetption! " + description, Toast.LENGTH_LONG).show();
	}

	@Override
	public final boolean shouldOverrideUrlLoading(WebView view, String url) {
		Uri uri = Uri.parse(url);

		// The scheme is compared without regard to case, so HTTP links also load in place; https,
		// other schemes and URLs with no scheme fall through to the default handling.
		if ((uri != null) && (uri.getScheme() != null) && uri.getScheme().equalsIgnoreCase("http")) {
			view.loadUrl(url);
			return true;
		}

		return super.shouldOverrideUrlLoading(view, url);
	}

}
