/*
 * Formats milliseconds as zero-padded hours:minutes:seconds, e.g. 3725000 gives "01:02:05".
 */
package com.ralroza.qplay.sdk

object SdkUtils {

    fun getTimeStr(ms: Int?) :String{
        // A null duration shows as zero time.
        if (ms == null){
            return "00:00:00"
        }
        val s = (ms/1000)%60
        val m = ((ms/1000-s)/60)%60
        val h = ((ms/1000-s)/60-m)/60
        val hStr = if(h<10){ "0${h}"}else{"${h}"}
        val mStr = if(m<10){ "0${m}"}else{"${m}"}
        val sStr = if(s<10){ "0${s}"}else{"${s}"}
        return "${hStr}:${mStr}:${sStr}"
    }
}
