/*
 * Exposes local music listing and playback control to JavaScript. execute dispatches on the action
 * name and runs every request on Cordova's thread pool: file actions go through GetLocalMusic,
 * playback commands reach MusicService as intents carrying its ACTION_ constants, and status
 * queries read the service's static player and state fields directly. Most replies go through the
 * request's callbackContext, while sendJavascript calls the global JavaScript function whose name
 * the latest playMusic request stored, using the web view kept in a static field by initialize.
 */
package com.daldetra.media;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.daldetra.media.getmediainfo.GetLocalMusic;
import com.daldetra.media.musicplayer.MusicService;
import com.daldetra.media.musicplayer.UtilFunctions;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova plugin for listing local music files and controlling the music playback service.
 */
public class TGDDMedia extends CordovaPlugin {
	protected Context context = null;
	protected Activity activity = null;
	/**
	 * Name of the JavaScript function that sendJavascript calls; set by each playMusic request and
	 * null until the first one.
	 */
	private static String gECB;
	private static CordovaWebView gWebView;

	/**
	 * Sets the context of the Command. This can then be used to do things like
	 * get file paths associated with the Activity.
	 * 
	 * @param cordova The context of the main
	 *            Activity.
	 * @param webView The CordovaWebView Cordova
	 *            is running in.
	 */
	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		// Read after super.initialize, because that call is what sets this.webView.
		gWebView=this.webView;
		context = this.cordova.getActivity().getApplicationContext();
		activity = this.cordova.getActivity();
	}

	/**
	 * Executes the request.
	 * 
	 * @param action
	 *            The action to execute.
	 * @param data
	 *            JSONArry of arguments for the plugin.
	 * @param callbackContext
	 *            The callback is used if the plugin is asynchronous.
	 * @return True if the action was valid, false if not.
	 * @throws JSONException
	 */
	@Override
	public boolean execute(final String action, final JSONArray data, final CallbackContext callbackContext) throws JSONException {
        // Built on every call, whatever the action, although only the file actions use it.
        final GetLocalMusic getLocalMusic = new GetLocalMusic(activity);
		boolean result = true;
		if (action.equals("getLocalFiles")) {
			cordova.getThreadPool().execute(new Runnable() {
				@Override
				public void run() {
					try {
						callbackContext.success(getLocalMusic.getList());
					} catch (Exception ex) {
						callbackContext.error(ex.getMessage());
					}
				}
			});
		} else if (action.equals("update")) {
			cordova.getThreadPool().execute(new Runnable() {
				@Override
				public void run() {
					try {
						// data[0] is the file path; update and delete catch their own failures and
						// report them inside the returned object, so this error branch mainly
						// covers a missing argument.
						callbackContext.success(getLocalMusic.update(data.getString(0)));
					} catch (Exception ex) {
						callbackContext.error(ex.getMessage());
					}
				}
			});
		} else if (action.equals("delete")) {
			cordova.getThreadPool().execute(new Runnable() {
				@Override
				public void run() {
					try {
						// Same pattern as update: the reply object's "result" says whether a
						// MediaStore row was removed.
						callbackContext.success(getLocalMusic.delete(data.getString(0)));
					} catch (Exception ex) {
						callbackContext.error(ex.getMessage());
					}
				}
			});
		} else if (action.equals("playMusic")){
			try {
				cordova.getThreadPool().execute(new Runnable() {
					@Override
					public void run() {
						try {
							// data[0] is a JSON string whose callback, listMusic, index, isUpdate,
							// random and repeat keys must all be present, because the org.json
							// getters throw on a missing key and the request then fails through
							// callbackContext.error.
							final Intent intent = new Intent(context,
									MusicService.class);
							
							// get ECallback
							JSONObject jsonObj = new JSONObject(data.getString(0));
							gECB = jsonObj.getString("callback");
							
							intent.putExtra("listmusics", jsonObj.getString("listMusic"));
							// An empty index string leaves the "index" extra unset; a non-empty
							// one must parse as an integer or the request fails.
							if(jsonObj.getString("index") != null && !jsonObj.getString("index").isEmpty()){
								intent.putExtra("index", jsonObj.getInt("index"));
							}
							intent.putExtra("isUpdate", jsonObj.getBoolean("isUpdate"));
							intent.putExtra("random", jsonObj.getString("random"));
							intent.putExtra("repeat", jsonObj.getString("repeat"));
							intent.setAction(MusicService.ACTION_PLAY);
							// startService only hands the intent over, so success here means the
							// command was sent, not that playback has begun.
							activity.startService(intent);
							callbackContext.success();
						} catch (Exception ex) {
							callbackContext.error(ex.getMessage());
						}
					}
				});
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}else if (action.equals("replayMusic")){
			// Sends ACTION_PLAY without any list or options, unlike playMusic.
			Runnable replayRunable = new Runnable() {
				@Override
				public void run() {
					try {
						final Intent intent = new Intent(context,
								MusicService.class);
						intent.setAction(MusicService.ACTION_PLAY);
						activity.startService(intent);
						callbackContext.success();
					} catch (Exception ex) {
						callbackContext.error(ex.getMessage());
					}
				}
			};
			synchronized(replayRunable){
				cordova.getThreadPool().execute(replayRunable);
			}
		}else if (action.equals("pauseMusic")){
			cordova.getThreadPool().execute(new Runnable() {
				@Override
				public void run() {
					try {
						final Intent intent = new Intent(context,
								MusicService.class);
						intent.setAction(MusicService.ACTION_PAUSE);
						activity.startService(intent);
						
						callbackContext.success();
					} catch (Exception ex) {
						callbackContext.error(ex.getMessage());
					}
				}
			});
		}else if (action.equals("nextMusic")){
			cordova.getThreadPool().execute(new Runnable() {
				@Override
				public void run() {
					try {
						final Intent intent = new Intent(context,
								MusicService.class);
						intent.setAction(MusicService.ACTION_NEXT);
						activity.startService(intent);
						
						callbackContext.success();
					} catch (Exception ex) {
						callbackContext.error(ex.getMessage());
					}
				}
			});
		}else if (action.equals("previousMusic")){
			cordova.getThreadPool().execute(new Runnable() {
				@Override
				public void run() {
					try {
						final Intent intent = new Intent(context,
								MusicService.class);
						intent.setAction(MusicService.ACTION_PREVIOUS);
						activity.startService(intent);
						
						callbackContext.success();
					} catch (Exception ex) {
						callbackContext.error(ex.getMessage());
					}
				}
			});
		}else if (action.equals("stopMusic")){
			cordova.getThreadPool().execute(new Runnable() {
				@Override
				public void run() {
					try {
						final Intent intent = new Intent(context,
								MusicService.class);
						intent.setAction(MusicService.ACTION_STOP);
						activity.startService(intent);
						
						callbackContext.success();
					} catch (Exception ex) {
						callbackContext.error(ex.getMessage());
					}
				}
			});
		}else if (action.equals("getCurrentPlayMusicInfo")){
			
			cordova.getThreadPool().execute(new Runnable() {
				@Override
				public void run() {
					try {
						JSONObject obj = new JSONObject();
						// When the service is not running the reply is an empty object rather than
						// an error, so callers must check for missing keys.
						boolean isServiceRunning = UtilFunctions.isServiceRunning(MusicService.class.getName(),context);
						if(isServiceRunning){
							obj.put("currentMusic", MusicService.playingItem.toJSONObject());
							obj.put("duration",MusicService.mPlayer.getDuration());
							obj.put("currentTime",MusicService.mPlayer.getCurrentPosition());
							obj.put("index",MusicService.Index);
							obj.put("status",MusicService.mState);
						}					
						callbackContext.success(obj);
					} catch (Exception ex) {
						callbackContext.error(ex.getMessage());
					}
				}
			});
		}else if (action.equals("getCurrentTime")){
			
			Runnable getDurationRunable =  new Runnable(){
				@Override
				public void run() {
					JSONObject obj = new JSONObject();
					try {
						// Duration and position are reported only while playing; a missing player
						// or any other state yields zeros.
						if(MusicService.mPlayer == null || MusicService.mState != MusicService.State.Playing){
							obj.put("duration",0);
							obj.put("currentTime",0);
							obj.put("currentBuffer",0);
						}else{
							obj.put("duration",MusicService.mPlayer.getDuration());
							obj.put("currentTime",MusicService.mPlayer.getCurrentPosition());
							obj.put("currentBuffer",MusicService.currentBuffer);
						}						
						callbackContext.success(obj);
					} catch (Exception e) {
						// Any failure also yields zeros and a success callback, so this action
						// never reports an error.
						try {
							obj.put("duration",0);
							obj.put("currentTime",0);
							obj.put("currentBuffer",0);
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
						callbackContext.success(obj);
					}
				}
			};
			synchronized(getDurationRunable){
				cordova.getThreadPool().execute(getDurationRunable);
			}
		}else if (action.equals("seekTo")){
			Runnable seekToRunable =  new Runnable(){
				@Override
				public void run() {
					try {
						boolean isServiceRunning = UtilFunctions.isServiceRunning(MusicService.class.getName(),context);
						// When no service runs, JavaScript receives the error text "Stoped".
						if(isServiceRunning){
							// data[0] is the target position in milliseconds, as
							// MediaPlayer.seekTo expects.
							MusicService.mPlayer.seekTo(data.getInt(0));
							callbackContext.success();
						}else{
							callbackContext.error("Stoped");
						}
					} catch (Exception ex) {
						callbackContext.error(ex.getMessage());
					}
				}
			};
			synchronized(seekToRunable){
				cordova.getThreadPool().execute(seekToRunable);
			}
		}
		else {
			// Unknown actions return false, which Cordova reports to JavaScript as an invalid
			// action.
			result = false;
		}
		return result;
	}	
	public static void sendJavascript(JSONObject _json) {
		// The stored callback name and the JSON are joined into a javascript: URL; nothing is sent
		// until a playMusic request has set gECB.
		String _d = "javascript:" + gECB + "(" + _json.toString() + ")";		
		if (gECB != null && gWebView != null) {
			gWebView.sendJavascript(_d);
		}
	}
}
