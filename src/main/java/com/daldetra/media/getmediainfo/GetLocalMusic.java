/*
 * Wraps MediaStore access for the media plugin: listing music on external storage, asking the
 * media scanner to index a file, and deleting a file's MediaStore row. Each method uses the
 * Activity given to the constructor for its content resolver or broadcast, and returns JSON ready
 * to pass to a Cordova callback.
 */
package com.daldetra.media.getmediainfo;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetLocalMusic {
	private Activity activity;

	
	public JSONArray getList(){
		
		// Keeps only rows the media store flags as music.
		String selection = MediaStore.Audio.Media.IS_MUSIC + " != 0";
		String[] projection = {
				BaseColumns._ID,
				MediaStore.Audio.Media.ARTIST,
				MediaStore.Audio.Media.TITLE,
				MediaStore.Audio.Media.DATA,                
				MediaStore.Audio.Media.DISPLAY_NAME,
				MediaStore.Audio.Media.DURATION,
				MediaStore.Audio.Media.ALBUM,
				MediaStore.Audio.Media.ALBUM_ID,      
				MediaStore.Audio.Media.SIZE
				};
		Cursor cursor = activity.getContentResolver().query( 
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
				projection,  
				selection, 
				null, 
				null); 
		JSONArray jsonArray = new JSONArray();
		try {
			// Column indices follow the projection order, so 1 is ARTIST and 8 is SIZE; _ID at 0
			// is not copied, and every entry gets the fixed ID "musiclocal".
			while (cursor.moveToNext()) {
				JSONObject obj = new JSONObject();
				obj.put("ID","musiclocal"); 
				obj.put("ARTIST",cursor.getString(1)); 
				obj.put("TITLE", cursor.getString(2));
				obj.put("DATA", cursor.getString(3));                                
				obj.put("DISPLAY_NAME", cursor.getString(4));                
				obj.put("DURATION", cursor.getString(5));				
				obj.put("ALBUM", cursor.getString(6));	
				obj.put("ALBUM_ID", cursor.getString(7));				
				obj.put("SIZE", cursor.getString(8));
				jsonArray.put(obj);
			}
			return jsonArray;
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			cursor.close();
		}
		return jsonArray;
	}

	
	public GetLocalMusic(Activity activity) {
		super();
		this.activity = activity;
	}
	
	/*
	 * Update
	 */
	public JSONObject update(String path){
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject();
			// The broadcast only queues a scan, so result true means the request was sent, not
			// that scanning finished.
			activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse(path)));
			jsonObject.put("result", true);
		} catch (Exception e) {
			try {
				jsonObject.put("result", false);
				jsonObject.put("error", e.getMessage());
			} catch (JSONException e1) {
			}
		}
		return jsonObject;
	}
	/**
	 * Delete 
	 */
	public JSONObject delete(String path){
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject();
			path = path.replace("file://", "");
			int result = activity.getContentResolver().delete(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    MediaStore.MediaColumns.DATA + "=?",
                    new String[]{ path }
            );
			// result is the number of deleted rows; zero means no row matched the path.
			if(result > 0){
				jsonObject.put("result", true);
			}else{
				jsonObject.put("result", false);
			}
		} catch (Exception e) {
			try {
				jsonObject.put("result", false);
				jsonObject.put("error", e.getMessage());
			} catch (JSONException e1) {
			}
		}
		return jsonObject;
	}
	
}
