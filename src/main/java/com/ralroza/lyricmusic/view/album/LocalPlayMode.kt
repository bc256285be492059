/*
 * Chooses between showing a random image and a fixed one.
 */
package com.ralroza.lyricmusic.view.album

enum class LocalPlayMode {
    RANDOM_IMG,
    FIX_IMG
}
