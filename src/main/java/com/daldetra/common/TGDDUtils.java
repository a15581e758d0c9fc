/*
 * Lets JavaScript, through the "changeUrl" action, have a value handed back after the app's start
 * page reloads. initialize keeps the Cordova interface and web view in static fields so the static
 * sendJavascript can reach the web view without a plugin instance. execute parses the request on a
 * worker thread, then posts to the view's thread, installs a WebViewClient that watches page
 * loads, and reloads index.html. When that load finishes, the value is passed to the global
 * JavaScript function named by gECB.
 */
package com.daldetra.common;

import android.graphics.Bitmap;
import android.util.Log;
import android.webkit.WebView;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TGDDUtils extends CordovaPlugin {
	static CordovaInterface globalCordova;
	static CordovaWebView globalWebview;
	static String gECB = "customeRedirect";
	WebView webView;
	/**
	 * Cleared at each page start and set once the value is delivered, so onPageFinished forwards
	 * it at most once per started load.
	 */
	private boolean isRedirected = false;
	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		globalWebview = webView;
		globalCordova = cordova;
		super.initialize(cordova, webView);
	}
	/**
	 * @return true if action is executed
	 * @throws JSONException
	 */
	@Override
	public boolean execute(final String action, final JSONArray data, final CallbackContext callbackContext) throws JSONException {
		// data[0] must be a JSON string with a "url" key; bad JSON or a missing key is reported
		// through callbackContext.error, and no success callback is sent on this path.
		if(action.equals("changeUrl")){
			cordova.getThreadPool().execute(new Runnable(){
                @Override
                public void run() {
                    try{
            			// get parameter
            			JSONObject jsonObj = new JSONObject(data.getString(0));
            			final String param = jsonObj.getString("url");
            			webView = (WebView)globalWebview.getView();
            			// WebView methods must run on the view's own thread, so the client swap
            			// and reload are posted there; the client is installed before loadUrl so
            			// that this load is observed.
            			globalWebview.getView().post(new Runnable() {
            		        @Override
            		        public void run() {
            		        	webView.setWebViewClient(new SystemWebViewClient((SystemWebViewEngine) globalWebview.getEngine()){
            		        	    @Override
            		        	    public void onPageStarted(WebView view, String url, Bitmap favicon){
            		        	    	super.onPageStarted(view,url,favicon);
            		        	    	isRedirected = false;

            		        	    }
            		        		// once the page has loaded, hand 'param' to the JavaScript callback a single time
            		        	    @Override
            		        	    public void onPageFinished(WebView view, String url){  
            		        	    	super.onPageFinished(view,url);
            		        	    	
            		        	        // An empty url is never forwarded. For url "page2" the web
            		        	        // view receives
            		        	        // javascript:customeRedirect({"data":"page2"}).
            		        	        if(!isRedirected && !param.isEmpty()){
            		        	        	// send result
            							JSONObject obj = new JSONObject();
            							try {
            								obj.put("data", param);
            							} catch (JSONException e) {
            								e.printStackTrace();
            							}								
            							sendJavascript(obj);
            							isRedirected = true;
            		        	        }
            		        	    }
            		        	});
            		        	globalWebview.loadUrl("file:///android_asset/www/index.html");
        		        	}
        		    	});
                    } catch (Exception ex) {
                        callbackContext.error(ex.getMessage());
                    }
                }
            });
			return true;
		}
		return false;
	}	


	public static void sendJavascript(JSONObject _json) {

		// The JSON text is inlined as the single argument of the named JavaScript function.
		String _d = "javascript:" + gECB + "(" + _json.toString() + ")";		
		Log.v("TGDDUtils", "sendJavascript: " +_d);
		if (gECB != null && globalWebview != null) {
			globalWebview.sendJavascript(_d);
		}
	}
}
