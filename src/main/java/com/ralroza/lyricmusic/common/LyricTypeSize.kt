package com.ralroza.lyricmusic.common

/**
 * 获取歌词格式大小限制数值
 */
class LyricTypeSize {
    companion object {

        val fontSize: Float get() {
            // Matches LyricSlideSize only on some variants; for example, kkH is 60 here and 50
            // there.
            return DevModel.getDevVal(
                    kkH = 60f,
                    kkHA2 = 80f,
                    kkHA3 = 80f,
                    kkHA4 = 80f,
                    kkHA5 = 80f,
                    kkHA6 = 80f,
                    kkHR1 = 100f,
                    kkHR2 = 120f,
                    kkHExtend = 120f
            )
        }

        val minGap: Int get() {
            // Uses the two-argument form of DevModel.getDevVal with 0 and 30, not a value per
            // variant.
            return DevModel.getDevVal(0, 30)
        }

        val limitWidth: Float get() {
            // On every variant this stays above getOffsetLimitWidth.
            return DevModel.getDevVal(
                    kkH = 600f,
                    kkHA2 = 900f,
                    kkHA3 = 1100f,
                    kkHA4 = 1100f,
                    kkHA5 = 900f,
                    kkHA6 = 900f,
                    kkHR1 = 900f,
                    kkHR2 = 1100f,
                    kkHExtend = 1000f
            )
        }

        val offsetLimitWidth: Float get() {
            // Smaller than getLimitWidth on every variant; kkHA3 is 500 against 1100.
            return DevModel.getDevVal(
                    kkH = 500f,
                    kkHA2 = 600f,
                    kkHA3 = 500f,
                    kkHA4 = 500f,
                    kkHA5 = 600f,
                    kkHA6 = 500f,
                    kkHR1 = 600f,
                    kkHR2 = 500f,
                    kkHExtend = 500f
            )
        }

        val offsetDown: Int get() {
            // kkHA6 and kkHR2 get 750, while LyricSlideSize gives 750 to kkHA6 alone.
            return DevModel.getDevVal(
                    kkH = 560,
                    kkHA2 = 560,
                    kkHA3 = 560,
                    kkHA4 = 560,
                    kkHA5 = 560,
                    kkHA6 = 750,
                    kkHR1 = 560,
                    kkHR2 = 750,
                    kkHExtend = 560
            )
        }
    }
}
