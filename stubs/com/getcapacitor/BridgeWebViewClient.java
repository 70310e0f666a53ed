/*
 * Stand-in for Capacitor's BridgeWebViewClient, which no registry here serves as a library.
 * The Bridge installs it on its WebView; the app extends it so that the bridge's page handling stays.
 */
package com.getcapacitor;

import android.webkit.WebViewClient;

public class BridgeWebViewClient extends WebViewClient {

    /**
     * Ignores the bridge; Capacitor's client uses it.
     */
    public BridgeWebViewClient(Bridge bridge) {
    }
}
