package com.ralroza.lyricmusic.manager

/**
 * 定向轮播监听类
 */
interface SpecifiedCarouselListener {

    /**
     * 轮播时触发
     */
    fun onCarouselChange()
}
