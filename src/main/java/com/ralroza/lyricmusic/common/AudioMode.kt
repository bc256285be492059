/*
 * Lists audio input modes, each with a lookup id, a command string and a photoIndex; both lookups
 * fall back to BT instead of null.
 */
package com.ralroza.lyricmusic.common

/**
 * 音效模式
 * @param index 模式索引
 * @param cmd 模式对应的命令
 */
enum class AudioMode(val index: Int, val cmd: String, val photoIndex: Int) {
    BT(1, "audio_bt", 1),
    AUX(2, "audio_aux", 2),
    /**
     * ANDROID shares photoIndex 1 with BT, so getPhotoAudioMode(1) returns BT, the first match in
     * declaration order.
     */
    ANDROID(3, "audio_opt", 1),
    OTG(4, "audio_otg", 3);

    fun isAux(): Boolean {
        return this == AUX
    }


    companion object {
        /**
         * 根据传入的int获取AUDIO_MODE
         * @param index
         * @return
         */
        fun getAudioMode(index: Int): AudioMode {
            for (audioMode in entries) {
                if (audioMode.index == index) {
                    return audioMode
                }
            }
            // Unknown ids, e.g. 0, map to BT.
            return BT
        }

        /**
         * 根据传入的int获取AUDIO_MODE
         * @param index
         * @return
         */
        fun getPhotoAudioMode(index: Int): AudioMode {
            for (audioMode in entries) {
                if (audioMode.photoIndex == index) {
                    return audioMode
                }
            }
            return BT
        }
    }
}
