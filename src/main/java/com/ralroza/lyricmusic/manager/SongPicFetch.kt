/*
 * Resolves one cover image URL for a search key by querying song pictures on the IO dispatcher and
 * filtering them with screenSongPic. Only when that yields no imgUrl does it query artist images
 * for the same key and filter them with screenSinger. Each request is awaited before the next
 * step, so at most two lookups run, one after the other, and the callback is invoked once on every
 * path.
 */
package com.ralroza.lyricmusic.manager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import timber.log.Timber

// 按关键字获取歌曲图片，找不到时改查歌手图片
internal suspend fun CoroutineScope.fetchSongPic(
    key: String,
    picStr: String,
    callbackResult: MusicManager.CallbackResult<String>
) {
    // Starts empty so that a non-200 song query leaves imgUrl null and falls through to the artist
    // lookup.
    var albumImgInfo = MusicManager.AlbumImgInfo()
    // 第一步：在 IO 线程查询歌曲
    val deferredResult = async(Dispatchers.IO) {
        MusicManager.getSongPic(key, null, null)
    }

    val resultSong = deferredResult.await()

    // 第二步：检查是否成功，并筛选歌曲图片
    if (resultSong.code == 200) {
        resultSong.data!!.list.forEach {
            Timber.v("song === $it")
        }
        albumImgInfo = MusicManager.screenSongPic(resultSong.data!!.list, key, picStr)
    }
    //图片或歌手信息为空 单独查询歌手

    if (null != albumImgInfo.imgUrl) {
        callbackResult(MusicManager.MusicResult(code = 200, data = albumImgInfo.imgUrl!!))
    } else {
        val deferred = async(Dispatchers.IO) {
            MusicManager.getArtistImg(
                key
            )
        }
        val result = deferred.await()

        if (result.code == 200) {
            // screenSinger may yield no imgUrl; code 200 with null data then means no cover.
            val imgUrl = MusicManager.screenSinger(result.data!!.list, key, picStr).imgUrl
            callbackResult(
                MusicManager.MusicResult(
                    code = 200,
                    data = imgUrl
                )
            )
        } else {
            // A failed artist query passes that request's code through, with a placeholder text in
            // place of a URL.
            callbackResult(
                MusicManager.MusicResult(
                    code = result.code,
                    data = "没数据"
                )
            )
        }
    }

}
