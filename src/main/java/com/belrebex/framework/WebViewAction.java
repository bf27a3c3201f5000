/*
 * Sends a string to the activity's offscreen WebView. Mode 0 loads it as a URL, and any other mode
 * posts it to the page as a web message. Nothing happens while no offscreen WebView exists.
 */
package com.belrebex.framework;

import android.net.Uri;
import android.webkit.WebMessage;
import android.webkit.WebView;

public final class WebViewAction implements Runnable {
    public final int mode;
    public final FeralGameActivity activity;
    public final String message;

    public WebViewAction(FeralGameActivity activity, String message, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.message = message;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                WebView webView = this.activity.offscreenWebView;
                if (webView != null) {
                    webView.loadUrl(this.message);
                    return;
                }
                return;
            default:
                WebView webView2 = this.activity.offscreenWebView;
                if (webView2 != null) {
                    // An empty target origin lets the message reach the page whatever its origin.
                    webView2.postWebMessage(new WebMessage(this.message), Uri.EMPTY);
                    return;
                }
                return;
        }
    }
}
