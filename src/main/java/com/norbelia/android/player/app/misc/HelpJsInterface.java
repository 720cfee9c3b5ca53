/*
 * Holds the HelpActivity it was built for and is the object registered with the help page's
 * WebView.
 */
package com.norbelia.android.player.app.misc;

final class HelpJsInterface {
    final HelpActivity activity;
    HelpJsInterface(HelpActivity activity) {
        this.activity = activity;
    }

}
