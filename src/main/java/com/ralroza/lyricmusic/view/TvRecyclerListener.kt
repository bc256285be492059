/*
 * A single-method callback that receives a forwarded key event, which may be null.
 */
package com.ralroza.lyricmusic.view

import android.view.KeyEvent

interface TvRecyclerListener {
    fun dispatchKeyEvent(event: KeyEvent?)
}
