/*
 * Gives the sliding lyric view its font size, width limits and downward offset for each device
 * variant. Every function passes one value per variant, mA1Val to mSSVal, to DevModel.getDevVal
 * and returns its result. Nothing is cached or shared between calls.
 */
package com.ralroza.lyricmusic.common

/**
 * 获取歌词大小限制数值
 */
class LyricSlideSize {
    companion object {
        /**
         * mSSVal has the largest font at 130 and mA1Val the smallest at 50.
         */
        fun getFontSize():Float {
            // Named arguments tie each value to its variant, so their order here does not change
            // the result.
            return DevModel.getDevVal(
                    mA1Val = 50f,
                    mA2Val = 70f,
                    mA3Val = 90f,
                    mA5Val = 90f,
                    mA6Val = 70f,
                    mA8Val = 70f,
                    mR1Val = 90f,
                    mM1Val = 120f,
                    mSSVal = 130f
            )
        }

        /**
         * mM1Val allows the widest line at 1600, while mA1Val is capped at 600.
         */
        fun getLimitWidth() : Float {
            return DevModel.getDevVal(
                    mA1Val = 600f,
                    mA2Val = 800f,
                    mA3Val = 1000f,
                    mA5Val = 1000f,
                    mA6Val = 800f,
                    mA8Val = 900f,
                    mR1Val = 800f,
                    mM1Val = 1600f,
                    mSSVal = 1000f
            )
        }

        fun getOffsetLimitWidth() : Float {
            // Same as getLimitWidth except mA8Val (800 against 900) and mM1Val (1100 against 1600).
            return DevModel.getDevVal(
                    mA1Val = 600f,
                    mA2Val = 800f,
                    mA3Val = 1000f,
                    mA5Val = 1000f,
                    mA6Val = 800f,
                    mA8Val = 800f,
                    mR1Val = 800f,
                    mM1Val = 1100f,
                    mSSVal = 1000f
            )
        }

        fun getOffsetDown() : Int {
            // Only mA8Val gets 750; every other variant gets 560. LyricTypeSize also gives mM1Val
            // 750.
            return DevModel.getDevVal(
                    mA1Val = 560,
                    mA2Val = 560,
                    mA3Val = 560,
                    mA5Val = 560,
                    mA6Val = 560,
                    mA8Val = 750,
                    mR1Val = 560,
                    mM1Val = 560,
                    mSSVal = 560
            )
        }
    }
}
