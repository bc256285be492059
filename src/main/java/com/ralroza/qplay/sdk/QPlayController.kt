package com.ralroza.qplay.sdk

import android.view.SurfaceHolder

/**
 * 接口点两大功能,一是控制单曲的播放/暂停,二是控制歌单
 */
interface QPlayController {

    /**
     * 初始化 SDK
     */
    fun initialize()

    /**
     * 连接至指定设备
     * deviceName 用于标识和展示的设备名称。
     */
    fun attachDevice(deviceName: String)

    /**
     * 释放资源
     */
    fun release()

    /**
     * 设置surface
     */
    fun updateSurfaceHolder(holder: SurfaceHolder)

    /**
     * 上一首
     */
    fun previous()

    /**
     * 设置歌单
     */
    fun setTracks(tracks: List<TrackMetadata>)

    /**
     * 开始播放
     */
    fun start()

    /**
     * 播放，切换至播放状态
     */
    fun play()

    /**
     * 暂停，播放时暂停
     */
    fun pause()

    /**
     * 停止播放
     */
    fun stop()

    /**
     * 下一首
     */
    fun next()

    /**
     * 减小音量
     */
    fun volumeDown()

    /**
     * 增大音量
     */
    fun volumeUp()

    /**
     * 添加监听，以在播放状态变化时进行处理
     */
    fun addPlaybackListener(listener: QPlayService.PlaybackListener)

    /**
     * 取消监听
     */
    fun removePlaybackListener(listener: QPlayService.PlaybackListener)
}
