/*
 * Picks which way lyrics shift from the album layout.
 */
package com.ralroza.lyricmusic.common

enum class LyricOffsetType {
    NONE,      //不使用画面偏移歌词功能
    DOWN,      //使用向下偏移歌词
    RIGHT;     //使用向右的歌词偏移

    companion object {
        /**
         * Any value other than these two album types, null included, gives NONE.
         */
        fun Any?.getOffsetType() : LyricOffsetType {
            return when(this) {
                AlbumType.SMALL_ALBUM_DEVIATE -> DOWN
                AlbumType.SQUARE_ALBUM -> RIGHT
                else -> NONE
            }
        }
    }
}
