package com.ralroza.lyricmusic.manager

import android.graphics.Bitmap

import com.bumptech.glide.Glide
import java.util.concurrent.ExecutionException

fun sendCallbackResult(musicResult: MusicManager.MusicResult<String>) {
    musicResult.apply {
        var resource: Bitmap? = null
        if (code == 200) {
            // The load blocks until the image arrives, so this must run off the main thread; a
            // null context throws here.
            val request = Glide.with(MusicManager.context!!)
                .asBitmap()
                .load(musicResult.data)
                .override(500, 500)
                .submit()
            resource = try {
                request.get()
            } catch (e: ExecutionException) {
                null
            }
        }
        // Every listener gets the original code; for any code other than 200, or a failed load, the bitmap is null.
        MusicManager.MusicResult(musicResult.code, resource).let { result ->
            for (callback in MusicManager.mAlbumCallbackResults) {
                callback(result)
            }
        }
    }
}
