/*
 * Three presets, each pairing a line width, spacing and corner rounding.
 */
package com.ralroza.lyricmusic.view.spectrum

enum class SpectrumTypeEnum(var mLineW: Float, var mLineSpacing: Float, var mLineRound: Float) {
    THICK_ROUND(12f, 5f, 10f),
    THIN_ROUND(6f, 1f, 3f),
    CURVE(4f, 14f, 0f),
}
