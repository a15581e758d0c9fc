package com.lorvenor.thegioididong;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import org.apache.cordova.ExposedJsApi;
import org.robolectric.Robolectric;

/**
 * Starts MainActivity and plays the web page's side of Cordova's bridge, as cordova.js does:
 * it opens the bridge, calls plugin actions and reads what Cordova sends to the page.
 */
public class Page {
    public static final String OFFLINE = "file:///android_asset/www/index.html";

    public final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    public final WebView webView = activity.findViewById(100);
    private final StringBuilder received = new StringBuilder();
    private ExposedJsApi bridge;
    private int secret;
    private int nextCallbackId;

    /** Waits until the launch probe has loaded a page, then opens the bridge. */
    public Page() throws Exception {
        awaitLoad();
        openBridge();
    }

    public String awaitLoad() throws InterruptedException {
        for (int i = 0; i < 500 && shadowOf(webView).getLastLoadedUrl() == null; i++) {
            idle();
        }
        return shadowOf(webView).getLastLoadedUrl();
    }

    /** cordova.js's gap_init prompt: enables the bridge and returns its secret. */
    public void openBridge() throws Exception {
        JsPromptResult result = new JsPromptResult(r -> { });
        shadowOf(webView).getWebChromeClient().onJsPrompt(webView, OFFLINE, "0", "gap_init:0", result);
        secret = Integer.parseInt(result.getStringResult());
        bridge = (ExposedJsApi) shadowOf(webView).getJavascriptInterface("_cordovaNative");
    }

    /** Calls a plugin action with its JSON arguments; returns the callback id. */
    public String exec(String service, String action, String args) throws Exception {
        String callbackId = service + nextCallbackId++;
        append(bridge.exec(secret, service, action, callbackId, args));
        return callbackId;
    }

    /** Waits for the callback's result and returns it as the page gets it, e.g. "S01 id [..]". */
    public String result(String callbackId) throws Exception {
        return awaitMessage(" " + callbackId + " ");
    }

    /** Waits for the callback's result and returns its payload alone, e.g. the JSON. */
    public String payload(String callbackId) throws Exception {
        return result(callbackId).substring(callbackId.length() + 5);
    }

    /** Waits for a message that holds the text, and returns that message. */
    public String awaitMessage(String text) throws Exception {
        for (int i = 0; i < 500; i++) {
            append(bridge.retrieveJsMessages(secret, false));
            for (String message : received.toString().split("\n")) {
                if (message.contains(text)) {
                    return message;
                }
            }
            idle();
        }
        throw new AssertionError("no message with " + text + " in " + received);
    }

    /** Every message received since the last call, one a line. */
    public String received() throws Exception {
        append(bridge.retrieveJsMessages(secret, false));
        String all = received.toString();
        received.setLength(0);
        return all;
    }

    private void append(String encoded) {
        // Each message is "<length> <payload>"; a trailing '*' says more are queued.
        while (encoded != null && encoded.length() > 0 && !encoded.equals("*")) {
            int space = encoded.indexOf(' ');
            int end = space + 1 + Integer.parseInt(encoded.substring(0, space));
            received.append(encoded, space + 1, end).append('\n');
            encoded = encoded.substring(end);
        }
    }

    public static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(10);
    }
}
