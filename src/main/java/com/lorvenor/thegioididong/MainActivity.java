/*
 * Hosts the Cordova web view for a remote site and falls back to the bundled offline page when
 * that site cannot be reached. On create it installs a web view client whose error handler retries
 * the remote URL while a network is up. It then starts a background TCP probe to the host on port
 * 443, and the probe's result picks the first page to load. Both error handlers share countReload,
 * which is never reset. Any exception in setup or error handling loads the offline page through
 * onCatch.
 */
package com.lorvenor.thegioididong;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.apache.cordova.whitelist.WhitelistPlugin;

public class MainActivity extends CordovaActivity {
	private boolean isPageFinish = false;
	/**
	 * With 3, errors one to three while online reload launchUrl; on the fourth error countReload
	 * is 4 > 3, so urlOffline loads from then on.
	 */
	private int maxCountReload = 3;
	private int countReload = 0;
	private String urlOffline = "file:///android_asset/www/index.html";
	private Context context;
	private WebView myWebView;

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {

			super.onCreate(savedInstanceState);

			super.init();

			context = this;

			// Set before the probe starts, because onPostExecute and both error handlers read this
			// value.
			launchUrl = "https://tgddapp2016.thegioididong.com";

			ConfigXmlParser configXmlParser = new ConfigXmlParser();
			configXmlParser.parse(this);

			// Declare CordovaPlugin
			CordovaPlugin whitelistPlugin = new WhitelistPlugin(this);

			// Declare PluginEntry
			PluginEntry whitelist = new PluginEntry("whiteList", whitelistPlugin);

			// Add pluginEntry to this parser only; config.xml's Whitelist feature registers the plugin
			configXmlParser.getPluginEntries().add(whitelist);

			// The cast only works after init() has created appView on the system web view engine.
			myWebView = (WebView) appView.getView();

			// Subclassing SystemWebViewClient keeps the engine's handling for every callback not
			// overridden here.
			myWebView.setWebViewClient(new SystemWebViewClient((SystemWebViewEngine) appView.getEngine()) {

				@Override
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
					try {
						Log.e("LOAD PAGE ERROR", "LOAD PAGE ERROR : " + errorCode + "|" + description + "|" + failingUrl);

						if (isOnline(context)) { // có kết nối internet
							countReload++;
							if (countReload <= maxCountReload) { // số lần cho
																	// phép
																	// load_page
																	// lại
																	// (url)
								loadUrl(launchUrl);
							} else {
								loadUrl(urlOffline);
							}
						} else {
							loadUrl(urlOffline);
						}
					} catch (Exception ex) {
						onCatch();
					}
				}
			});

			String domainName = launchUrl.replace("https://", "");
			domainName = domainName.replace("http://", "");

			// Port 443 matches the https scheme. The connect runs off the UI thread, and
			// onPostExecute then loads a page on the UI thread.
			new AsyncReachable(domainName, 443).execute();
		} catch (Exception e) {
			onCatch();
		}
	}

	/**
	 * Reachability probe: it returns true only if a TCP connect to the host succeeds within
	 * timeoutMS.
	 */
	public class AsyncReachable extends AsyncTask<Void, Void, Boolean> {

		String serverAddress;
		int serverTCPport;
		Socket socket;
		boolean connected = false;
		int timeoutMS = 500;

		public AsyncReachable(String serverAddress, int serverTCPport) {
			this.serverAddress = serverAddress;
			this.serverTCPport = serverTCPport;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {
			try {
				socket = new Socket();
				SocketAddress socketAddress = new InetSocketAddress(serverAddress, serverTCPport);
				// A timeout, a refused connection or an unresolved host throws IOException, which
				// leaves the result false.
				socket.connect(socketAddress, timeoutMS);
				if (socket.isConnected()) {
					connected = true;
					socket.close();
				}
			} catch (IOException e) {
				connected = false;
			} finally {
				socket = null;
			}
			return connected;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			try {
				// The remote URL loads only when the probe succeeded and an active network is
				// still connected. Every other path loads the offline page.
				if (result) {
					if (isOnline(context)) {

						loadUrl(launchUrl);
					} else {
						loadUrl(urlOffline);
					}
				} else {
					loadUrl(urlOffline);
				}
			} catch (Exception ex) {
				loadUrl(urlOffline);
			}
		}
	}

	/**
	 * Returns false when there is no active network or when the lookup throws.
	 */
	public boolean isOnline(Context context) {
		boolean check;
		try {
			ConnectivityManager connMgr = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
			check = (networkInfo != null && networkInfo.isConnected());
		} catch (Exception ex) {
			check = false;
		}
		return check;
	}

	/**
	 * Same retry rule as the client's handler, sharing the same countReload counter.
	 */
	@Override
	public void onReceivedError(int errorCode, String description, String failingUrl) {
		try {
			Log.e("LOAD PAGE ERROR", "LOAD PAGE ERROR : " + errorCode + "|" + description + "|" + failingUrl);

			if (isOnline(this.context)) { // có kết nối internet
				countReload++;
				if (countReload <= maxCountReload) { // số lần cho phép
														// load_page lại
														// (url)
					super.loadUrl(launchUrl);
				} else {
					super.loadUrl(urlOffline);
				}
			} else {
				super.loadUrl(urlOffline);
			}
		} catch (Exception ex) {
			onCatch();
		}
	}

	public void onCatch() {
		super.loadUrl(urlOffline);
	}

}
