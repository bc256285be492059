/*
 * Two colour choices, each with an integer tag: BLACK 1, WHITE 2.
 */
package com.ralroza.lyricmusic.common

enum class Color(val tag:Int) {

    BLACK(1),
    WHITE(2)
}
