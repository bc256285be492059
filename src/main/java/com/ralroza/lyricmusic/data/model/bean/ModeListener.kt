/*
 * Callback that WhiteNoiseData calls with the old and the new mode.
 */
package com.ralroza.lyricmusic.data.model.bean

interface ModeListener {
    fun change(oldMode: Int, newMode: Int)
}
