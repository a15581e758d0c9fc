package com.daldetra.media.musicplayer;

import android.app.ActivityManager;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.InputStream;
import java.net.URL;

public class UtilFunctions {

	/**
	 * True when a service with this class name is among the running services.
	 */
	public static boolean isServiceRunning(String className, Context context) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (className.equals(service.service.getClassName()))
				return true;
		}
		return false;
	}

	// Big notification views exist from API 16 (Jelly Bean).
	public static boolean currentVersionSupportBigNotification() {
		return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN;
	}

	/**
	 * The album's art from MediaStore's album-art content URI; null when there is none.
	 */
	public static Bitmap getAlbumart(Context context, long albumId) {
		Uri uri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId);
		try {
			ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "r");
			if (pfd == null)
				return null;
			Bitmap bitmap = BitmapFactory.decodeFileDescriptor(pfd.getFileDescriptor());
			pfd.close();
			return bitmap;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Downloads and decodes an image; null on failure.
	 */
	public static Bitmap getBitmapImg(String src) {
		try {
			InputStream input = new URL(src).openStream();
			Bitmap bitmap = BitmapFactory.decodeStream(input);
			input.close();
			return bitmap;
		} catch (Exception e) {
			return null;
		}
	}
}
