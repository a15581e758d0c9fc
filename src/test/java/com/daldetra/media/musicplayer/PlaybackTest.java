/*
 * Robolectric tests of the playback actions TGDDMedia hands to MusicService: play, pause, replay,
 * next, previous, stop, seek and play info. Each test drives a Player, which calls the action
 * through Page and then starts the service with the intent that was asked for. The test then
 * checks MusicService's static state, the shadow MediaPlayer's state, the events sent to the
 * page's callback and the foreground notification. Songs are named A, B and C in list order, each
 * with 180000 ms of media info.
 */
package com.daldetra.media.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Collections;

import com.lorvenor.thegioididong.Page;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/** TGDDMedia's playback actions, carried out by MusicService. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    @Test
    public void playMusicPlaysChosenSongWithNotificationAndTellsPage() throws Exception {
        Player player = new Player();
        // Offline, the notification's art is set at once, so the notification can be checked right
        // after play.
        player.offline();
        // Index 1 of three songs picks B, with shuffle off and repeat all.
        player.play(Player.songs(3), 1, "false", "all");

        assertEquals("B", player.playing());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.state());
        assertEquals(MusicService.State.Playing, MusicService.mState);
        JSONObject play = player.event("Play");
        assertEquals(1, play.getInt("index"));
        assertEquals("B", play.getJSONObject("currentMusic").getString("TITLE"));

        Notification notification = player.notification();
        FrameLayout parent = new FrameLayout(player.service);
        // Inflates the notification's normal layout to read what it shows: the title and the
        // artist that Player.song built.
        android.view.View shown = notification.contentView.apply(player.service, parent);
        assertEquals("B", ((TextView) shown.findViewById(0x7f06000d)).getText().toString());
        assertEquals("Singer B", ((TextView) shown.findViewById(0x7f06000e)).getText().toString());
    }

    @Test
    public void playMusicSkipsMissingFileAndStreamsHttpSongWhileOnline() throws Exception {
        Player player = new Player();
        // A path containing missing gets no file and no media info, so the first song cannot play
        // and the service must move on to the http one.
        JSONArray list = new JSONArray().put(Player.song("Gone", "/sdcard/missing.mp3"))
                .put(Player.song("Web", "http://127.0.0.1:9/web.mp3"));
        player.play(list, 0, "false", "all");

        assertEquals("Web", player.playing());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.state());
        // This test leaves the network on, and the End event must say so.
        assertTrue(player.event("End").getBoolean("isOnline"));
    }

    @Test
    public void playMusicStopsWhenNoSongCanPlayAndPauseThenStillTellsPage() throws Exception {
        Player player = new Player();
        JSONArray missing = new JSONArray().put(Player.song("Gone", "/sdcard/missing.mp3"))
                .put(Player.song("Lost", "/sdcard/missing-too.mp3"));
        player.play(missing, 0, "false", "all");
        // When no song in the list can play, the service ends Stopped and sends Stop.
        assertEquals(MusicService.State.Stopped, MusicService.mState);
        player.event("Stop");

        player = new Player();
        // An empty list must also stop and send an empty currentMusic. Pausing then still sends a
        // Pause event, again with an empty currentMusic.
        player.play(new JSONArray(), 0, "false", "all");
        assertEquals(MusicService.State.Stopped, MusicService.mState);
        assertEquals(0, player.event("Stop").getJSONObject("currentMusic").length());
        player.action("pauseMusic");
        assertEquals(0, player.event("Pause").getJSONObject("currentMusic").length());
    }

    @Test
    public void pauseMusicPausesAndReplayMusicPlaysOn() throws Exception {
        Player player = new Player();
        player.play(Player.songs(2), 0, "false", "all");
        player.action("pauseMusic");
        assertEquals(MusicService.State.Paused, MusicService.mState);
        assertEquals(ShadowMediaPlayer.State.PAUSED, player.state());
        // Pause reports the paused song, and replay resumes that same song rather than moving on.
        assertEquals("A", player.event("Pause").getJSONObject("currentMusic").getString("TITLE"));

        player.action("replayMusic");
        assertEquals(MusicService.State.Playing, MusicService.mState);
        assertEquals(ShadowMediaPlayer.State.STARTED, player.state());
        assertEquals("A", player.playing());
    }

    @Test
    public void nextAndPreviousWrapAtBothEndsAndShuffleAvoidsPlayedSongs() throws Exception {
        Player player = new Player();
        // Playback starts at C, the last of three: next wraps to A, previous from A wraps back to
        // C, and previous again gives B.
        player.play(Player.songs(3), 2, "false", "all");
        player.action("nextMusic");
        assertEquals("A", player.playing());
        player.action("previousMusic");
        assertEquals("C", player.playing());
        player.action("previousMusic");
        assertEquals("B", player.playing());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.state());

        player = new Player();
        // With shuffle, three nexts must play each of A, B and C once. Sorting the played titles
        // makes the check order-free, so ABC means that no song was repeated.
        player.play(Player.songs(3), 0, "true", "all");
        StringBuilder played = new StringBuilder();
        for (int i = 0; i < 3; i++) {
            player.action("nextMusic");
            played.append(player.playing());
        }
        char[] order = played.toString().toCharArray();
        java.util.Arrays.sort(order);
        assertEquals("ABC", new String(order));
    }

    @Test
    public void stopMusicStopsPlayerNotificationAndService() throws Exception {
        Player player = new Player();
        player.play(Player.songs(2), 0, "false", "all");
        player.action("stopMusic");
        assertEquals(MusicService.State.Stopped, MusicService.mState);
        // Stop also clears the static player.
        assertEquals(null, MusicService.mPlayer);
        assertEquals("A", player.event("Stop").getJSONObject("currentMusic").getString("TITLE"));
        // The service must leave the foreground and stop itself.
        assertTrue(shadowOf(player.service).isForegroundStopped());
        assertTrue(shadowOf(player.service).isStoppedBySelf());
    }

    @Test
    public void seekToAndPlayInfoWhileServiceRuns() throws Exception {
        Player player = new Player();
        player.play(Player.songs(2), 1, "false", "all");
        // Lists MusicService as running in the ActivityManager shadow, which isServiceRunning
        // reads, before the info actions are called.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(player.service, MusicService.class);
        ActivityManager am = (ActivityManager) player.service.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setServices(Collections.singletonList(running));

        player.page.result(player.page.exec("TGDDMedia", "seekTo", "[5000]"));
        Page.idle(); // the player completes the seek
        // A buffering update of 40 percent is sent straight to the service and must come back as
        // currentBuffer.
        player.service.onBufferingUpdate(MusicService.mPlayer, 40);
        JSONObject time = new JSONObject(player.page.payload(player.page.exec("TGDDMedia", "getCurrentTime", "[]")));
        // 180000 is the duration that Player.song registers, and 5000 is the seek target.
        assertEquals(180000, time.getInt("duration"));
        assertEquals(5000, time.getInt("currentTime"));
        assertEquals(40, time.getInt("currentBuffer"));
        JSONObject info = new JSONObject(player.page.payload(player.page.exec("TGDDMedia", "getCurrentPlayMusicInfo", "[]")));
        assertEquals("B", info.getJSONObject("currentMusic").getString("TITLE"));
        assertEquals(1, info.getInt("index"));
        assertEquals("Playing", info.getString("status"));
        assertEquals(5000, info.getInt("currentTime"));
    }

    @Test
    public void playInfoActionsWhenNothingPlays() throws Exception {
        Player player = new Player();
        // With the state forced to Stopped, the time values are all zero, play info is an empty
        // object, and seekTo ends in a result that ends with sStoped.
        MusicService.mState = MusicService.State.Stopped;
        assertEquals("{\"duration\":0,\"currentTime\":0,\"currentBuffer\":0}",
                player.page.payload(player.page.exec("TGDDMedia", "getCurrentTime", "[]")));
        assertEquals("{}", player.page.payload(player.page.exec("TGDDMedia", "getCurrentPlayMusicInfo", "[]")));
        String seek = player.page.result(player.page.exec("TGDDMedia", "seekTo", "[5000]"));
        assertTrue(seek, seek.endsWith(" sStoped"));
    }
}
