/*
 * Three display themes in a fixed cycle: white noise, then lyric card, then clock, then back to
 * white noise.
 */
package com.ralroza.lyricmusic.common

enum class DevTheme {
    WHITE_NOISE,    // 白噪音
    LYRIC_BACKGROUND,    // 歌词卡
    CLOCK;    // 时钟

    fun getNext(): DevTheme {
        return when(this) {
            WHITE_NOISE -> LYRIC_BACKGROUND
            LYRIC_BACKGROUND -> CLOCK
            CLOCK -> WHITE_NOISE
        }
    }

    fun getPrev(): DevTheme {
        return when(this) {
            WHITE_NOISE -> CLOCK
            LYRIC_BACKGROUND -> WHITE_NOISE
            CLOCK -> LYRIC_BACKGROUND
        }
    }

    /**
     * true steps forward through the cycle and false steps back; both directions wrap around.
     */
    fun getTheme(isNext: Boolean): DevTheme {
        return if(isNext) getNext() else getPrev()
    }
}
