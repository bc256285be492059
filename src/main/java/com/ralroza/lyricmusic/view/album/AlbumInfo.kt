/*
 * Mutable song record; only picName and isMsgLyricSongName are non-null.
 */
package com.ralroza.lyricmusic.view.album

data class AlbumInfo(
    var songKey: String?,
    var songName: String?,
    var artist: String?,
    var picName: String,
    var isMsgLyricSongName: Boolean
)
