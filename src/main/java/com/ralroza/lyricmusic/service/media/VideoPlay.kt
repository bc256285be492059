/*
 * Plays one muted, looping video on a SurfaceView through a single MediaPlayer. init builds the
 * player once and wires its error and completion callbacks back into playVideo, so playback
 * restarts from the stored path. setVideoPath must be called before playVideo, which resets, loads
 * and prepares the player in a background job. Once preparation finishes, the prepared player is
 * handed to the VideoPlayListener. Player calls are guarded by mLock, and release cancels the jobs
 * and clears the player.
 */
package com.ralroza.lyricmusic.service.media

import android.media.MediaPlayer
import android.view.SurfaceView
import com.ralroza.lyricmusic.Jnilibs
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * 视频播放器类
 * 使用协程和同步机制管理播放状态
 */
class VideoPlay : CoroutineScope by CoroutineScope(Dispatchers.IO) {
    /**
     * Null until init and again after release. init returns early while it is set, so a second
     * init keeps the first surface and listener.
     */
    private var mMediaPlayer: MediaPlayer? = null
    /**
     * Holds only the latest reset-and-prepare job, so a new playVideo cancels one that is still
     * pending.
     */
    private var mPlayJob: Job? = null
    private var mVideoPath: String? = null
    private val mLock = Any()
    
    /**
     * 初始化播放器
     * @param surfaceView 用于显示视频的SurfaceView
     * @param listener 播放事件监听器
     */
    fun init(surfaceView: SurfaceView, listener: VideoPlayListener) {
        if (mMediaPlayer != null) {
            return // 已经初始化，避免重复创建
        }
        
        mMediaPlayer = MediaPlayer().apply {
            isLooping = true
            
            // Replays the path from scratch. Returning false means MediaPlayer also calls the
            // completion listener, which calls playVideo again; that second call cancels the first
            // job.
            this.setOnErrorListener { _, what, extra ->
                Timber.i("onError what = $what ,extra = $extra")
                launch {
                    playVideo()
                }
                false
            }
            
            this.setOnPreparedListener { mediaPlayer: MediaPlayer ->
                listener.preparedPlay(mediaPlayer)
            }
            
            this.setOnInfoListener { mediaPlayer, what, extra ->
                false
            }
            
            // With isLooping set, this fires after unhandled errors rather than at each loop end.
            this.setOnCompletionListener {
                launch {
                    playVideo()
                }
            }
            
            this.setOnSeekCompleteListener {
            }
            
            // Zero gain on both channels mutes the audio.
            setVolume(0.0f, 0.0f)
            setDisplay(surfaceView.holder)
        }
    }
    
    /**
     * 播放视频
     * 使用同步机制避免竞态条件
     */
    @Synchronized
    fun playVideo() {
        // Fields are read once into locals, so the job keeps the values seen at call time even if
        // setVideoPath or release changes them later.
        val videoPath = mVideoPath
        val mediaPlayer = mMediaPlayer
        
        if (videoPath.isNullOrEmpty()) {
            Timber.w("Cannot play video: invalid path")
            return
        }
        
        if (mediaPlayer == null) {
            Timber.w("Cannot play video: MediaPlayer not initialized")
            return
        }
        
        // 取消之前的播放任务，避免重复播放
        mPlayJob?.cancel()
        
        mPlayJob = CoroutineScope(Dispatchers.IO).launch {
            Timber.i("play path = $videoPath")
            try {
                withContext(Dispatchers.Default) {
                    // reset returns the player to the idle state that setDataSource requires,
                    // whether it was playing, prepared or in error.
                    synchronized(mLock) {
                        mediaPlayer.reset()
                    }
                }
                
                // Called with the same path between reset and setDataSource. If it throws, the
                // exception is logged and the video is not loaded.
                Jnilibs.authPlayPath(videoPath, 0)
                
                withContext(Dispatchers.Default) {
                    synchronized(mLock) {
                        mediaPlayer.setDataSource(videoPath)
                        mediaPlayer.prepareAsync()
                    }
                }
            } catch (e: Exception) {
                // Cancellation is rethrown so that a superseded job ends quietly instead of being
                // logged as an error.
                if (e is CancellationException) throw e
                Timber.e(e, "Error playing video")
            }
        }
    }
    
    /**
     * 释放资源
     * 包括取消所有协程、释放MediaPlayer、清理状态
     */
    fun release() {
        mPlayJob?.cancel()
        // Cancels the coroutines that the listeners launched in this scope. After this, launch in
        // this scope starts nothing.
        cancel() // 取消所有子协程
        
        synchronized(mLock) {
            mMediaPlayer?.apply {
                stop()
                reset()
                release()
            }
            mMediaPlayer = null
        }
        mVideoPath = null
    }
    
    fun getVideoPath(): String? {
        return mVideoPath
    }
    
    fun setVideoPath(videoPath: String?) {
        mVideoPath = videoPath
    }
    
    fun isPlaying(): Boolean {
        return mMediaPlayer?.isPlaying == true
    }
    
    fun pause() {
        synchronized(mLock) {
            mMediaPlayer?.pause()
        }
    }
    
    fun start() {
        synchronized(mLock) {
            mMediaPlayer?.start()
        }
    }
    
    fun stop() {
        synchronized(mLock) {
            // stop is only called while playing. reset then leaves the player idle, so playVideo
            // is needed before start can play again.
            if (mMediaPlayer?.isPlaying == true) {
                mMediaPlayer?.stop()
            }
            mMediaPlayer?.reset()
        }
    }
    
    /**
     * 获取当前播放位置（毫秒）
     */
    fun getCurrentPosition(): Int {
        // Returns 0 when there is no player.
        return mMediaPlayer?.currentPosition ?: 0
    }
    
    /**
     * 检查MediaPlayer是否已初始化
     */
    fun isInitMediaPlayer(): Boolean {
        return mMediaPlayer != null
    }
}
