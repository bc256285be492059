package com.ralroza.lyricmusic.common

import com.ralroza.lyricmusic.view.lyric.cast.CLRWord

//音乐界面左右滚动歌词参数
/**
 * 获取歌词最大长度 - 预留屏幕左右边界大小
 */
class LyricLeftRightCastSize {
    companion object {
        fun getMaxLength() : Float {
            // kkH takes 90% of screen width, so a 1920-pixel width gives 1728; the other variants
            // are fixed.
            return DevModel.getDevVal(
                    kkH = DevModel.getDevScreen().width * 0.9f,
                    kkHA2 = 800f,
                    kkHA3 = 1280f,
                    kkHA4 = 1660f,
                    kkHA5 = 900f,
                    kkHA6 = 1200f,
                    kkHR1 = 800f,
                    kkHR2 = 1900f,
                    kkHExtend = 1280f
            )
        }

        fun getWSize() : ArrayList<Float> {
            // kkHA3, kkHA4 and kkHA5 share W_SIZES_KKH_A3. kkHA6 takes W_SIZES_KKH_A4, kkHR1 takes
            // W_SIZES_KKH_A5 and kkHR2 takes W_SIZES_KKH_R1.
            return DevModel.getDevVal(
                kkH = CLRWord.W_SIZES_KKH,
                kkHA2 = CLRWord.W_SIZES_KKH_A2,
                kkHA3 = CLRWord.W_SIZES_KKH_A3,
                kkHA4 = CLRWord.W_SIZES_KKH_A3,
                kkHA5 = CLRWord.W_SIZES_KKH_A3,
                kkHA6 = CLRWord.W_SIZES_KKH_A4,
                kkHR1 = CLRWord.W_SIZES_KKH_A5,
                kkHR2 = CLRWord.W_SIZES_KKH_R1,
                kkHExtend = CLRWord.W_SIZES_SANSUI
            )
        }

        fun getOffsetRightDistance() : Int {
            // Returns Int, not Float. kkHA2 and kkHR1 get 520 and the rest get 300.
            return DevModel.getDevVal(
                    kkH = 300,
                    kkHA2 = 520,
                    kkHA3 = 300,
                    kkHA4 = 300,
                    kkHA5 = 300,
                    kkHA6 = 300,
                    kkHR1 = 520,
                    kkHR2 = 300,
                    kkHExtend = 300
            )
        }

        fun getOffsetRightMaxLength() : Float {
            // kkHExtend gets 1280, the same as its getMaxLength.
            return DevModel.getDevVal(
                kkH = 580.0f,
                kkHA2 = 580.0f,
                kkHA3 = 580.0f,
                kkHA4 = 580.0f,
                kkHA5 = 500.0f,
                kkHA6 = 500.0f,
                kkHR1 = 580.0f,
                kkHR2 = 580.0f,
                kkHExtend = 1280.0f
            )
        }
    }
}
