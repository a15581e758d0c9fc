package com.daldetra.media.musicplayer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

// Opened by a tap on the player's notification: brings the app's launch activity to the front.
public class MusicPlayerHandlerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        finish();
    }
}
