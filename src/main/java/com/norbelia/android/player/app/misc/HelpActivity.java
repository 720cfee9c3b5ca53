/*
 * Shows a help page from the app's assets in a full-screen WebView. JavaScript is enabled and zoom
 * is off, and a JavaScript bridge object, a page client and a chrome client are attached, each
 * constructed with this activity. The back key first steps back through the WebView's history and
 * only at its start falls through to the normal back handling of the activity.
 */
package com.norbelia.android.player.app.misc;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.norbelia.android.player.app.BaseActivity;
import com.norbelia.android.player.app.R;

public final class HelpActivity extends BaseActivity {
    // variables
    private Handler handler = new Handler();
    // controls
    private WebView helpWebView;
    // other
    final Activity activity = this;

    
        // ----------------------------------

    @Override
    protected final void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.tp_help_activity);

        this.helpWebView = (WebView) this.findViewById(R.id.HelpView);
        
        WebSettings settings = this.helpWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportZoom(false);
        
        // Registers HelpJsInterface as a JavaScript object under this name, so scripts in the
        // loaded page can refer to it by that name.
        this.helpWebView.addJavascriptInterface(new HelpJsInterface(this), "com.norbelia.android.player.ui");
        this.helpWebView.setWebViewClient(new HelpWebViewClient(this));
        this.helpWebView.setWebChromeClient(new HelpWebChromeClient(this));
        
        // show content
        this.helpWebView.setBackgroundColor(Color.BLACK);
        // The asset file name comes from a string resource, so each locale can point to its own
        // page under the assets root.
        this.helpWebView.loadUrl("file:///android_asset/" + this.getString(R.string.tp_dialog_help_file));
        
        return;
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the WebView has history, back navigates within the page; otherwise the key goes to
        // the default activity handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && this.helpWebView.canGoBack()) {
            this.helpWebView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
