/*
 * Hour and minute, both zero by default; clearData resets them to zero.
 */
package com.ralroza.lyricmusic.data.model.bean

data class TimingData(
        var hour: Int = 0,
        var minute: Int = 0
){
    fun clearData(){
        hour = 0
        minute = 0
    }
}
