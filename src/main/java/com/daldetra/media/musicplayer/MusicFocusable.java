package com.daldetra.media.musicplayer;

// An object that can receive state changes in the audio focus in the system.

public interface MusicFocusable {
    // Signals that audio focus was gained.
    void onGainedAudioFocus();

    // Signals that audio focus was lost.
    void onLostAudioFocus(boolean canDuck);
}
