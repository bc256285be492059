/*
 * Lists microphone button actions, each with a display name, an empty UDP message and a numeric
 * string tag.
 */
package com.ralroza.lyricmusic.common

enum class MicFunction(val fName : String, val udpMsg : String, val tag : String) {
    ADD_MIC_VOLUME("+麦克音量", "", "4"),
    SUB_MIC_VOLUME("-麦克音量", "", "5"),
    ADD_MUS_VOLUME("+音乐音量", "", "2"),
    SUB_MUS_VOLUME("-音乐音量", "", "3"),
    SWITCH_VOCAL_MODE("-原唱/伴唱切换", "", "6"),
    VOICE_INPUT("语音输入", "", "7");

    companion object {
        /**
         * The first matching tag wins, and an unknown tag returns null.
         */
        fun getMicFEnum(tag : String) : MicFunction? {
            entries.forEach {
                if(it.tag == tag) return it
            }
            return null
        }
    }
}
