package com.ralroza.lyricmusic.service.media

import android.media.MediaPlayer

/**
 * 视频播放监听器接口
 */
interface VideoPlayListener {
    /**
     * 当视频准备好播放时回调
     * @param mediaPlayer MediaPlayer实例
     */
    fun preparedPlay(mediaPlayer: MediaPlayer)
}
