/*
 * Robolectric tests that launch MainActivity and drive its bridge WebView through the looper
 * clock, the page-finished hook, the download listener and the back button. Each test checks what
 * comes out: window flags, WebView settings, evaluated scripts, DownloadManager requests, saved
 * files and toasts. Most tests first wait until the delayed WebView setup has run. The back tests
 * instead answer the page's script callback by hand, to choose between the page handling back
 * itself, one goBack step, or the press-twice-to-exit path.
 */
package com.quaroro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import com.getcapacitor.BridgeWebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric runs the activity and its WebView in the JVM, with shadows that record loads,
 * evaluated scripts and download requests for the asserts.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The same URL is both the download address and the cookie key, so the listener can find the
     * session cookie for it.
     */
    private static final String PDF_URL = "https://cars.example.com/invoice?id=7";

    private MainActivity activity;
    private WebView webView;

    /**
     * JUnit runs this before every test, so each test gets a fresh activity and WebView.
     */
    @Before
    public void launch() {
        // setup() takes the activity through create, start and resume, so the start page is
        // already loaded when the test begins.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.getBridge().getWebView();
    }

    private void idleFor(int millis) {
        // Advancing the paused main looper runs only the posted tasks that fall due within this
        // window, which lets the tests place events on either side of a delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private ShadowWebView configured() {
        // The WebView setup is posted with a delay; at 700 ms it has not run yet, and by 800 ms it
        // has.
        idleFor(800);
        return shadowOf(webView);
    }

    private ShadowDownloadManager downloads() {
        // The shadow keeps every queued request, so tests can count them and read their fields.
        return shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    @Test
    public void launchShowsTheBridgeWebViewUnderATransparentStatusBar() {
        Window win = activity.getWindow();
        assertEquals(Color.TRANSPARENT, win.getStatusBarColor());
        // The flags field is a bitmask, so the test checks a single bit rather than comparing the
        // whole value.
        assertTrue((win.getAttributes().flags
            & WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS) != 0);
        // The bridge WebView must be the first child of the content root, which shows it was set
        // as the content view itself.
        assertSame(webView, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        assertEquals("https://localhost/", shadowOf(webView).getLastLoadedUrl());
        assertEquals(activity.getString(R.string.title_activity_main), activity.getTitle());
    }

    @Test
    public void webViewIsSetUpAfter800ms() {
        // Idling for 700 ms stays just short of the delay, so JavaScript is still off and no
        // download listener is set.
        idleFor(700);
        assertFalse(webView.getSettings().getJavaScriptEnabled());
        assertNull(shadowOf(webView).getDownloadListener());

        ShadowWebView shadow = configured();
        WebSettings settings = webView.getSettings();
        assertTrue(settings.getDomStorageEnabled());
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDatabaseEnabled());
        assertEquals(WebSettings.LOAD_DEFAULT, settings.getCacheMode());
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, settings.getMixedContentMode());
        assertTrue(settings.getAllowFileAccess());
        assertTrue(settings.getAllowContentAccess());
        assertEquals(View.LAYER_TYPE_HARDWARE, webView.getLayerType());
        assertEquals(View.OVER_SCROLL_IF_CONTENT_SCROLLS, webView.getOverScrollMode());
        assertFalse(webView.isVerticalScrollBarEnabled());
        assertFalse(webView.isHorizontalScrollBarEnabled());
        // The client that is installed must still extend the bridge's client, so the bridge keeps
        // handling pages.
        assertTrue(shadow.getWebViewClient() instanceof BridgeWebViewClient);
        assertNotNull(shadow.getDownloadListener());
    }

    @Test
    public void finishedPageLoadRunsTheAdminMarkerScript() {
        ShadowWebView shadow = configured();
        // onPageFinished is called directly with an admin path, so no real navigation is needed.
        shadow.getWebViewClient().onPageFinished(webView, "https://localhost/portal-admin/");
        String js = shadow.getLastEvaluatedJavascript();
        // The checks only look for the add and remove calls in the script text; they do not run
        // the script or show which branch applies.
        assertTrue(js.contains("classList.add('android-admin-bg')"));
        assertTrue(js.contains("classList.add('android-os')"));
        assertTrue(js.contains("classList.remove('android-admin-bg')"));
    }

    @Test
    public void serverUrlIsQueuedWithDownloadManager() {
        ShadowWebView shadow = configured();
        // With this cookie set, the request must carry it as a Cookie header, which the assert at
        // 130 checks.
        CookieManager.getInstance().setCookie(PDF_URL, "session=abc");
        // The filename in Content-Disposition, invoice7.pdf, has to reach both the request title
        // and the destination path.
        shadow.getDownloadListener().onDownloadStart(PDF_URL, "UA",
            "attachment; filename=\"invoice7.pdf\"", "application/pdf", 100);

        // The page overlay is hidden by script when the server download starts.
        assertTrue(shadow.getLastEvaluatedJavascript().contains("window.hidePageOverlay()"));
        assertEquals(1, downloads().getRequestCount());
        ShadowDownloadManager.ShadowRequest req = shadowOf(downloads().getRequest(0));
        assertEquals(PDF_URL, req.getUri().toString());
        assertEquals("Downloading invoice7.pdf", req.getTitle().toString());
        assertEquals("application/pdf", req.getMimeType().toString());
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED,
            req.getNotificationVisibility());
        assertTrue(req.getDestination().getPath().endsWith(
            Environment.DIRECTORY_DOWNLOADS + "/invoice7.pdf"));
        assertTrue(req.getRequestHeaders().contains(Pair.create("Cookie", "session=abc")));
        assertEquals("⬇ Starting Download...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void serverDownloadWithoutCookiesOrWithARefusedUrl() {
        ShadowWebView shadow = configured();
        // A null Content-Disposition and no cookie set for the URL in this test: the request must
        // still be queued, but without a Cookie header.
        shadow.getDownloadListener().onDownloadStart(PDF_URL, "UA", null, "application/pdf", 100);
        List<Pair<String, String>> headers = shadowOf(downloads().getRequest(0)).getRequestHeaders();
        assertTrue(headers.stream().noneMatch(h -> h.first.equals("Cookie")));

        // An ftp URL is refused, so the count stays at 1 from the call above and an error toast is
        // shown.
        shadow.getDownloadListener().onDownloadStart("ftp://cars.example.com/a.pdf", "UA", null,
            "application/pdf", 100);
        assertEquals(1, downloads().getRequestCount());
        assertEquals("Download error. Please try again.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void blobUrlIsSavedByScriptInThePage() throws Exception {
        ShadowWebView shadow = configured();
        String blob = "blob:https://localhost/5f0c";
        // A blob URL is not given to DownloadManager; the app evaluates a script that fetches the
        // blob in the page instead.
        shadow.getDownloadListener().onDownloadStart(blob, "UA", null, "text/csv", 10);
        String js = shadow.getLastEvaluatedJavascript();
        assertTrue(js.contains("xhr.open('GET', '" + blob + "', true)"));
        assertTrue(js.contains("'car_hire_export_' + Date.now() + '.csv'"));

        // The script's link hands the blob back as a data-URI.
        shadow.getDownloadListener().onDownloadStart("data:text/csv;base64,YSxiCjEsMgo=", "UA", "",
            "text/csv", 8);
        File[] saved =
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().matches("car_hire_export_\\d+\\.csv"));
        assertEquals("a,b\n1,2\n", new String(Files.readAllBytes(saved[0].toPath())));
        assertEquals("⬇ Saved " + saved[0].getName(), ShadowToast.getTextOfLatestToast());
        // Neither the blob nor the data URI may reach DownloadManager.
        assertEquals(0, downloads().getRequestCount());
    }

    private void pressBack(String pageAnswer) {
        activity.onBackPressed();
        // onBackPressed asks the page by script; this feeds the captured callback the page's
        // answer as the string "true" or "false".
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue(pageAnswer);
    }

    @Test
    public void backHandledByThePageDoesNothingElse() {
        ShadowWebView shadow = shadowOf(webView);
        shadow.pushEntryToHistory("https://localhost/cars");
        shadow.pushEntryToHistory("https://localhost/cars/12");
        // "true" means the page handled back, so there is no goBack, no toast and no finish.
        pressBack("true");
        assertTrue(shadow.getLastEvaluatedJavascript().contains("new Event('nativeBack')"));
        assertEquals(0, shadow.getGoBackInvocations());
        assertNull(ShadowToast.getLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backGoesOneStepWhenAnEarlierPageIsNotALandingPage() {
        ShadowWebView shadow = shadowOf(webView);
        shadow.pushEntryToHistory("https://localhost/cars");
        shadow.pushEntryToHistory("https://localhost/index.html");
        shadow.pushEntryToHistory("https://localhost/cars/12");
        // An earlier entry that is not a landing page lets back go one step, and the shadow
        // history then points at index.html.
        pressBack("false");
        assertEquals(1, shadow.getGoBackInvocations());
        assertEquals("https://localhost/index.html", webView.getOriginalUrl());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void backOverLandingPagesNeedsASecondPressWithin2000ms() {
        ShadowWebView shadow = shadowOf(webView);
        // Upper case, a query string and about:blank are all expected to count as landing pages,
        // so back does not step through them.
        shadow.pushEntryToHistory("https://localhost/INDEX.html?from=app");
        shadow.pushEntryToHistory("about:blank");
        shadow.pushEntryToHistory("https://localhost/cars");

        pressBack("false");
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // Waiting the full 2000 ms ends the window, so the next press only shows the toast again.
        idleFor(2000);
        ShadowToast.reset();
        pressBack("false");
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // At 1999 ms the window is still open, so this third press finishes the activity.
        idleFor(1999);
        pressBack("false");
        assertTrue(activity.isFinishing());
        // On the exit path the WebView never steps back through history.
        assertEquals(0, shadow.getGoBackInvocations());
    }
}
