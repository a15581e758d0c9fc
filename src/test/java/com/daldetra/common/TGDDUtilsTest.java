/*
 * Robolectric tests of the TGDDUtils changeUrl action run through Page. The first drives the
 * WebView client through loading the offline page and checks that a customeRedirect call reaches
 * the page once for each page start. The second checks that a non-JSON argument ends in an error
 * result.
 */
package com.daldetra.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebViewClient;

import com.lorvenor.thegioididong.Page;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TGDDUtilsTest {
    @Test
    public void changeUrlRedirectsOnceWhenOfflinePageHasLoaded() throws Exception {
        Page page = new Page();
        WebViewClient before = shadowOf(page.webView).getWebViewClient();
        page.exec("TGDDUtils", "changeUrl", "[\"{\\\"url\\\":\\\"https://example.test/sale\\\"}\"]");
        // The new WebViewClient appears only after queued work runs, so the looper is idled until
        // the client differs from the one seen before the call.
        while (shadowOf(page.webView).getWebViewClient() == before) {
            Page.idle();
        }
        assertEquals(Page.OFFLINE, shadowOf(page.webView).getLastLoadedUrl());

        // The WebView's part: the offline page starts (cordova.js opens the bridge) and finishes.
        WebViewClient client = shadowOf(page.webView).getWebViewClient();
        client.onPageStarted(page.webView, Page.OFFLINE, null);
        page.openBridge();
        client.onPageFinished(page.webView, Page.OFFLINE);
        assertEquals("javascript:customeRedirect({\"data\":\"https:\\/\\/example.test\\/sale\"})",
                page.awaitMessage("customeRedirect").substring(1));
        // Drains the messages seen so far, so the next check sees only what the second
        // onPageFinished sends.
        page.received();
        client.onPageFinished(page.webView, Page.OFFLINE);
        assertFalse(page.received().contains("customeRedirect"));

        // A fresh page start with the bridge reopened makes the next finish send customeRedirect
        // again.
        client.onPageStarted(page.webView, Page.OFFLINE, null);
        page.openBridge();
        client.onPageFinished(page.webView, Page.OFFLINE);
        assertTrue(page.received().contains("customeRedirect"));
    }

    @Test
    public void changeUrlWithArgumentThatIsNotJsonReachesErrorCallback() throws Exception {
        Page page = new Page();
        String result = page.result(page.exec("TGDDUtils", "changeUrl", "[\"not json\"]"));
        assertTrue(result, result.startsWith("F09 "));
    }
}
