/*
 * Answers MediaStore calls in tests. register installs the provider under the media authority, and
 * addSong inserts rows that query and delete then read and change. openFile serves the files put
 * in albumArt, keyed by the id at the end of the URI.
 */
package com.daldetra.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;

/**
 * Test helper: the device's MediaStore provider ("media" authority), which Robolectric lacks.
 * Audio rows live in an in-memory SQLite table; album art comes from files by album id.
 */
public class MediaProvider extends ContentProvider {
    /**
     * Tests fill this map before art is asked for; an album id missing from it makes openFile
     * throw FileNotFoundException.
     */
    public final Map<Long, File> albumArt = new HashMap<>();
    private SQLiteDatabase db;

    /**
     * Robolectric creates the provider and runs onCreate, so db exists before any addSong call.
     */
    public static MediaProvider register() {
        return Robolectric.setupContentProvider(MediaProvider.class, "media");
    }

    /**
     * Every row gets duration 1000, album_id 7 and size 2048; only title, path and is_music vary.
     * Artist and display name are built from the title, so "One" gives "Artist One" and "One.mp3".
     */
    public void addSong(String title, String data, int isMusic) {
        ContentValues values = new ContentValues();
        values.put("artist", "Artist " + title);
        values.put("title", title);
        values.put("_data", data);
        values.put("_display_name", title + ".mp3");
        values.put("duration", 1000);
        values.put("album", "Album");
        values.put("album_id", 7);
        values.put("_size", 2048);
        values.put("is_music", isMusic);
        db.insert("audio", null, values);
    }

    @Override
    public boolean onCreate() {
        // A null path gives an in-memory database that lasts only as long as this provider
        // instance.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, artist TEXT, title TEXT, _data TEXT,"
                + " _display_name TEXT, duration INTEGER, album TEXT, album_id INTEGER, _size INTEGER, is_music INTEGER)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The URI is ignored: every query reads the one audio table with the caller's projection,
        // selection and order.
        return db.query("audio", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete("audio", selection, selectionArgs);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = albumArt.get(ContentUris.parseId(uri));
        if (file == null) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
