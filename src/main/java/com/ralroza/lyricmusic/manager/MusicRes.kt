/*
 * Pairs an image URL with a mutable use counter that starts at zero.
 */
package com.ralroza.lyricmusic.manager

data class MusicRes(var useCount: Int = 0, var imageUrl: String)
