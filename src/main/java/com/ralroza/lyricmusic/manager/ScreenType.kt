/*
 * Lists the kinds of content shown on screen, each with an integer code.
 */
package com.ralroza.lyricmusic.manager

/**
 * 显示屏上内容的类型
 */
enum class ScreenType(var imageType: Int) {
    VIDEO(0),
    IMAGE(1)
}
