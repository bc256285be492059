/*
 * A callback giving a clicked item's position together with the item itself.
 */
package com.ralroza.lyricmusic.ui.base

interface OnItemClickListener<T> {
    fun onItemClick(position: Int, item: T)
}
