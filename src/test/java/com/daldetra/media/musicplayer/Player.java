package com.daldetra.media.musicplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.lorvenor.thegioididong.Page;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Test helper: the page calls TGDDMedia's actions; this plays Android's part in running
 * MusicService (starting it with the intents TGDDMedia asked for, media info for the player).
 */
class Player {
    final Page page = new Page();
    ServiceController<MusicService> controller;
    MusicService service;
    private int startId;

    Player() throws Exception {
        // MusicService keeps its player and song in static fields; clear what an earlier test left.
        MusicService.mPlayer = null;
        MusicService.playingItem = null;
        MusicService.Index = 0;
    }

    /** Takes the device offline, so that the notification's art is set at once, not by a download thread. */
    void offline() {
        shadowOf((ConnectivityManager) page.activity.getSystemService(Context.CONNECTIVITY_SERVICE)).clearAllNetworks();
    }

    /** A song of the list, as the page gives it; its path is made playable unless it is "missing". */
    static JSONObject song(String title, String path) throws Exception {
        if (!path.contains("missing")) {
            if (!path.startsWith("http")) {
                path = File.createTempFile("song" + title, ".mp3").getPath();
            }
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(180000, 0));
        }
        return new JSONObject().put("ID", "id-" + title).put("IDMUSIC", "m-" + title).put("DATA", path)
                .put("ARTIST", "Singer " + title).put("TITLE", title).put("ALBUM", "Album").put("ALBUM_ID", "7")
                .put("DURATION", 180000).put("ALBUM_IMG", "").put("SINGER_IMG", "");
    }

    /** Songs "A", "B", "C", ... with local files. */
    static JSONArray songs(int count) throws Exception {
        JSONArray list = new JSONArray();
        for (int i = 0; i < count; i++) {
            list.put(song(String.valueOf((char) ('A' + i)), "/local"));
        }
        return list;
    }

    /** playMusic as the page calls it. */
    void play(JSONArray list, int index, String random, String repeat) throws Exception {
        JSONObject arg = new JSONObject().put("callback", "cb").put("listMusic", list.toString()).put("index", index)
                .put("isUpdate", false).put("random", random).put("repeat", repeat);
        page.result(page.exec("TGDDMedia", "playMusic", new JSONArray().put(arg.toString()).toString()));
        deliver();
    }

    /** An action without arguments, as the page calls it. */
    void action(String action) throws Exception {
        page.result(page.exec("TGDDMedia", action, "[]"));
        deliver();
    }

    /** Android's part: starts MusicService with the intent that was asked for, and lets the player prepare. */
    void deliver() throws Exception {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (controller == null) {
            controller = Robolectric.buildService(MusicService.class, intent).create();
            service = controller.get();
        }
        controller.withIntent(intent).startCommand(0, ++startId);
        Page.idle();
    }

    /** The player's part: the song has played to its end. */
    void songEnds() throws Exception {
        shadowOf(MusicService.mPlayer).invokeCompletionListener();
        Page.idle();
    }

    /** The next event the page's callback got with this status. */
    JSONObject event(String status) throws Exception {
        String message = page.awaitMessage("\"status\":\"" + status + "\"");
        page.received();
        return new JSONObject(message.substring(message.indexOf("cb(") + 3, message.length() - 1));
    }

    String playing() {
        return MusicService.playingItem.getTitle();
    }

    ShadowMediaPlayer.State state() {
        return shadowOf(MusicService.mPlayer).getState();
    }

    Notification notification() {
        return shadowOf(service).getLastForegroundNotification();
    }
}
