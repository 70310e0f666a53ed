/*
 * Stand-in for Capacitor's Bridge, which no registry here serves as a library.
 * Only the member that MainActivity calls: it holds the WebView that it creates, with the bridge's
 * own client.
 */
package com.getcapacitor;

import android.content.Context;
import android.webkit.WebView;

public class Bridge {

    private final WebView webView;

    public Bridge(Context context) {
        webView = new WebView(context);
        webView.setWebViewClient(new BridgeWebViewClient(this));
    }

    public WebView getWebView() {
        return webView;
    }
}
