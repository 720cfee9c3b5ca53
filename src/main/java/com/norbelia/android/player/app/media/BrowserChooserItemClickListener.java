/*
 * Handles taps on the hot-link list. It marks the tapped row as selected in the activity's adapter
 * and refreshes the list. It then does one of three things: opens the market app, sends the row's
 * link to the first of two browser packages found installed, or asks the activity to download a
 * browser.
 */
package com.norbelia.android.player.app.media;

import android.view.View;
import android.widget.AdapterView;

import com.norbelia.android.player.appmanager.AppManager;
import com.norbelia.android.player.index.HotLinks;

final class BrowserChooserItemClickListener implements AdapterView.OnItemClickListener {

    final MediaActivity activity;

    private BrowserChooserItemClickListener(MediaActivity activity) {
        this.activity = activity;
    }

    BrowserChooserItemClickListener(MediaActivity activity, byte marker) {
        this(activity);
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        activity.hotLinkAdapter.setSelectedPosition(position);
        activity.hotLinkAdapter.notifyDataSetChanged();
        // The market path needs both conditions: the row must be the browser hot link and a market
        // app must be installed. In any other case the row's URI from HotLinks is opened, or a
        // download is started if neither browser package is present.
        if ((MediaActivity.isBrowserHotLink(position)) && (AppManager.getInstance().isMarketInstalled())) {
            AppManager.getInstance().launchMarketApp(activity);
        } else if (AppManager.getInstance().isPackageInstalled("com.tiantianpad.android.browser")) {
            AppManager.getInstance().gotoHotLink(activity, "com.tiantianpad.android.browser", HotLinks.getUri(position));
        } else if (AppManager.getInstance().isPackageInstalled("com.tiantianmini.android.browser")) {
            AppManager.getInstance().gotoHotLink(activity, "com.tiantianmini.android.browser", HotLinks.getUri(position));
        } else {
            AppManager.getInstance().downloadBrowser(activity);
        }
    }
}
