// Stand-in for the music-catalogue SDK's singer result page: the singers KuwoMusicRemote found.
package com.iflytek.aiui.player.players

data class SingerList(val list: MutableList<Singer>)
