package com.ralroza.lyricmusic.view.lyric.breakdownStyle

import android.graphics.RectF

/**
 * 打破模式，歌词标签
 */
class BreakdownStyleLine(
    // 整行的位置
    var rect: RectF,
    // 文字内容
    var text: String
)
