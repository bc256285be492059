/*
 * Plays one looping background track through a single MediaPlayer that is reused between calls.
 * playBackMusic ignores calls while a previous prepare is pending, then creates or resets the
 * player, sets the path and prepares asynchronously, and onPrepared starts playback. stopBackMusic
 * stops, releases and drops the player, so the next play builds a new one.
 */
package com.ralroza.lyricmusic.service.media;

import android.media.MediaPlayer;

import com.ralroza.lyricmusic.Jnilibs;

import timber.log.Timber;

public class MusicMediaPlayer {
    private static final String TAG = "MusicMediaPlayer";
    private MediaPlayer mediaPlayerBackMusic = null; //背景音乐媒体播放器
    /**
     * False while a prepare is pending. onPrepared, a failed prepare or stopBackMusic sets it back to true.
     */
    private boolean isBackMusicPrepare = true; //当前背景音乐是否准备就绪

    /**
     * 播放背景音乐
     * @param backMusicName 音乐文件路径
     */
    public void playBackMusic(String backMusicName) {
        // isBackMusicPrepare is false between prepareAsync and onPrepared, onError or
        // stopBackMusic, and calls made in that window are ignored.
        if (!isBackMusicPrepare) {
            Timber.v( "playBackMusic too fast and return");
            return;
        }

        isBackMusicPrepare = false;

        if (mediaPlayerBackMusic == null) {
            mediaPlayerBackMusic = new MediaPlayer();
            mediaPlayerBackMusic.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mediaPlayerBackMusic.start();
                    isBackMusicPrepare = true;
                    Timber.v( "onPrepared");
                }
            });

            mediaPlayerBackMusic.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    Timber.v( "onCompletion");
                }
            });

            mediaPlayerBackMusic.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    isBackMusicPrepare = true;
                    Timber.v( "onError what=" + what + " extra=" + extra);
                    // Returning false makes MediaPlayer also invoke the completion listener after
                    // the error.
                    return false;
                }
            });
        }else {
            // reset returns the player to the idle state so that setDataSource is accepted again.
            mediaPlayerBackMusic.reset();
        }

        try {
            Jnilibs.authPlayPath(backMusicName,1);

            mediaPlayerBackMusic.setDataSource(backMusicName);
            mediaPlayerBackMusic.prepareAsync();
            mediaPlayerBackMusic.setLooping(true);
        }catch (Exception e) {
            // Restoring the flag when setup throws keeps later playBackMusic calls from being
            // ignored forever.
            isBackMusicPrepare = true;
            e.printStackTrace();
        }
    }

    /**
     * 停止播放背景音乐
     */
    public boolean stopBackMusic() {
        boolean stopState = true;
        // Clearing the flag here lets playback start again even when stop interrupted a pending
        // prepare.
        isBackMusicPrepare = true;
        if (mediaPlayerBackMusic != null) {
            mediaPlayerBackMusic.stop();
            mediaPlayerBackMusic.release();
            mediaPlayerBackMusic = null;

        }else {
            // false means there was no player to stop.
            stopState = false;
        }
        return stopState;
    }
}
