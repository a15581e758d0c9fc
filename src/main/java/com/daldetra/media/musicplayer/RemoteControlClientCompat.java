/*
 * Holds one RemoteControlClient built from a PendingIntent and forwards playback state, transport
 * flags and metadata edits to it. getActualRemoteControlClientObject hands out the wrapped object
 * so that RemoteControlHelper can register it with AudioManager.
 */
package com.daldetra.media.musicplayer;

import android.app.PendingIntent;
import android.media.RemoteControlClient;

// Wraps the RemoteControlClient that shows the playing song on the lock screen and takes its keys.
public class RemoteControlClientCompat {
    private final RemoteControlClient mActualRemoteControlClient;

    public RemoteControlClientCompat(PendingIntent pendingIntent) {
        mActualRemoteControlClient = new RemoteControlClient(pendingIntent);
    }

    public void setPlaybackState(int state) {
        mActualRemoteControlClient.setPlaybackState(state);
    }

    public void setTransportControlFlags(int transportControlFlags) {
        mActualRemoteControlClient.setTransportControlFlags(transportControlFlags);
    }

    /**
     * Returns the client's own editor; on the platform API, its changes take effect only once the
     * editor's apply is called.
     */
    public RemoteControlClient.MetadataEditor editMetadata(boolean startEmpty) {
        return mActualRemoteControlClient.editMetadata(startEmpty);
    }

    public final RemoteControlClient getActualRemoteControlClientObject() {
        return mActualRemoteControlClient;
    }
}
