/*
 * Stand-in for Capacitor's BridgeActivity, which no registry here serves as a library.
 * Only the members that MainActivity calls: it creates the Bridge, shows its WebView and loads the
 * start page at which Capacitor serves the bundled web app.
 */
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

/**
 * A plain Activity here; Capacitor's extends AppCompatActivity.
 */
public class BridgeActivity extends Activity {

    private Bridge bridge;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bridge = new Bridge(this);
        setContentView(bridge.getWebView());
        bridge.getWebView().loadUrl("https://localhost/");
    }

    public Bridge getBridge() {
        return bridge;
    }
}
