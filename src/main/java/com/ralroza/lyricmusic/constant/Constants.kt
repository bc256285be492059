/*
 * Holds per-device values, a static background table and file lookup helpers. Each per-device
 * value passes a DeviceValueMap to DevModel.getDeviceValue, which returns the entry for the
 * running model. These values are fixed when the object is first initialized, except URL_UPDATE,
 * which is lazy. getAssembleDeviceFile searches two system directories for a file name, and
 * getAssembleDeviceH264File prefixes the path it finds. getDspVolMsg formats a volume command in
 * one of two schemes, chosen by ConstData.isHuaxv().
 */
package com.ralroza.lyricmusic.constant

import androidx.annotation.DrawableRes
import com.ralroza.lyricmusic.ConstData
import com.ralroza.lyricmusic.R
import com.ralroza.lyricmusic.common.Color
import com.ralroza.lyricmusic.common.DevModel
import com.ralroza.lyricmusic.common.DeviceValueMap
import com.ralroza.lyricmusic.data.model.bean.BgInfo
import com.ralroza.sdk.Api
import java.io.File
import timber.log.Timber

/**
 * Constants
 */
object Constants {
    /**
     * These directories are searched in this order, SPARE1 first and SPARE2 only when the file is
     * absent from SPARE1.
     */
    private const val DEVICES_FILE_PATH_SPARE1 = "/system/media/res"
    private const val DEVICES_FILE_PATH_SPARE2 = "/vendor/media/res"
    /**
     * This prefix goes in front of the full resolved path, which already starts with a slash. For
     * example, tail "a.mp4" found in SPARE1 becomes "/mnt/obb/sj/system/media/res/a.mp4".
     */
    const val H264_VIDEO_PATH_PREFIX = "/mnt/obb/sj"
    const val ART_DISC_VIDEO_PATH = "background/background01.mp4"

    /**
     * active基础系统版本
     * */
    @JvmStatic
    val HX_SYSTEM_VERSION_NAME = DevModel.getDeviceValue(
        DeviceValueMap(
            a1 = "Art OS 10.1.2 - T100",
            a2 = "Art OS 10.1.2 - T100",
            a3 = "Art OS 10.2.1",
            a5 = "Art OS 10.2.1",
            a6 = "Art OS 10.1.0",
            a6Pro = "Art OS 10.1.0",
            a6S = "Art OS 10.1.0",
            a6SPro = "Art OS 10.1.0",
            a7 = "Art OS 10.1.0",
            a8 = "Art OS 10.1.6",
            a8Pro = "Art OS 10.0.0",
            r1 = "Art OS 10.0.1",
            m1 = "Art OS 10.0.0",
            default = "Art OS 10.0.0"
        )
    )

    /**
     * active基础APP版本
     * */
    @JvmStatic
    val HX_APP_VERSION_NAME = DevModel.getDeviceValue(
        DeviceValueMap(
            a1 = "Art OS 10.2.11",
            a2 = "Art OS 10.2.7",
            a3 = "Art OS 10.1.24",
            a5 = "Art OS 10.1.19",
            a6 = "Art OS 10.3.10",
            a6Pro = "Art OS 10.0.6",
            a6S = "Art OS 10.3.9",
            a6SPro = "Art OS 10.0.6",
            a7 = "Art OS 10.0.1",
            a8 = "Art OS 10.4.26",
            a8Pro = "Art OS 10.0.9",
            m1 = "Art OS 10.0.1",
            r1 = "Art OS 10.0.40",
            default = "Art OS 10.0.1"
        )
    )

    /**
     * 设备名称
     * */
    @JvmStatic
    val HX_DEVICES_NAME = DevModel.getDeviceValue(
        DeviceValueMap(
            a1 = "艺术大师 Art Master - Mood 1",
            a2 = "艺术大师 Art Master - Mood S",
            a3 = "艺术大师 Art Master - Art 1",
            a5 = "艺术大师 Art Master - Art 1 Plus  ",
            a6 = "艺术大师 Art Master - Retro S",
            a6Pro = "艺术大师 Art Master - Retro S Pro",
            a6S = "艺术大师 Art Master - Retro S Luxe",
            a6SPro = "艺术大师 Art Master - Retro S Luxe Pro",
            a7 = "艺术大师 Art Master - Murals",
            a8 = "艺术大师 Art Master - Art S",
            a8Pro = "艺术大师 Art Master - Art S Pro",
            r1 = "艺术大师 Art Master - Retro 1",
            m1 = "艺术大师 Art Master - Art 2SE",
            default = "艺术大师 Art Master"
        )
    )

    /**
     * 蓝牙名称
     * */
    @JvmStatic
    val HX_BT_NAME = DevModel.getDeviceValue(
        DeviceValueMap(
            a1 = "Mood 1",
            a2 = "Mood S",
            a3 = "Art 1",
            a5 = "Art 1 Plus  ",
            a6 = "Retro S",
            a6Pro = "Retro S Pro",
            a6S = "Retro S Luxe",
            a6SPro = "Retro S Luxe Pro",
            a7 = "Murals",
            a8 = "Art S",
            a8Pro = "Art S Pro",
            r1 = "Retro 1",
            m1 = "Art 2SE",
            default = "Art Master"
        )
    )
    /**
     * Base for URL_UPDATE. Each device-specific path below is appended to it. The property
     * lyric.url.update points it at another server.
     */
    val URL_HOST = Api.getProperties("lyric.url.update").ifEmpty { "https://firmware.device-vendor.example/app/lyricmusic" }

    /**
     * Activation and device report server; the property lyric.url.report points it at another.
     */
    @JvmStatic
    val URL_DEVICE_REPORT = Api.getProperties("lyric.url.report").ifEmpty { "http://devices.example:9000/app/callback/device/report" }

    /**
     * The value is computed on first read, so the test-mode flag is sampled once and later changes
     * to it are not reflected. The result is URL_HOST followed by the model's path; this is the
     * only map here with a sansui entry, and each entry picks the test JSON when test mode is on.
     */
    @JvmStatic
    val URL_UPDATE by lazy {
        val testMode = ConstData.getTestMode()
        "$URL_HOST${
            DevModel.getDeviceValue(
                DeviceValueMap(
                    a1 = if (testMode) "/huaxv/update_huaxv_test1.json" else "/huaxv/update_huaxv.json",
                    a2 = if (testMode) "/huaxv/A2/update_huaxv_test1.json" else "/huaxv/A2/update_huaxv.json",
                    a3 = if (testMode) "/huaxv/A3/update_huaxv_test1.json" else "/huaxv/A3/update_huaxv.json",
                    a5 = if (testMode) "/huaxv/A5/update_huaxv_test1.json" else "/huaxv/A5/update_huaxv.json",
                    a6 = if (testMode) "/huaxv/A6/update_huaxv_test1.json" else "/huaxv/A6/update_huaxv.json",
                    a6Pro = if (testMode) "/huaxv/A6Pro/update_huaxv_test1.json" else "/huaxv/A6Pro/update_huaxv.json",
                    a6S = if (testMode) "/huaxv/A6S/update_huaxv_test1.json" else "/huaxv/A6S/update_huaxv.json",
                    a6SPro = if (testMode) "/huaxv/A6SPro/update_huaxv_test1.json" else "/huaxv/A6SPro/update_huaxv.json",
                    a7 = if (testMode) "/huaxv/A7/update_huaxv_test1.json" else "/huaxv/A7/update_huaxv.json",
                    a8 = if (testMode) "/huaxv/A8/update_huaxv_test1.json" else "/huaxv/A8/update_huaxv.json",
                    a8Pro = if (testMode) "/huaxv/A8Pro/update_huaxv_test1.json" else "/huaxv/A8Pro/update_huaxv.json",
                    r1 = if (testMode) "/huaxv/R1/update_huaxv_test1.json" else "/huaxv/R1/update_huaxv.json",
                    m1 = if (testMode) "/huaxv/M1/update_huaxv_test1.json" else "/huaxv/M1/update_huaxv.json",
                    sansui = if (testMode) "/sansui/update_sansui_test.json" else "/sansui/update_sansui.json",
                    default = if (testMode) "/huaxv/update_huaxv_test1.json" else "/huaxv/update_huaxv.json"
                )
            )
        }"
    }

    /**
     * active设备二维码id
     * */
    @JvmStatic
    @DrawableRes
    var IC_QR_DEV_ID = DevModel.getDeviceValue(
        DeviceValueMap(
            a1 = R.drawable.huaxv_qr_dev,
            a2 = R.drawable.huaxv_qr_dev2,
            a3 = R.drawable.huaxv_qr_dev3,
            a5 = R.drawable.huaxv_qr_dev5,
            a6 = R.drawable.huaxv_qr_dev6,
            a6Pro = R.drawable.huaxv_qr_dev6_pro,
            a6S = R.drawable.huaxv_qr_dev6s,
            a6SPro = R.drawable.huaxv_qr_dev6s_pro,
            a8 = R.drawable.huaxv_qr_dev8,
            a8Pro = R.drawable.huaxv_qr_dev8_pro,
            m1 = R.drawable.huaxv_qr_dev3,
            r1 = R.drawable.huaxv_qr_dev_r1,
            default = R.drawable.huaxv_qr_dev,
        )
    )

    @JvmStatic
    @Deprecated("该路径已废弃，请使用新的路径替代", ReplaceWith("NEW_DEVICES_FILE_PATH"))
    val DEVICES_FILE_PATH = "/mnt/sdcard/Download/ng/html/file"

    const val SS_DSP_VOLUME_MSG = "volume:"
    const val HX_MAX_VOLUME = 80
    /**
     * HX messages carry volume divided by HX_DSP_VOLUME_MULTIPLE with integer division, so volume
     * 47 gives "volume_x:9" and volume 80 gives "volume_x:16". SS messages carry the raw value,
     * for example "volume:47".
     */
    const val HX_DSP_VOLUME_MSG = "volume_x:"
    const val HX_DSP_VOLUME_MULTIPLE = 5

    /**
     * The map is built once during object initialization and is a mutable HashMap.
     */
    @JvmStatic
    val BG_STATIC_MAP = getBgStatusMap()

    @JvmStatic
    private fun getBgStatusMap() =
        HashMap<String, BgInfo>().apply {
            // Keys run from bg:static1 to bg:static6; the first four have a drawable only, and
            // static5 and static6 pair a solid drawable with a contrasting Color.
            put("bg:static1", BgInfo(R.drawable.bg_static1, null))
            put("bg:static2", BgInfo(R.drawable.bg_static2, null))
            put("bg:static3", BgInfo(R.drawable.bg_static3, null))
            put("bg:static4", BgInfo(R.drawable.bg_static4, null))
            put("bg:static5", BgInfo(R.drawable.black_k, Color.WHITE))
            put("bg:static6", BgInfo(R.drawable.white_k, Color.BLACK))
        }

    @JvmStatic
    fun getDspVolMsg(volume: Int): String {
        return if (ConstData.isHuaxv()) {
            "$HX_DSP_VOLUME_MSG${volume / HX_DSP_VOLUME_MULTIPLE}"
        } else SS_DSP_VOLUME_MSG + volume
    }

    /**
     * A null tail returns null without touching the file system. Otherwise the method returns the
     * first existing path out of SPARE1 and SPARE2, or null when neither exists, and it logs each
     * probe.
     */
    @JvmStatic
    fun getAssembleDeviceFile(mFileTail: String?): String? {
        var filePath: String? = null
        if (mFileTail == null) return null
        var isEixst = false

        // On Android File.separator is "/", so a tail of "x.bin" gives "/system/media/res/x.bin".
        filePath = "$DEVICES_FILE_PATH_SPARE1${File.separator}$mFileTail"
        isEixst = File(filePath).exists()
        Timber.i("FilePath --> $filePath   isExist--> $isEixst")

        if (!isEixst) {
            filePath = "$DEVICES_FILE_PATH_SPARE2${File.separator}$mFileTail"
            isEixst = File(filePath).exists()
            Timber.i("FilePath --> $filePath   isExist--> $isEixst")

        }

        return if (isEixst) filePath else null
    }

    /**
     * This returns null when the tail is null or when neither directory holds the file; otherwise
     * the found path is prefixed with H264_VIDEO_PATH_PREFIX.
     */
    @JvmStatic
    fun getAssembleDeviceH264File(mFileTail: String?): String? {
        if (mFileTail == null) return null
        val filePath = getAssembleDeviceFile(mFileTail) ?: return null
        return "$H264_VIDEO_PATH_PREFIX$filePath"
    }
}
