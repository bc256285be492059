/*
 * Maps a microphone button press kind to its string tag, with a Chinese display name.
 */
package com.ralroza.lyricmusic.common

enum class MicClick(val cName : String, val tag : String) {
    NULL("未确定", "0"),
    SHORT_PRESS("短按", "1"),
    HOLD_PRESS("长按", "2"),
    HOLD_PRESS_RELEASE("长按松开", "3");

    companion object {
        /**
         * Linear search, where an unknown tag gives null, not NULL.
         */
        fun getMicCEnum(tag : String) : MicClick? {
            entries.forEach {
                if(it.tag == tag) return it
            }
            return null
        }
    }
}
