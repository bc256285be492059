/*
 * Converts between pixels and dp or sp units using the density values in the Context's display
 * metrics, and reorders the bytes of a parsed color string. Every size conversion adds 0.5 to its
 * Float result without truncating it, so with density 2 a call to px2dp for 10 returns 5.5.
 */
package com.example.advertplayback.utils

import android.content.Context
import android.graphics.Color

/**
 * 包含各种单位转换的工具方法
 *
 */
object ConvertUtils {

    fun px2dp(context: Context, px: Float): Float {
        val scale = context.resources.displayMetrics.density
        return (px / scale + 0.5f)
    }

    fun dp2px(context: Context, dp: Float): Float {
        val scale = context.resources.displayMetrics.density
        return (dp * scale + 0.5f)
    }

    fun sp2px(context: Context, sp: Float): Float {
        val scale = context.resources.displayMetrics.scaledDensity
        return (sp * scale + 0.5f)
    }

    fun px2sp(context: Context, px: Float): Float {
        val fontScale = context.resources.displayMetrics.scaledDensity
        return (px / fontScale + 0.5f)
    }

    fun lineHeightPxToSp(context: Context, lineHeightPx: Float): Float {
        val scale = context.resources.displayMetrics.scaledDensity
        return (lineHeightPx / scale + 0.5f)
    }

    // 把解析结果的最低字节移到最高字节: #RRGGBBAA -> AARRGGBB
    fun rgba2argb(color: String): Int {
        val pic = Color.parseColor(color)
        // Example: a parsed value of 0x11223344 gives 0x44112233, because shl 24 keeps only the
        // low byte and ushr 8 fills the top byte with zeros, so the two parts never overlap.
        return (pic shl 24) or (pic ushr 8)
    }
}
