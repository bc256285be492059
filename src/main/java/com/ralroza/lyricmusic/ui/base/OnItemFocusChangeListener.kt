/*
 * A callback giving the list position whose focus changed.
 */
package com.ralroza.lyricmusic.ui.base

interface OnItemFocusChangeListener {
    fun onFocusChange(position: Int)
}
