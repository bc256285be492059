/*
 * Holds a mode whose setter notifies the listener and keeps the last nonzero mode.
 */
package com.ralroza.lyricmusic.data.model.bean

class WhiteNoiseData(var modeListener: ModeListener? = null) {
    var modeLast: Int = 0
    var mode: Int = 0
        set(value) {
            modeListener?.change(mode, value)
            if (mode != 0) modeLast = field
            field = value
        }
    var modeLast2: Int = 0
}
