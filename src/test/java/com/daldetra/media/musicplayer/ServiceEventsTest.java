/*
 * Tests MusicService's reactions to events from outside the page. These are a song reaching its
 * end under each repeat and shuffle setting, audio focus changes, a player error, and the
 * notification's art, play state, buttons and tap. Each test starts playback through Player and
 * then fires the event through a Robolectric shadow. It checks the player state, the events the
 * page receives or the inflated notification views.
 */
package com.daldetra.media.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.daldetra.media.MediaProvider;
import com.lorvenor.thegioididong.MainActivity;
import com.lorvenor.thegioididong.Page;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/** MusicService's reactions to the player, to audio focus, and its notification. */
@RunWith(RobolectricTestRunner.class)
public class ServiceEventsTest {

    @Test
    public void songEndFollowsRepeatAndShuffle() throws Exception {
        Player player = new Player();
        JSONArray list = Player.songs(3);
        // With repeat all, the end of C, the last song, wraps to A and playback goes on.
        player.play(list, 2, "false", "all");
        player.songEnds();
        assertEquals("A", player.event("End").getJSONObject("currentMusic").getString("TITLE"));
        assertEquals(ShadowMediaPlayer.State.STARTED, player.state());

        // With repeat one, the end of B replays B at the same index 1.
        player.play(list, 1, "false", "one");
        player.songEnds();
        assertEquals("B", player.playing());
        assertEquals(1, player.event("End").getInt("index"));

        // With repeat none, the end of the last song stops the service.
        player.play(list, 2, "false", "none");
        player.songEnds();
        assertEquals(MusicService.State.Stopped, MusicService.mState);

        // With shuffle, the last song's end goes on to a song picked at random.
        player.play(list, 2, "true", "none");
        player.songEnds();
        assertEquals(ShadowMediaPlayer.State.STARTED, player.state());
        player.event("End");
    }

    @Test
    public void audioFocusLossPausesDuckLowersVolumeAndGainResumes() throws Exception {
        Player player = new Player();
        player.play(Player.songs(1), 0, "false", "all");
        AudioManager audio = (AudioManager) player.service.getSystemService(Context.AUDIO_SERVICE);
        // The listener the service gave with its last focus request is called directly, acting as
        // the system would.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        // A can-duck loss keeps playing at MusicService.DUCK_VOLUME, a full loss pauses, and
        // regaining focus resumes at full volume 1.0.
        assertEquals(ShadowMediaPlayer.State.STARTED, player.state());
        assertEquals(MusicService.DUCK_VOLUME, shadowOf(MusicService.mPlayer).getLeftVolume(), 0);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(ShadowMediaPlayer.State.PAUSED, player.state());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(ShadowMediaPlayer.State.STARTED, player.state());
        assertEquals(1.0f, shadowOf(MusicService.mPlayer).getLeftVolume(), 0);
    }

    @Test
    public void playerErrorTellsPageAndPlaysNextSong() throws Exception {
        Player player = new Player();
        player.play(Player.songs(2), 0, "false", "all");
        // An error from the player sends the page an Error event for A. After the looper runs, the
        // service has moved on to B.
        shadowOf(MusicService.mPlayer).invokeErrorListener(1, 0);
        assertEquals("A", player.event("Error").getJSONObject("currentMusic").getString("TITLE"));
        Page.idle();
        assertEquals("B", player.playing());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.state());
    }

    @Test
    public void notificationShowsArtAndPlayStateAndItsButtonsAndTapWork() throws Exception {
        Player player = new Player();
        MediaProvider media = MediaProvider.register();
        // Only album id 7 has art, and the second song is set to album 8. The art width must
        // change from 24 to 64 once next moves to that song.
        media.albumArt.put(7L, new File("src/main/res/drawable/ic_music.png"));
        JSONArray list = Player.songs(2);
        list.getJSONObject(1).put("ALBUM_ID", "8");
        player.offline();
        player.play(list, 0, "false", "all");

        // Both the normal and the big layout are checked. Two views swap visibility between
        // playing and paused.
        for (View shown : shown(player.notification())) {
            assertEquals(24, ((ImageView) shown.findViewById(0x7f06000c)).getDrawable().getIntrinsicWidth());
            assertEquals(View.VISIBLE, shown.findViewById(0x7f060010).getVisibility());
            assertEquals(View.GONE, shown.findViewById(0x7f060011).getVisibility());
        }
        player.action("pauseMusic");
        for (View shown : shown(player.notification())) {
            assertEquals(View.GONE, shown.findViewById(0x7f060010).getVisibility());
            assertEquals(View.VISIBLE, shown.findViewById(0x7f060011).getVisibility());
        }
        player.action("nextMusic");
        View shown = shown(player.notification())[0];
        assertEquals(64, ((ImageView) shown.findViewById(0x7f06000c)).getDrawable().getIntrinsicWidth());

        // The five buttons send the player's broadcasts.
        StringBuilder sent = new StringBuilder();
        // Clicks each of the five consecutive button ids. It records the latest broadcast action
        // with its 25-character prefix com.daldetra.audioplayer. removed.
        for (int id = 0x7f06000f; id <= 0x7f060013; id++) {
            shown.findViewById(id).performClick();
            List<Intent> intents = shadowOf(player.service.getApplication()).getBroadcastIntents();
            sent.append(intents.get(intents.size() - 1).getAction().substring(25)).append(' ');
        }
        assertEquals("previous pause play next delete ", sent.toString());

        // A tap opens MusicPlayerHandlerActivity, which brings the app to the front.
        Intent tap = shadowOf(player.notification().contentIntent).getSavedIntent();
        assertEquals(MusicPlayerHandlerActivity.class.getName(), tap.getComponent().getClassName());
        ActivityController<MusicPlayerHandlerActivity> handler = Robolectric.buildActivity(MusicPlayerHandlerActivity.class, tap).setup();
        assertTrue(handler.get().isFinishing());
        assertEquals(MainActivity.class.getName(),
                shadowOf(handler.get()).getNextStartedActivity().getComponent().getClassName());
    }

    private static View[] shown(Notification notification) {
        // Inflates both the normal and the big layout of a notification so that each check runs
        // against both.
        Context context = RuntimeEnvironment.getApplication();
        return new View[] {
                notification.contentView.apply(context, new FrameLayout(context)),
                notification.bigContentView.apply(context, new FrameLayout(context)) };
    }
}
