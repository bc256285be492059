/*
 * Resumes a suspended singer-list request with a MusicResult that carries the failure code and
 * message but no data.
 */
package com.ralroza.lyricmusic.manager

import com.iflytek.aiui.player.players.SingerList
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlinx.coroutines.isActive
import timber.log.Timber

private class ArtistImgErrorCallback(
    private val coroutine: Continuation<MusicManager.MusicResult<SingerList>>
) : (Int, String) -> Unit {
    override fun invoke(errorCode: Int, msg: String) {
        Timber.v("errorCode2222 == $errorCode  msg === $msg")
        // Skips the resume once the coroutine's job is no longer active, so nothing is delivered
        // to it.
        if (coroutine.context.isActive) {
            val result = MusicManager.MusicResult<SingerList>(errorCode).apply {
                errorMsg = msg
            }
            coroutine.resume(result)
        }
    }
}
