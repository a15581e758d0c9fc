/*
 * Checks how broadcasts become MusicService start commands. Each case sends a broadcast through
 * the application and idles the main looper so that receivers run. It then reads the next service
 * start and strips the action prefix. Unplugged headphones, the notification's five button actions
 * and media key presses each map to one service action.
 */
package com.daldetra.media.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MusicIntentReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void unpluggedHeadphonesAndNotificationButtonsBecomeServiceActions() {
        // Headphones being unplugged give ACTION_AUDIO_BECOMING_NOISY, which must pause playback
        // rather than stop it.
        assertEquals("PAUSE", deliver(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY)));
        String[][] buttons = { { "play", "PLAY" }, { "pause", "PAUSE" }, { "next", "SKIP" },
                { "previous", "PREVIOUS" }, { "delete", "STOP" } };
        for (String[] button : buttons) {
            // Each button action is the prefix com.daldetra.audioplayer. plus its name, so next
            // gives SKIP and delete gives STOP; the first argument names the button when the check
            // fails.
            assertEquals(button[0], button[1], deliver(new Intent("com.daldetra.audioplayer." + button[0])));
        }
    }

    @Test
    public void mediaKeysBecomeServiceActionsOnKeyDownOnly() {
        int[] keys = { KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_PLAY,
                KeyEvent.KEYCODE_MEDIA_PAUSE, KeyEvent.KEYCODE_MEDIA_STOP, KeyEvent.KEYCODE_MEDIA_NEXT,
                KeyEvent.KEYCODE_MEDIA_PREVIOUS };
        String[] actions = { "TOGGLE_PLAYBACK", "TOGGLE_PLAYBACK", "PLAY", "PAUSE", "STOP", "SKIP", "PREVIOUS" };
        for (int i = 0; i < keys.length; i++) {
            assertEquals(actions[i], deliver(mediaButton(KeyEvent.ACTION_DOWN, keys[i])));
            // A key release must start nothing, so each press counts once. The check runs right
            // after each press, so a stray start shows up at once.
            assertNull(deliver(mediaButton(KeyEvent.ACTION_UP, keys[i])));
        }
    }

    private static Intent mediaButton(int action, int code) {
        return new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, code));
    }

    /** Android's part: delivers the broadcast; returns the action of the MusicService start it caused. */
    private String deliver(Intent broadcast) {
        app.sendBroadcast(broadcast);
        // Sending only queues the broadcast; the receivers run when the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        if (started == null) {
            // No receiver started a service.
            return null;
        }
        assertEquals(MusicService.class.getName(), started.getComponent().getClassName());
        return started.getAction().replace("com.daldetra.media.musicplayer.action.", "");
    }
}
