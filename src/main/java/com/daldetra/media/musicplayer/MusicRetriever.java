/*
 * Holds the list of songs to play, built from a JSON array, and lets callers look up songs by
 * position. prepare replaces the whole list and then writes the static MusicService.mState,
 * Stopped for a fresh load and Playing when isUpdate is true, so it changes state that belongs to
 * the service. getItem and getItemCount read mItems, which is created only in prepare, so prepare
 * must run first. Item is a plain holder for one song and can write itself back out as JSON.
 */
package com.daldetra.media.musicplayer;

import android.content.ContentResolver;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Retrieves and organizes media to play.
public class MusicRetriever {
    final String TAG = "MusicRetriever";

    /**
     * Stored only to be handed back through getContentResolver; prepare does not read it.
     */
    ContentResolver mContentResolver;

    // the items (songs) parsed from the music list
    List<Item> mItems;

    public MusicRetriever(ContentResolver cr) {
        mContentResolver = cr;
    }

    public void prepare(JSONArray mListMusic, boolean isUpdate) {
        // A new list is made on each call, so earlier items are dropped; an empty array leaves an
        // empty list.
        mItems = new ArrayList<Item>();
        for (int i = 0; i < mListMusic.length(); i++) {
            try {
                JSONObject obj = mListMusic.getJSONObject(i);
                Item item = new Item(obj.getString("ID"), obj.getString("IDMUSIC"), obj.getString("DATA"), obj.getString("ARTIST"), obj.getString("TITLE"),
                        obj.getString("ALBUM"), obj.getString("ALBUM_ID"), obj.getLong("DURATION"), obj.getString("ALBUM_IMG"), obj.getString("SINGER_IMG"));
                mItems.add(item);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        // The state is set even when no entry was parsed.
        if (!isUpdate) {
            MusicService.mState = MusicService.State.Stopped;
        } else {
            MusicService.mState = MusicService.State.Playing;
        }
    }

    public ContentResolver getContentResolver() {
        return mContentResolver;
    }

    public Item getItem(int Index) {
        // Returns null only for an empty list; otherwise Index must lie in 0..size-1, or List.get
        // throws IndexOutOfBoundsException.
        return (mItems.size() <= 0) ? null : mItems.get(Index);
    }

    public int getItemCount() {
        return mItems.size();
    }

    public static class Item {

        private String id;
        private String musicId;

        String path;
        String artist;
        String title;
        String album;
        private String albumId;
        long duration;

        String albumImg;
        String singerImg;

        public Item(String id, String musicId, String path, String artist, String title, String album, String albumId, long duration, String albumImg, String singerImg) {
            this.id = id;
            setMusicId(musicId);
            this.path = path;
            this.artist = artist;
            this.title = title;
            this.album = album;
            this.albumId = albumId;
            this.duration = duration;
            this.albumImg = albumImg;
            this.singerImg = singerImg;
        }

        /**
         * The music id is written under MUSICID, not the IDMUSIC key that prepare reads, and
         * albumId is not written.
         */
        public JSONObject toJSONObject() {
            JSONObject obj = new JSONObject();
            try {
                obj.put("ID", id);
                obj.put("MUSICID", musicId);
                obj.put("DATA", path);
                obj.put("ARTIST", artist);
                obj.put("ALBUM", album);
                obj.put("TITLE", title);
                obj.put("DURATION", duration);
                obj.put("SINGER_IMG", singerImg);
                obj.put("ALBUM_IMG", albumImg);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return obj;
        }

        public String getAlbumImg() {
            return albumImg;
        }

        public String getSingerImg() {
            return singerImg;
        }

        public String getPath() {
            return path;
        }

        public String getArtist() {
            return artist;
        }

        public String getTitle() {
            return title;
        }

        public String getAlbum() {
            return album;
        }

        public long getDuration() {
            return duration;
        }

        String getAlbumId() {
            return albumId;
        }

        void setAlbumId(String albumId) {
            this.albumId = albumId;
        }

        String getMusicId() {
            return musicId;
        }

        void setMusicId(String musicId) {
            this.musicId = musicId;
        }
    }
}
