/*
 * Success codes, each carrying the exact text sent to the phone.
 */
package com.ralroza.lyricmusic.common

enum class DevSuccess(
    // 给手机端发的内容
    val phoneMsg: String
) {
    WIFI_CONNECT("suc:1")
}
