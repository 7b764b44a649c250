/*
 * Started service that builds a static AudioTrack holding one second of 16-bit mono zeros at 8 kHz
 * and loops it without end. Repeated starts reuse the existing track. START_STICKY asks the system
 * to recreate the service after it is killed. onDestroy stops and releases the track.
 */
package com.galrifen.Tmsp7.bgservice;

import android.app.Service;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.IBinder;
import android.util.Log;

/**
 * 保活播放服务：后台定位期间循环播放一段静音，防止进程被系统回收
 */
public class PlayerMusicService extends Service {
    private static final String TAG = "PlayerMusicService";
    private static final int SAMPLE_RATE = 8000;
    private AudioTrack player;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (player == null) {
            short[] silence = new short[SAMPLE_RATE];//1秒静音
            player = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, silence.length * 2, AudioTrack.MODE_STATIC);
            player.write(silence, 0, silence.length);
            if (player.getState() == AudioTrack.STATE_INITIALIZED) {
                // The loop end is in frames (8000 = one second), and a count of -1 loops without
                // end.
                player.setLoopPoints(0, silence.length, -1);
                player.play();
                Log.d(TAG, "静音循环播放开始");
            }
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            if (player.getState() == AudioTrack.STATE_INITIALIZED)
                player.stop();
            player.release();
            player = null;
        }
        super.onDestroy();
    }
}
