/*
 * Registers the client wrapped by a RemoteControlClientCompat with AudioManager, unwrapping it
 * first because AudioManager takes only the platform type.
 */
package com.daldetra.media.musicplayer;

import android.media.AudioManager;

public class RemoteControlHelper {
    public static void registerRemoteControlClient(AudioManager audioManager,
            RemoteControlClientCompat remoteControlClient) {
        audioManager.registerRemoteControlClient(remoteControlClient.getActualRemoteControlClientObject());
    }
}
