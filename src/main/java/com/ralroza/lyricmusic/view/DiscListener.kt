/*
 * Callbacks DiscView fires when a rotation step starts and ends.
 */
package com.ralroza.lyricmusic.view

interface DiscListener {
    fun rotationStart(curIndex: Int)
    fun rotationEnd(curIndex: Int)
}
