/*
 * Callbacks the keyboard view fires for typed keys, delete and confirm.
 */
package com.ralroza.lyricmusic.view.keyboard

import android.view.View

interface OnKeyBoardClickListener {
    fun addChar(text: String, view: View)
    fun deleteChar()
    fun confirm()
}
