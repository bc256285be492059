/*
 * Wraps the system AudioManager to read, set and step the music-stream volume, and relays system
 * volume-change broadcasts to a single listener. The expected order is to construct with a
 * Context, set a listener, call registerReceiver, and later call unregisterReceiver, which also
 * clears the listener. The receiver holds the manager only through a weak reference. On each
 * music-stream change it reads the current volume and forwards it to the listener.
 */
package com.ralroza.lyricmusic.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import java.lang.ref.WeakReference;

public class VolumeManager {

    private static final String VOLUME_CHANGED_ACTION = "android.media.VOLUME_CHANGED_ACTION";
    /**
     * Type of data：Integer
     *
     * @see AudioManager#STREAM_VOICE_CALL
     * @see AudioManager#STREAM_SYSTEM
     * @see AudioManager#STREAM_RING
     * @see AudioManager#STREAM_MUSIC
     * @see AudioManager#STREAM_ALARM
     * @see AudioManager#STREAM_NOTIFICATION
     * @see AudioManager#STREAM_DTMF
     */
    private static final String EXTRA_VOLUME_STREAM_TYPE = "android.media.EXTRA_VOLUME_STREAM_TYPE";
    private AudioManager mAudioManager;
    /**
     * 用于注册广播的Context
     */
    private Context mContext;

    private boolean mRegistered = false;

    private VolumeChangeListener mVolumeChangeListener;

    private VolumeBroadcastReceiver mVolumeBroadcastReceiver;

    public VolumeManager(Context context) {
        mContext = context;
        // The AudioManager comes from the application context, but the receiver is registered and
        // unregistered on mContext exactly as it was passed in.
        mAudioManager = (AudioManager) mContext.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * 获得当前媒体音量
     */
    public int getCurrentMusicVolume() {

        // -1 signals that there is no AudioManager; the receiver forwards only values >= 0, so the
        // listener never sees -1.
        if (mAudioManager != null) {
            return mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        } else {
            //错误音量
            return -1;
        }
    }

    // 设置音量
    public void setMusicVolume(int volumeIndex) {
        if (mAudioManager != null) {
            // Flags 0 asks for no on-screen volume UI and no feedback sound; volumeIndex is passed
            // through unclamped.
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeIndex, 0);
        }
    }

    // 获得媒体最大音量
    public int getMaxMusicVolume() {
        if (mAudioManager != null) {
            return mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        } else {
            // Fallback maximum used only when no AudioManager was obtained.
            return 15;
        }
    }

    //减小音量
    public boolean adjustLowerVolume() {
        if (mAudioManager == null) {
            return false;
        } else {
            // Moves down one step; true means the request was issued, not that the level changed,
            // for example when it is already at 0.
            mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 0);
            return true;
        }
    }

    /**
     * 提升音量
     *
     * @return 提升音量是否成功
     */
    public boolean adjustRaiseVolume() {

        if (mAudioManager == null) {
            return false;
        } else {
            mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0);
            return true;
        }
    }

    public VolumeChangeListener getVolumeChangeListener() {
        return mVolumeChangeListener;
    }

    public void setVolumeChangeListener(VolumeChangeListener volumeChangeListener) {
        mVolumeChangeListener = volumeChangeListener;
    }

    /**
     * Each call builds a fresh receiver and overwrites mVolumeBroadcastReceiver, and
     * unregisterReceiver removes only the stored one, so pair each call with one
     * unregisterReceiver.
     */
    public void registerReceiver() {
        mVolumeBroadcastReceiver = new VolumeBroadcastReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(VOLUME_CHANGED_ACTION);
        mContext.registerReceiver(mVolumeBroadcastReceiver, filter);
        mRegistered = true;
    }

    public void unregisterReceiver() {
        // The mRegistered flag makes repeated unregister calls harmless; if unregistering throws,
        // the flag stays true and the listener is kept, so a later call tries again.
        if (mRegistered) {
            try {
                mContext.unregisterReceiver(mVolumeBroadcastReceiver);
                mVolumeChangeListener = null;
                mRegistered = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Static nested class with a weak reference, so the registered receiver does not by itself
     * keep the manager reachable.
     */
    private static class VolumeBroadcastReceiver extends BroadcastReceiver {
        private WeakReference<VolumeManager> mObserverWeakReference;

        public VolumeBroadcastReceiver(VolumeManager observer) {
            mObserverWeakReference = new WeakReference<>(observer);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (VOLUME_CHANGED_ACTION.equals(intent.getAction())) {
                // The default -1 applies when the extra is missing; it never equals STREAM_MUSIC,
                // so such broadcasts are ignored.
                int streamType = intent.getIntExtra(EXTRA_VOLUME_STREAM_TYPE, -1);
                if (streamType == AudioManager.STREAM_MUSIC) {
                    VolumeManager observer = mObserverWeakReference.get();
                    if (observer != null) {
                        VolumeChangeListener listener = observer.getVolumeChangeListener();
                        if (listener != null) {
                            // The volume is read fresh from AudioManager rather than taken from
                            // the intent.
                            int currentVolume = observer.getCurrentMusicVolume();
                            if (currentVolume >= 0) {
                                listener.onVolumeChanged(currentVolume);
                            }
                        }
                    }
                }
            }
        }
    }

    public interface VolumeChangeListener {
        /**
         * 音量变化
         */
        void onVolumeChanged(int currentVolume);
    }
}
