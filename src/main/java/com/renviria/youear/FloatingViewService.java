package com.renviria.youear;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;

/**
 * Bound service that owns the player. Each change is told to reproductorFragment through the local
 * broadcast "NOW" with its "state"; a song that ends is "onCompletion", unless repeat is on, and
 * then the same song plays again.
 */
public class FloatingViewService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

    private final IBinder mBinder = new LocalBinder();
    private MediaPlayer mMediaPlayer;
    private boolean preparada = false;

    public class LocalBinder extends Binder {
        public FloatingViewService getService() {
            return FloatingViewService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnCompletionListener(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        mMediaPlayer.release();
        super.onDestroy();
    }

    public MediaPlayer getmMediaPlayer() {
        return mMediaPlayer;
    }

    public boolean isPreparada() {
        return preparada;
    }

    /**
     * Loads the stream and starts it once prepared.
     */
    public void Play(String url) {
        preparada = false;
        mMediaPlayer.reset();
        try {
            mMediaPlayer.setDataSource(url);
            mMediaPlayer.prepareAsync();
        } catch (IOException e) {
            Log.v("FloatingViewService", "Play: " + e.getMessage());
        }
    }

    public void Start() {
        mMediaPlayer.start();
        EnviarEstado("start");
    }

    public void Pause() {
        mMediaPlayer.pause();
        EnviarEstado("pause");
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        preparada = true;
        mp.start();
        ScreenSlidePagerActivity.CreateNotification(this, getString(R.string.app_name), getString(R.string.sonando));
        EnviarEstado("onPrepared");
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        boolean repetir = getSharedPreferences(reproductorFragment.PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean(reproductorFragment.ISREPEAT, false);
        if (repetir) {
            mp.seekTo(0);
            mp.start();
        } else {
            EnviarEstado("onCompletion");
        }
    }

    private void EnviarEstado(String state) {
        Intent intent = new Intent("NOW");
        intent.putExtra("state", state);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
