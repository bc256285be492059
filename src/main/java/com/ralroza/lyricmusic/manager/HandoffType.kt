/*
 * Eight modules that take turns in the rotation, one constant each.
 */
package com.ralroza.lyricmusic.manager

/**
 * 轮转模块
 */
enum class HandoffType {
    ALBUM,
    VIDEO,
    CLOCK,
    SETTING,
    OFF_SETTING,
    BACKGROUND,
    SHUT_DOWN,
    SONG,
}
