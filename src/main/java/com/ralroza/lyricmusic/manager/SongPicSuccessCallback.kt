/*
 * When invoked with a SongList, resumes the waiting coroutine with code 200 and that list, but
 * only while the coroutine's context is still active.
 */
package com.ralroza.lyricmusic.manager

import com.iflytek.aiui.player.players.SongList
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlinx.coroutines.isActive

class SongPicSuccessCallback(val coroutine: Continuation<MusicManager.MusicResult<SongList>>): (SongList) -> Unit {
    override fun invoke(it: SongList) {
        if (coroutine.context.isActive)
            coroutine.resume(MusicManager.MusicResult(200, it))
    }
}
