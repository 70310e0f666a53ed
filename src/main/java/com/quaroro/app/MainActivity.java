package com.quaroro.app;

import android.app.DownloadManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebBackForwardList;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

/**
 * MainActivity — Car Hire webview wrapper
 *
 *  1. Transparent status bar, with the window drawing the system bar backgrounds
 *  2. Downloads — server URLs go to Android DownloadManager,
 *     blob: URLs are read by injected JS as a data-URI and saved through a temporary link
 *  3. Hardware accelerated rendering
 */
public class MainActivity extends BridgeActivity {

    private static final String TAG = "QuaroRo";
    /**
     * Set by the first back press with no earlier non-landing page, and cleared 2000 ms later.
     */
    private boolean backPressedOnce = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ── TRANSPARENT STATUS BAR ─────────────────────────────────────────
        Window win = getWindow();

        // Let the window draw the system bar backgrounds
        win.setStatusBarColor(Color.TRANSPARENT);
        win.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        // The bridge web view is configured after a short delay
        new Handler(getMainLooper()).postDelayed(this::configureWebView, 800);
    }

    private void configureWebView() {
        try {
            WebView webView = getBridge().getWebView();
            // Without a WebView no settings, client or download listener are installed.
            if (webView == null) return;

            WebSettings settings = webView.getSettings();

            // Hardware rendering, no scroll bars
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            webView.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
            webView.setVerticalScrollBarEnabled(false);
            webView.setHorizontalScrollBarEnabled(false);

            settings.setDomStorageEnabled(true);
            settings.setJavaScriptEnabled(true);
            settings.setDatabaseEnabled(true);
            settings.setCacheMode(WebSettings.LOAD_DEFAULT);
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            settings.setAllowFileAccess(true);
            settings.setAllowContentAccess(true);

            webView.setWebViewClient(new BridgeWebViewClient(getBridge()) {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // Runs after every page load, so the classes follow each navigation between
                    // admin and non-admin pages.
                    injectAdminBackgroundFix(view, url);
                }
            });

            setupDownloadHandler(webView);

        } catch (Exception e) {
            // Any exception stops the remaining steps, so later settings and the download listener
            // may be missing.
            Log.e(TAG, "Config error: " + e.getMessage());
        }
    }

    /**
     * Adds the .android-admin-bg and .android-os classes to the html element
     * on Admin/Agent portal pages, and removes .android-admin-bg elsewhere.
     */
    private void injectAdminBackgroundFix(WebView view, String url) {
        String js =
            "(function() {" +
            "  var isAdmin = window.location.href.toLowerCase().indexOf('portal-admin') > -1 || " +
            "                document.querySelector('.admin-layout, .agent-layout') !== null;" +
            "  if (isAdmin) {" +
            "    document.documentElement.classList.add('android-admin-bg');" +
            "    document.documentElement.classList.add('android-os');" +
            "    console.log('Mobile Stabilizer: ENABLED');" +
            "  } else {" +
            "    document.documentElement.classList.remove('android-admin-bg');" +
            "    console.log('Mobile Stabilizer: Disabled');" +
            "  }" +
            "})()";
        view.evaluateJavascript(js, null);
    }

    /**
     * Two download paths:
     *
     * 1. Regular URL — hand off to Android DownloadManager.
     *
     * 2. blob: URL — DownloadManager cannot fetch a browser-internal blob: URL,
     *    so injected JS converts the blob to a data-URI and clicks a temporary <a>. That link
     *    comes back here as a data: URL, which is written directly.
     */
    private void setupDownloadHandler(WebView webView) {
        webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
            // Dismiss any loading overlay immediately
            webView.evaluateJavascript("if(window.hidePageOverlay) window.hidePageOverlay();", null);

            // blob: URLs exist only inside the page, so they must be read by script within the
            // WebView.
            if (url.startsWith("blob:")) {
                // ── BLOB DOWNLOAD via JS ───────────────────────────────────
                handleBlobDownload(webView, url);
            } else if (url.startsWith("data:")) {
                // ── DATA-URI from the blob script's link, written directly ───
                // DownloadManager fetches only http(s) URLs.
                saveDataUri(url);
            } else {
                // ── NORMAL DOWNLOAD via DownloadManager ────────────────────
                try {
                    // Uses Content-Disposition first, then the URL and MIME type, to pick the name
                    // saved under Downloads.
                    String fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
                    DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
                    String cookies = CookieManager.getInstance().getCookie(url);
                    // DownloadManager fetches outside the WebView session, so the WebView's
                    // cookies are copied onto the request. If there are none, the request goes
                    // without a Cookie header.
                    if (cookies != null) req.addRequestHeader("Cookie", cookies);
                    req.setTitle("Downloading " + fileName);
                    req.setDescription("Car Hire Document");
                    req.setNotificationVisibility(
                        DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
                    req.setMimeType(mimeType);

                    DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                    // With no DownloadManager service the request is silently dropped and no toast
                    // is shown.
                    if (dm != null) {
                        dm.enqueue(req);
                        Toast.makeText(this, "⬇ Starting Download...", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Download error: " + e.getMessage());
                    Toast.makeText(this, "Download error. Please try again.", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Reads a blob: URL with XMLHttpRequest, converts it to a data-URI and
     * triggers a synthetic <a download> click with a .csv file name.
     */
    private void handleBlobDownload(WebView webView, String blobUrl) {
        String js =
            "(function() {" +
            "  var xhr = new XMLHttpRequest();" +
            "  xhr.open('GET', '" + blobUrl + "', true);" +
            "  xhr.responseType = 'blob';" +
            "  xhr.onload = function() {" +
            "    var reader = new FileReader();" +
            "    reader.onloadend = function() {" +
            "      var link = document.createElement('a');" +
            "      link.href = reader.result;" +
            "      link.download = 'car_hire_export_' + Date.now() + '.csv';" +
            "      document.body.appendChild(link);" +
            "      link.click();" +
            "      document.body.removeChild(link);" +
            "    };" +
            "    reader.readAsDataURL(xhr.response);" +
            "  };" +
            "  xhr.send();" +
            "})()";
        webView.evaluateJavascript(js, null);
    }

    /**
     * Decodes the base64 data-URI that the blob script's link hands back and writes it under
     * Downloads with the same .csv file name that the script gives it.
     */
    private void saveDataUri(String dataUri) {
        String fileName = "car_hire_export_" + System.currentTimeMillis() + ".csv";
        File file = new File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(Base64.decode(dataUri.substring(dataUri.indexOf(',') + 1), Base64.DEFAULT));
            Toast.makeText(this, "⬇ Saved " + fileName, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Log.e(TAG, "Download error: " + e.getMessage());
            Toast.makeText(this, "Download error. Please try again.", Toast.LENGTH_SHORT).show();
        }
    }

    private boolean isLandingPage(String url) {
        if (url == null) return true;
        String clean = url.toLowerCase().split("\\?")[0];
        return clean.endsWith("/index.html")
            || clean.endsWith("/index.php")
            || clean.endsWith("/www/index")
            || clean.startsWith("file://")
            || clean.equals("about:blank")
            || clean.endsWith(".pdf");
    }

    @Override
    public void onBackPressed() {
        WebView webView = getBridge().getWebView();
        // The page opts in by setting window.__backHandled, either beforehand or inside a listener
        // for the 'nativeBack' event dispatched here. Once set, every later back press is consumed
        // by the page.
        String evalJs = "(function() { "
            + "  if(window.__backHandled) return true; "
            + "  var evt = new Event('nativeBack'); "
            + "  document.dispatchEvent(evt); "
            + "  return window.__backHandled || false; "
            + "})()";

        webView.evaluateJavascript(evalJs, processed -> {
            // evaluateJavascript hands back the script's result JSON-encoded, so a true return
            // arrives as the string "true". In that case the page has taken the back press and
            // native handling stops.
            if ("true".equals(processed)) return;

            runOnUiThread(() -> {
                String target = null;
                try {
                    WebBackForwardList history = webView.copyBackForwardList();
                    int idx = history.getCurrentIndex();
                    // Walks backwards from the entry before the current one, looking for any
                    // non-landing URL. Finding one only decides whether to go back at all; goBack
                    // itself still moves a single step.
                    for (int i = idx - 1; i >= 0; i--) {
                        String u = history.getItemAtIndex(i).getUrl();
                        if (!isLandingPage(u)) { target = u; break; }
                    }
                } catch (Exception ignored) {}

                if (target != null) {
                    webView.goBack();
                } else {
                    // A second press within the 2000 ms window closes the activity. The first
                    // press only arms the flag and shows the hint.
                    if (backPressedOnce) {
                        finish();
                        return;
                    }
                    backPressedOnce = true;
                    Toast.makeText(this, "Press back again to exit", Toast.LENGTH_SHORT).show();
                    // Clears the flag after 2000 ms, so a later single press shows the hint again
                    // instead of exiting.
                    new Handler(getMainLooper()).postDelayed(() -> backPressedOnce = false, 2000);
                }
            });
        });
    }
}
