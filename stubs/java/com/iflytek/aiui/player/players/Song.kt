// Stand-in for the music-catalogue SDK's song entry: one song of the catalogue that KuwoMusicRemote searches.
package com.iflytek.aiui.player.players

data class Song(
    val name: String,
    val artist: String,
    val album: String,
    /** Release date as yyyy-MM-dd, so later dates compare greater as strings. */
    val releaseDate: String,
    /** Cover image URL (a file: or loopback URL). */
    val pic500: String?
)
