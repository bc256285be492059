/*
 * Builds three linear ramps, one each for R, G and B, from a colour temperature. Each channel's
 * white-point level comes from a piecewise fit split at t = 66 (6600 K) and is clamped to 0..255.
 * Entry i of a ramp is i × level / 255, truncated.
 */
package utils

import kotlin.math.ln
import kotlin.math.pow

class ColorTempUtil {

    companion object {

        /**
         * 按色温生成 R、G、B 三张 gamma 表（每张 size 项，取值 0..size-1）
         */
        @JvmStatic
        fun colorTemperatureToRGB(size: Int, kelvin: Int): Array<IntArray> {
            val t = kelvin / 100.0
            val r = if (t <= 66) 255.0 else 329.698727446 * (t - 60).pow(-0.1332047592)
            val g = if (t <= 66) 99.4708025861 * ln(t) - 161.1195681661 else 288.1221695283 * (t - 60).pow(-0.0755148492)
            val b = when {
                t >= 66 -> 255.0
                t <= 19 -> 0.0
                else -> 138.5177312231 * ln(t - 10) - 305.0447927307
            }
            // At 6600 K, t = 66: R and B are 255, and G is about 255.7, clamped to 255, so every
            // ramp is the identity. A level of 127.5 with size 256 makes entry 255 equal to 127.
            return arrayOf(r, g, b).map { channel ->
                val scale = channel.coerceIn(0.0, 255.0) / 255.0
                IntArray(size) { i -> (i * scale).toInt() }
            }.toTypedArray()
        }
    }
}
