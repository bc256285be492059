/*
 * Pairs a mutable screen type with a bitmap that must be set before it is read.
 */
package com.ralroza.lyricmusic.manager

import android.graphics.Bitmap

/**
 * @Description 屏幕信息类
 */
class ScreenInfo(var mScreenType: ScreenType) {
    lateinit var mImageBitmap: Bitmap

}
