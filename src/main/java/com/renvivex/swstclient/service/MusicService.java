/*
 * Plays a looping raw audio resource for as long as the service lives. onCreate builds and starts
 * the player, and onDestroy stops and releases it; onBind returns null, so clients cannot bind and
 * the service is only started and stopped.
 */
package com.renvivex.swstclient.service;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import com.renvivex.log.Logger;
import com.renvivex.easiair.client.R;

public class MusicService extends Service {

    private static final String TAG = "MusicService";

    MediaPlayer mediaPlayer;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        Logger.debug(TAG, "onCreate");
        super.onCreate();
        // MediaPlayer.create returns an already prepared player, so start can follow at once
        // without a prepare call.
        mediaPlayer = MediaPlayer.create(this, R.raw.renvivex);
        mediaPlayer.setLooping(true);
        play();
    }

    private void play() {
        Logger.debug(TAG, "play");
        mediaPlayer.start();

    }

    @Override
    public void onDestroy() {
        Logger.debug(TAG, "destoryed");
        super.onDestroy();
        mediaPlayer.stop();
        mediaPlayer.release();
    }
}
