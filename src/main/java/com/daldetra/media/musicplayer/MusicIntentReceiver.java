/*
 * Turns incoming broadcasts into start requests for MusicService, each carrying one of that
 * service's action strings. Three kinds of broadcast are handled: the audio-becoming-noisy
 * broadcast, which shows a toast and asks for a pause; media button key events, which are mapped
 * by key code; and the service's own NOTIFY_ actions, each mapped to an ACTION_ string. The
 * receiver keeps no state, because every branch builds a fresh explicit Intent and leaves the work
 * to the service. Actions that match no branch are ignored.
 */
package com.daldetra.media.musicplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.Toast;

/*
 * Receives headphone, media button and player control broadcasts and forwards them to MusicService
 */
public class MusicIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {


        if (intent.getAction().equals(
                android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
            // signal the service to pause playback
            Toast.makeText(ctx, "Headphones disconnected.", Toast.LENGTH_SHORT).show();
            // The explicit intent names MusicService, so only that service gets the command;
            // startService starts it if needed, or else delivers the command to the running
            // instance.
            Intent iHeadPhone = new Intent(ctx, MusicService.class);
            iHeadPhone.setAction(MusicService.ACTION_PAUSE);
            ctx.startService(iHeadPhone);
        } else if (intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON)) {

            //Media button press, e.g. from a headset
            KeyEvent event = (KeyEvent) intent.getExtras().get(Intent.EXTRA_KEY_EVENT);

            // One button press delivers both a down and an up event, so forwarding only
            // ACTION_DOWN sends one command per press instead of two.
            if (event.getAction() != KeyEvent.ACTION_DOWN)
                return;

            //Check key
            switch (event.getKeyCode()) {

                // The headset hook case has no body and falls through to play/pause, so the single
                // button on a basic headset toggles playback; key codes not listed below send
                // nothing.
                case KeyEvent.KEYCODE_HEADSETHOOK:

                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    Intent iPlayBack = new Intent(ctx, MusicService.class);
                    iPlayBack.setAction(MusicService.ACTION_TOGGLE_PLAYBACK);
                    ctx.startService(iPlayBack);
                    break;

                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    Intent iPlay = new Intent(ctx, MusicService.class);
                    iPlay.setAction(MusicService.ACTION_PLAY);
                    ctx.startService(iPlay);
                    break;

                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    Intent iPause = new Intent(ctx, MusicService.class);
                    iPause.setAction(MusicService.ACTION_PAUSE);
                    ctx.startService(iPause);
                    break;

                case KeyEvent.KEYCODE_MEDIA_STOP:
                    Intent iStop = new Intent(ctx, MusicService.class);
                    iStop.setAction(MusicService.ACTION_STOP);
                    ctx.startService(iStop);
                    break;

                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    Intent iNext = new Intent(ctx, MusicService.class);
                    iNext.setAction(MusicService.ACTION_NEXT);
                    ctx.startService(iNext);
                    break;

                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    Intent iPre = new Intent(ctx, MusicService.class);
                    iPre.setAction(MusicService.ACTION_PREVIOUS);
                    ctx.startService(iPre);
                    break;

            }

        } else if (intent.getAction().equals(MusicService.NOTIFY_PLAY)) {

            // Each NOTIFY_ action maps to one ACTION_ command, e.g. NOTIFY_PLAY becomes
            // ACTION_PLAY.
            Intent iPlay = new Intent(ctx, MusicService.class);
            iPlay.setAction(MusicService.ACTION_PLAY);
            ctx.startService(iPlay);

        } else if (intent.getAction().equals(MusicService.NOTIFY_PAUSE)) {

            Intent iPause = new Intent(ctx, MusicService.class);
            iPause.setAction(MusicService.ACTION_PAUSE);
            ctx.startService(iPause);

        } else if (intent.getAction().equals(MusicService.NOTIFY_NEXT)) {

            Intent iNext = new Intent(ctx, MusicService.class);
            iNext.setAction(MusicService.ACTION_NEXT);
            ctx.startService(iNext);

        } else if (intent.getAction().equals(MusicService.NOTIFY_DELETE)) {

            // Deleting the notification maps to stop, not pause.
            Intent iStop = new Intent(ctx, MusicService.class);
            iStop.setAction(MusicService.ACTION_STOP);
            ctx.startService(iStop);

        } else if (intent.getAction().equals(MusicService.NOTIFY_PREVIOUS)) {

            Intent iPre = new Intent(ctx, MusicService.class);
            iPre.setAction(MusicService.ACTION_PREVIOUS);
            ctx.startService(iPre);

        }


    }
}
