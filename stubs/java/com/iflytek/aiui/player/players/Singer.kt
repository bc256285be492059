// Stand-in for the music-catalogue SDK's singer entry: one singer of the catalogue that KuwoMusicRemote searches.
package com.iflytek.aiui.player.players

data class Singer(
    val name: String,
    /** Portrait image URL (a file: or loopback URL). */
    val headPic: String?
)
