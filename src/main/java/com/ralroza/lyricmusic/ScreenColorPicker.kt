/*
 * Declares a callback reporting a captured Bitmap, possibly null, or failure.
 */
package com.ralroza.lyricmusic

import android.graphics.Bitmap

class ScreenColorPicker {

    interface ScreenShotCallback {
        fun onSuccessCallback(bitmap: Bitmap?)

        fun onErrorCallback()
    }
}
