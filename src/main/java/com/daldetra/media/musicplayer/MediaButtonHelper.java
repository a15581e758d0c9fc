/*
 * Registers the given receiver component with AudioManager so that media button presses are sent
 * to it; this is a static helper with one call.
 */
package com.daldetra.media.musicplayer;

import android.content.ComponentName;
import android.media.AudioManager;

public class MediaButtonHelper {
    public static void registerMediaButtonEventReceiverCompat(AudioManager audioManager,
            ComponentName receiver) {
        audioManager.registerMediaButtonEventReceiver(receiver);
    }
}
