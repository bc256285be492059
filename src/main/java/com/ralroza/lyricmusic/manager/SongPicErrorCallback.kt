/*
 * When invoked as an (Int, String) function, resumes the suspended coroutine with a MusicResult
 * that carries the error code and message. The resume is skipped if the coroutine's context is no
 * longer active.
 */
package com.ralroza.lyricmusic.manager

import com.iflytek.aiui.player.players.SongList
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlinx.coroutines.isActive
import timber.log.Timber

class SongPicErrorCallback(val coroutine: Continuation<MusicManager.MusicResult<SongList>>) :
    (Int, String) -> Unit {
    override fun invoke(errorCode: Int, msg: String) {
        Timber.v("errorCode == ${errorCode}  msg === $msg")
        if (coroutine.context.isActive)
            coroutine.resume(
                MusicManager.MusicResult<SongList>(errorCode).apply {
                    this.errorMsg = msg
                })
    }
}
