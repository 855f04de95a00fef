/*
 * Plays one sound resource per start request. Each request first releases any player still in
 * progress, and a start action plays the resource ID in the music extra. The service stops itself
 * when playback ends, when any other action arrives, or when the intent is null.
 */
package com.taltanix.daijia.driver.niuadaijia.app.service;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

/**
 * 播放提示音
 */
public class PlayService extends Service {

    public static final String ACTION_START_PLAY = "com.taltanix.daijia.driver.niuadaijia.app.paly.ACTION_START_PLAY";
    public static final String ACTION_STOP_PLAY = "com.taltanix.daijia.driver.niuadaijia.app.paly.ACTION_STOP_PLAY";

    private MediaPlayer mPlayer;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Releasing first makes a new request replace the current sound instead of playing over
        // it.
        stopPlay();
        if (intent != null && ACTION_START_PLAY.equals(intent.getAction())) {
            mPlayer = MediaPlayer.create(this, intent.getIntExtra("music", 0));
            // create returns null when the resource cannot be prepared, and the service then stays
            // started until another request arrives.
            if (mPlayer != null) {
                mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        stopSelf();
                    }
                });
                mPlayer.start();
            }
        } else {
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    private void stopPlay() {
        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
        }
    }

    @Override
    public void onDestroy() {
        stopPlay();
        super.onDestroy();
    }
}
