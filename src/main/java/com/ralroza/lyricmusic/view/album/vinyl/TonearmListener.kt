package com.ralroza.lyricmusic.view.album.vinyl

/**
 * Told by [TonearmView] when the arm reaches the record ([startPlay]) and when it starts to lift
 * ([endPlay]).
 */
interface TonearmListener {
    fun startPlay()
    fun endPlay()
}
