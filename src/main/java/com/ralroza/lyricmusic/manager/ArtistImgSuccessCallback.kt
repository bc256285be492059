/*
 * Turns a singer-list success callback into a coroutine resumption, unless the coroutine's context
 * is no longer active; a non-empty list resumes with code 200 and the list as data.
 */
package com.ralroza.lyricmusic.manager

import com.iflytek.aiui.player.players.SingerList
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlinx.coroutines.isActive

private class ArtistImgSuccessCallback(
    private val coroutine: Continuation<MusicManager.MusicResult<SingerList>>
) : (SingerList) -> Unit {
    override fun invoke(singerList: SingerList) {
        if (!coroutine.context.isActive) {
            return
        }
        if (singerList.list.isNotEmpty()) {
            coroutine.resume(
                MusicManager.MusicResult(200, singerList)
            )
            return
        }
        // An empty list counts as failure and resumes with code 100 and a no-data message instead.
        coroutine.resume(
            MusicManager.MusicResult<SingerList>(100).apply {
                errorMsg = "无数据"
            }
        )
    }
}
