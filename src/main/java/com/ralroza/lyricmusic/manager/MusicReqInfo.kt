/*
 * Bundles four nullable strings: key, song name, artist and album.
 */
package com.ralroza.lyricmusic.manager

data class MusicReqInfo(
    val key: String?,
    val songName: String?,
    val artist: String?,
    val album: String?
)
