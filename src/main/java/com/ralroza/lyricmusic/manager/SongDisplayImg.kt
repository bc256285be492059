/*
 * Finds a display image for a song: first a song cover from a search by songName and artist, then
 * the artist's image if no cover URL comes out. The two requests run one after another on
 * Dispatchers.IO. Each path that finishes calls callbackResult once and returns; nothing is
 * returned to the caller.
 */
package com.ralroza.lyricmusic.manager

import com.iflytek.aiui.player.players.SingerList
import com.iflytek.aiui.player.players.SongList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import timber.log.Timber

internal suspend fun songDisplayImg(
    songName: String,
    artist: String,
    picStr: String,
    callbackResult: MusicManager.CallbackResult<String>
) {
    coroutineScope {
        Timber.i("getSongDisplayImg songName === $songName and artist === $artist picStr ==== $picStr")
        var bean = MusicManager.AlbumImgInfo()
        // Calling await right after async keeps the lookups in sequence; Dispatchers.IO only moves
        // each request off the caller's thread.
        val songList = async(Dispatchers.IO) {
            MusicManager.getSongPic(null, songName, artist)
        }.await()
        // Only a 200 response is screened; any other code leaves bean without imgUrl, so the
        // artist lookup runs.
        if (songList.code == 200) {
            bean = MusicManager.screenSongPic(
                songList = (songList.data as SongList).list,
                songName = songName,
                artist = artist,
                picStr = picStr
            )
        }
        if (bean.imgUrl != null) {
            callbackResult(
                MusicManager.MusicResult(
                    code = 200,
                    data = bean.imgUrl!!
                )
            )
            return@coroutineScope
        }
        // No song cover found, fall back to the artist image
        val singerList = async(Dispatchers.IO) {
            MusicManager.getArtistImg(artist)
        }.await()
        if (singerList.code == 200) {
            // screenSinger may yield no imgUrl; code 200 with null data then means no cover.
            val imgUrl = MusicManager.screenSinger(
                singerList = (singerList.data as SingerList).list,
                key = artist,
                picStr = picStr
            ).imgUrl
            callbackResult(
                MusicManager.MusicResult(
                    code = 200,
                    data = imgUrl
                )
            )
            return@coroutineScope
        }
        // Any non-200 artist response is reported with that response's own code.
        callbackResult(MusicManager.MusicResult(singerList.code, "没数据"))
    }
}
