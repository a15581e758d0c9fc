package com.daldetra.media.musicplayer;

public class PrepareMusicRetrieverTask {
    // Told when the music retriever has finished preparing.
    public interface MusicRetrieverPreparedListener {
        void onMusicRetrieverPrepared();
    }
}
