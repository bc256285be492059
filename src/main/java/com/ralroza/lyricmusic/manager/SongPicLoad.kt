/*
 * Resolves a cover image from two strings by querying song pictures with them in both orders
 * concurrently, then artist images for each string concurrently if no song picture was found.
 * processSongPicResults and processArtistImgResults reduce each pair of results to two image
 * infos, and getPreferredImageUrl picks a single URL from them. The callback fires once: with code
 * 200 and the first URL found, otherwise with an error.
 */
package com.ralroza.lyricmusic.manager

import com.iflytek.aiui.player.players.SingerList
import com.iflytek.aiui.player.players.SongList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import timber.log.Timber

// 处理获取歌曲图片的异步逻辑
internal suspend fun CoroutineScope.loadSongPic(
    albumLStr: String,
    albumRStr: String,
    picStr: String,
    callbackResult: MusicManager.CallbackResult<String>
) {
    Timber.v("getSongPic albumLStr====" + albumLStr + "  albumRStr===" + albumRStr)

    // 按 albumL/albumR 的正反两种顺序同时查询
    val (resultAlbumLR, resultAlbumRL) = awaitAll(
        async(Dispatchers.IO) {
            MusicManager.getSongPic(null, albumLStr, albumRStr)
        },
        async(Dispatchers.IO) {
            MusicManager.getSongPic(null, albumRStr, albumLStr)
        }
    ) as List<MusicManager.MusicResult<SongList>>

    val (albumImgInfo, albumImgInfoRe) = MusicManager.processSongPicResults(resultAlbumLR, resultAlbumRL, albumLStr, albumRStr, picStr)
    val imageUrl = MusicManager.getPreferredImageUrl(albumImgInfo, albumImgInfoRe)

    if (imageUrl != null) {
        callbackResult(MusicManager.MusicResult(code = 200, data = imageUrl))
        // Returning early keeps the artist lookups from being issued once a song picture has been
        // found.
        return
    }

    // 歌曲图片没有结果时改查歌手图片
    val (resultArtistL, resultArtistR) = awaitAll(
        async(Dispatchers.IO) {
            MusicManager.getArtistImg(albumLStr)
        },
        async(Dispatchers.IO) {
            MusicManager.getArtistImg(albumRStr)
        }
    ) as List<MusicManager.MusicResult<SingerList>>

    val (imgArtistL, imgArtistR) = MusicManager.processArtistImgResults(resultArtistL, resultArtistR, albumLStr, albumRStr, picStr)
    val finalImageUrl = MusicManager.getPreferredImageUrl(imgArtistL, imgArtistR)

    if (finalImageUrl != null) {
        callbackResult(MusicManager.MusicResult(code = 200, data = finalImageUrl))
    } else {
        // Only the left artist query's code and message are reported, so a failure of the right
        // query adds nothing to the error.
        val errorResponse = MusicManager.MusicResult<String>(code = resultArtistL.code).apply {
            errorMsg = "Failed to retrieve image. msg: ${resultArtistL.errorMsg}"
        }
        callbackResult(errorResponse)
    }
}
