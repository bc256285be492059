/*
 * Each background range starts after the earlier ones, so DYNAMIC starts at 6 and STATIC at 13.
 */
package com.ralroza.lyricmusic.common

/**
 * 屏保视频背景列表
 */
enum class SSBgType(val prefix : String, val startIndex : Int, val number : Int) {
    CD("bg:cd", 0, 6),
    DYNAMIC("bg:dynamic", CD.number, 7),
    STATIC("bg:static", DYNAMIC.number + CD.number, 1)
}
