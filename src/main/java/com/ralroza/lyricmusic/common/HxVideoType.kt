/*
 * Turns background and noise message strings into numbered .mp4 paths. getBgVideoPath picks a type
 * by prefix, cuts the prefix off and hands the rest to getVideoPath. getVideoPath zero-pads the
 * number and asks Constants.getAssembleDeviceH264File for the file, falling back to a fixed bg1 or
 * noise1 path when that gives null.
 */
package com.ralroza.lyricmusic.common

import com.ralroza.lyricmusic.constant.Constants
import java.io.File

enum class HxVideoType(val prefix : String, val folderName : String, val fileName : String, val videoType : String = ".mp4") {
    DYNAMIC("bg:dynamic", "video", "video", ),
    WHITE_NOISE("whilevoice:", "noise", "noise"),
    ENJOY("enjoy:", "enjoy", "enjoy"),
    MEDITATE("bg:med", "meditate", "meditate",);

    fun getVideoPath(mFileNumber : String?) : String? {
        // Only all-digit text is accepted, so an empty, signed or null number gives null instead
        // of a path.
        if (mFileNumber == null || !mFileNumber.matches("\\d+".toRegex())) return null
        return getVideoPath(mFileNumber.toInt())
    }

    fun getVideoPath(mFileNumber : Int) : String {
        // One-digit numbers get a leading zero: 7 on DYNAMIC asks for video/video07.mp4, while 12
        // stays video12.mp4.
        val fileNumber = if(mFileNumber < 10) "0$mFileNumber" else "$mFileNumber"
        return Constants.getAssembleDeviceH264File(folderName + File.separator + "$fileName$fileNumber" + videoType)
            ?: ("/mnt/obb/sj" + if (this == WHITE_NOISE) "/vendor/media/lyric/bg/noise1.mp4"
        else "/vendor/media/lyric/bg/bg1.mp4")
    }

    companion object {

        const val INSURANCE_BG_VIDEO_PATH = "/vendor/media/lyric/bg/bg1.mp4"
        const val INSURANCE_NOISE_VIDEO_PATH = "/vendor/media/lyric/bg/noise1.mp4"

        /**
         * Only DYNAMIC and MEDITATE are matched as background types, checked in this order, and
         * the first matching prefix wins.
         */
        private val mBgVideoList = arrayListOf(
            DYNAMIC,
            MEDITATE
        )

        fun getBgVideoType(mBgStr : String?) : HxVideoType? {
            if (mBgStr == null) return null
            for (bgVideoType in mBgVideoList) {
                if (mBgStr.startsWith(bgVideoType.prefix)) return bgVideoType
            }
            return null
        }

        fun getBgVideoPath(mBgMsg : String?) : String? {
            if (mBgMsg == null) return null
            val bgVideoType = getBgVideoType(mBgMsg) ?: return null //保险
            return bgVideoType.getVideoPath(mBgMsg.substringAfter(bgVideoType.prefix))
        }


    }
}
