package com.ralroza.lyricmusic.common

/**
 * 获取歌词大小限制数值
 */
class LyricSlideSize {
    companion object {
        /**
         * The values for each variant go by name to DevModel.getDevVal.
         */
        fun getFontSize():Float {
            return DevModel.getDevVal(
                    kkH = 50f,
                    kkHA2 = 70f,
                    kkHA3 = 90f,
                    kkHA4 = 90f,
                    kkHA5 = 70f,
                    kkHA6 = 70f,
                    kkHR1 = 90f,
                    kkHR2 = 120f,
                    kkHExtend = 130f
            )
        }

        fun getLimitWidth() : Float {
            // The width limit for text on each device.
            return DevModel.getDevVal(
                    kkH = 600f,
                    kkHA2 = 800f,
                    kkHA3 = 1000f,
                    kkHA4 = 1000f,
                    kkHA5 = 800f,
                    kkHA6 = 900f,
                    kkHR1 = 800f,
                    kkHR2 = 1600f,
                    kkHExtend = 1000f
            )
        }

        fun getOffsetLimitWidth() : Float {
            // Same as getLimitWidth except kkHA6 (800 against 900) and kkHR2 (1100 against 1600).
            return DevModel.getDevVal(
                    kkH = 600f,
                    kkHA2 = 800f,
                    kkHA3 = 1000f,
                    kkHA4 = 1000f,
                    kkHA5 = 800f,
                    kkHA6 = 800f,
                    kkHR1 = 800f,
                    kkHR2 = 1100f,
                    kkHExtend = 1000f
            )
        }

        fun getOffsetDown() : Int {
            // Only kkHA6 gets 750; every other variant gets 560. LyricTypeSize also gives kkHR2
            // 750.
            return DevModel.getDevVal(
                    kkH = 560,
                    kkHA2 = 560,
                    kkHA3 = 560,
                    kkHA4 = 560,
                    kkHA5 = 560,
                    kkHA6 = 750,
                    kkHR1 = 560,
                    kkHR2 = 560,
                    kkHExtend = 560
            )
        }
    }
}
