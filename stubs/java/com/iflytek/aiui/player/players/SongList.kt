// Stand-in for the music-catalogue SDK's song result page: the songs KuwoMusicRemote found.
package com.iflytek.aiui.player.players

data class SongList(val list: MutableList<Song>)
