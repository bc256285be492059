package com.ralroza.lyricmusic.manager

interface ClockImageListener {
    fun onClockImageChange(isNext: Boolean = false)
}
