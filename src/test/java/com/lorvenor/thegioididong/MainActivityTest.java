/*
 * Robolectric tests that start MainActivity through Page and check which URL its WebView loads:
 * the launch URL or the bundled offline page. The choice depends on a reachability probe, the
 * device's network state and a count of load errors. Each test builds a fresh Page. probe runs the
 * activity's AsyncReachable against a local port and returns the last loaded URL. setOffline
 * removes the active network so that the activity sees no connection.
 */
package com.lorvenor.thegioididong;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.webkit.WebViewClient;

import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The assertions compare the WebView's last loaded URL with this string, so it must match the
     * activity's launch URL exactly.
     */
    static final String LAUNCH = "https://tgddapp2016.thegioididong.com";

    @Test
    public void startLoadsOfflinePageWhenLaunchHostIsUnreachable() throws Exception {
        Page page = new Page();
        assertEquals(Page.OFFLINE, page.awaitLoad());
        // Cordova is set up with config.xml's plugins: the page reaches them by service name.
        page.result(page.exec("TGDDNotification", "setBadge", "[\"1\"]"));
    }

    @Test
    public void startLoadsLaunchUrlOnlyWhenProbeConnectsAndDeviceIsOnline() throws Exception {
        Page page = new Page();
        try (ServerSocket server = new ServerSocket(0)) {
            assertEquals(LAUNCH, probe(page, server.getLocalPort()));
            // The port still accepts connections, so the switch to OFFLINE comes only from the
            // missing network.
            setOffline(page);
            assertEquals(Page.OFFLINE, probe(page, server.getLocalPort()));
        }
    }

    @Test
    public void loadErrorsRetryLaunchUrlThreeTimesThenShowOfflinePage() throws Exception {
        Page page = new Page();
        WebViewClient client = shadowOf(page.webView).getWebViewClient();
        // Each of the first three errors reloads LAUNCH; the fourth, below, gives up and shows
        // OFFLINE.
        for (int i = 0; i < 3; i++) {
            client.onReceivedError(page.webView, -2, "host lookup", LAUNCH);
            assertEquals(LAUNCH, shadowOf(page.webView).getLastLoadedUrl());
        }
        client.onReceivedError(page.webView, -2, "host lookup", LAUNCH);
        assertEquals(Page.OFFLINE, shadowOf(page.webView).getLastLoadedUrl());

        // Cordova's own error callback (a load timeout) shares the same count.
        page.activity.onReceivedError(-6, "timeout", LAUNCH);
        // The count is not reset, so this fifth error also stays on OFFLINE.
        assertEquals(Page.OFFLINE, shadowOf(page.webView).getLastLoadedUrl());
    }

    @Test
    public void loadErrorWhileOfflineShowsOfflinePageAtOnce() throws Exception {
        Page page = new Page();
        // While online, a single error only retries LAUNCH.
        page.activity.onReceivedError(-6, "timeout", LAUNCH);
        assertEquals(LAUNCH, shadowOf(page.webView).getLastLoadedUrl());
        setOffline(page);
        page.activity.onReceivedError(-6, "timeout", LAUNCH);
        assertEquals(Page.OFFLINE, shadowOf(page.webView).getLastLoadedUrl());
        // The WebViewClient's error path also shows OFFLINE at once while offline, not just
        // Cordova's callback.
        page.activity.loadUrl(LAUNCH);
        shadowOf(page.webView).getWebViewClient().onReceivedError(page.webView, -2, "offline", LAUNCH);
        assertEquals(Page.OFFLINE, shadowOf(page.webView).getLastLoadedUrl());
    }

    private static String probe(Page page, int port) throws Exception {
        // get() blocks until the background check ends; idle() then runs the main-thread step, so
        // the load it triggers is recorded before the URL is read.
        page.activity.new AsyncReachable("127.0.0.1", port).execute().get();
        Page.idle();
        return shadowOf(page.webView).getLastLoadedUrl();
    }

    private static void setOffline(Page page) {
        ConnectivityManager cm = (ConnectivityManager) page.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With a null active network, the activity treats the device as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
    }
}
