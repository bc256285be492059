/*
 * Forwards albumLStr to MusicManager.getArtistImg and returns its singer-list result unchanged.
 */
package com.ralroza.lyricmusic.manager

import com.iflytek.aiui.player.players.SingerList

internal suspend fun artistImgForAlbum(albumLStr: String): MusicManager.MusicResult<SingerList> {
    return MusicManager.getArtistImg(albumLStr)
}
