/*
 * Gets a track's LRC text, preferring lyric text already on the track and otherwise fetching it by
 * numeric song id. It then parses the text and stores it under songId while holding queueLock.
 * Other failures are only logged, but cancellation is rethrown so coroutine cancellation still
 * propagates.
 */
package com.ralroza.qplay.sdk

import kotlin.coroutines.cancellation.CancellationException

internal suspend fun QPlayService.fetchLyricForTrack(track: TrackMetadata, songId: String) {
    try {
        // 这里 songId 是 QQ 音乐的 songid
        val lrc = track.lyric?.takeIf { it.isNotBlank() } ?: run {
            // A non-numeric id with no embedded lyric ends the call quietly.
            val qqSongId = songId.toLongOrNull() ?: return
            getQqMusicLyricBySongId(qqSongId)
        }
        // 提前解析
        if (!lrc.isNullOrBlank()) {
            val lyrics = parseLrcLyric(lrc)

            // 存下来
            val lyricData = QPlayService.LyricData(songId, "LRC", lrc, lyrics)
            synchronized(queueLock) {
                this@fetchLyricForTrack.lyrics[songId] = lyricData
            }
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        Logger.w("Load lyric failed: songId=$songId, msg=${e.message}")
    }
}
