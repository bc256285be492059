/*
 * Supplies size limits for the typed lyric layout per device variant. Every property has a custom
 * getter, so each read goes to DevModel.getDevVal afresh. The widths come in pairs, a normal limit
 * and a smaller offset limit, and the downward offset is an Int.
 */
package com.ralroza.lyricmusic.common

/**
 * 获取歌词格式大小限制数值
 */
class LyricTypeSize {
    companion object {

        val fontSize: Float get() {
            // Matches LyricSlideSize only on some variants; for example, mA1Val is 60 here and 50
            // there.
            return DevModel.getDevVal(
                    mA1Val = 60f,
                    mA2Val = 80f,
                    mA3Val = 80f,
                    mA5Val = 80f,
                    mA6Val = 80f,
                    mA8Val = 80f,
                    mR1Val = 100f,
                    mM1Val = 120f,
                    mSSVal = 120f
            )
        }

        /**
         * Unlike the other getters, this passes only two positional values, 0 and 30, instead of
         * naming the nine variants.
         */
        val minGap: Int get() {
            return DevModel.getDevVal(0, 30)
        }

        /**
         * mA3Val, mA5Val and mM1Val get the widest limit at 1100, and mA1Val the narrowest at 600.
         */
        val limitWidth: Float get() {
            return DevModel.getDevVal(
                    mA1Val = 600f,
                    mA2Val = 900f,
                    mA3Val = 1100f,
                    mA5Val = 1100f,
                    mA6Val = 900f,
                    mA8Val = 900f,
                    mR1Val = 900f,
                    mM1Val = 1100f,
                    mSSVal = 1000f
            )
        }

        val offsetLimitWidth: Float get() {
            // Smaller than getLimitWidth on every variant; mA3Val is 500 against 1100.
            return DevModel.getDevVal(
                    mA1Val = 500f,
                    mA2Val = 600f,
                    mA3Val = 500f,
                    mA5Val = 500f,
                    mA6Val = 600f,
                    mA8Val = 500f,
                    mR1Val = 600f,
                    mM1Val = 500f,
                    mSSVal = 500f
            )
        }

        val offsetDown: Int get() {
            // mA8Val and mM1Val get 750, while LyricSlideSize gives 750 to mA8Val alone.
            return DevModel.getDevVal(
                    mA1Val = 560,
                    mA2Val = 560,
                    mA3Val = 560,
                    mA5Val = 560,
                    mA6Val = 560,
                    mA8Val = 750,
                    mR1Val = 560,
                    mM1Val = 750,
                    mSSVal = 560
            )
        }
    }
}
