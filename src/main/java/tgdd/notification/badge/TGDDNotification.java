/*
 * A Cordova plugin that handles a single action, setBadge, which sets the count shown on the app's
 * launcher icon through ShortcutBadger. initialize stores the web view, activity and application
 * context in static fields, and the badge task later reads the context from there. execute returns
 * true for setBadge, so Cordova treats the call as handled, and false for any other action.
 */
package tgdd.notification.badge;

import android.app.Activity;
import android.content.Context;

import me.leolin.shortcutbadger.ShortcutBadgeException;
import me.leolin.shortcutbadger.ShortcutBadger;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

public class TGDDNotification extends CordovaPlugin {
    private static CordovaWebView webView = null;
    static Activity activity;

    protected static Context context = null;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        // This copies super.webView, which super.initialize has just set, so the call above must
        // run first.
        TGDDNotification.webView = super.webView;
        context = this.cordova.getActivity().getApplicationContext();
        activity = this.cordova.getActivity();
    }

    @Override
    public boolean execute(String action, final JSONArray data, final CallbackContext callbackContext) throws JSONException {
        if (action.equals("setBadge")) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    int badgeCount = 0;
                    try {
                        // Value 0 of data is read as a string and then parsed; text such as "abc"
                        // or a missing entry leaves badgeCount at 0.
                        badgeCount = Integer.parseInt(data.getString(0));
                    } catch (NumberFormatException e) {
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    try {
                        ShortcutBadger.applyCountOrThrow(context, badgeCount);
                    } catch (ShortcutBadgeException e) {
                        e.printStackTrace();
                    }


                    // Success is sent in every case, even when applyCountOrThrow threw.
                    callbackContext.success();
                }
            });
            // Returns before the task has run; the result reaches JavaScript later through
            // callbackContext.
            return true;
        }

        return false;
    }
}
