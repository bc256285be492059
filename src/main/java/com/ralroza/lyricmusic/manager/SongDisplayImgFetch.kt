/*
 * Chooses one of three image lookups and sends its result to tempCallback: getSongDisplayImg when
 * isSongNameOk, getSongPic with both album strings when both are non-blank, and otherwise
 * getSongPic by key. Failures other than cancellation go to MusicManager.sendCallbackResult
 * instead.
 */
package com.ralroza.lyricmusic.manager

import java.util.concurrent.CancellationException
import timber.log.Timber

private suspend fun fetchSongDisplayImg(
    isSongNameOk: Boolean,
    mSongAlbumLStr: String?,
    mSongAlbumRStr: String?,
    picStr: String?,
    tempCallback: MusicManager.CallbackResult<String>,
    key: String?,
) {
    try {
        when {
            // A null album string makes !! throw, which lands in the generic catch and reports
            // code 100.
            isSongNameOk -> {
                MusicManager.getSongDisplayImg(
                    mSongAlbumLStr!!,
                    mSongAlbumRStr!!,
                    picStr,
                    callbackResult = tempCallback
                )
            }

            !mSongAlbumRStr.isNullOrBlank() && !mSongAlbumLStr.isNullOrBlank() -> {
                MusicManager.getSongPic(
                    mSongAlbumLStr,
                    mSongAlbumRStr,
                    picStr,
                    callbackResult = tempCallback
                )
            }

            else -> {
                MusicManager.getSongPic(
                    key = key!!,
                    picStr,
                    callbackResult = tempCallback
                )
            }
        }
    } catch (_: CancellationException) {
        // Cancellation is only logged, so a withdrawn request sends no error result.
        Timber.v("主动取消了请求 不处理 无所谓")
    } catch (e: Exception) {
        e.printStackTrace()
        MusicManager.sendCallbackResult(
            MusicManager.MusicResult<String>(100).apply {
                errorMsg = "报错了"
            }
        )
    }
}
