package com.ralroza.lyricmusic.common

import com.ralroza.lyricmusic.view.lyric.cast.CLRWord

//音乐界面左右滚动歌词参数
/**
 * 获取歌词最大长度 - 预留屏幕左右边界大小
 */
class LyricLeftRightCastSize {
    companion object {
        fun getMaxLength() : Float {
            // mA1Val takes 90% of screen width, so a 1920-pixel width gives 1728; the other variants
            // are fixed.
            return DevModel.getDevVal(
                    mA1Val = DevModel.getDevScreen().width * 0.9f,
                    mA2Val = 800f,
                    mA3Val = 1280f,
                    mA5Val = 1660f,
                    mA6Val = 900f,
                    mA8Val = 1200f,
                    mR1Val = 800f,
                    mM1Val = 1900f,
                    mSSVal = 1280f
            )
        }

        fun getWSize() : ArrayList<Float> {
            // mA3Val, mA5Val and mA6Val share W_SIZES_KKH_A3. mA8Val takes W_SIZES_KKH_A4, mR1Val takes
            // W_SIZES_KKH_A5 and mM1Val takes W_SIZES_KKH_R1.
            return DevModel.getDevVal(
                mA1Val = CLRWord.W_SIZES_KKH,
                mA2Val = CLRWord.W_SIZES_KKH_A2,
                mA3Val = CLRWord.W_SIZES_KKH_A3,
                mA5Val = CLRWord.W_SIZES_KKH_A3,
                mA6Val = CLRWord.W_SIZES_KKH_A3,
                mA8Val = CLRWord.W_SIZES_KKH_A4,
                mR1Val = CLRWord.W_SIZES_KKH_A5,
                mM1Val = CLRWord.W_SIZES_KKH_R1,
                mSSVal = CLRWord.W_SIZES_SANSUI
            )
        }

        fun getOffsetRightDistance() : Int {
            // Returns Int, not Float. mA2Val and mR1Val get 520 and the rest get 300.
            return DevModel.getDevVal(
                    mA1Val = 300,
                    mA2Val = 520,
                    mA3Val = 300,
                    mA5Val = 300,
                    mA6Val = 300,
                    mA8Val = 300,
                    mR1Val = 520,
                    mM1Val = 300,
                    mSSVal = 300
            )
        }

        fun getOffsetRightMaxLength() : Float {
            // mSSVal gets 1280, the same as its getMaxLength.
            return DevModel.getDevVal(
                mA1Val = 580.0f,
                mA2Val = 580.0f,
                mA3Val = 580.0f,
                mA5Val = 580.0f,
                mA6Val = 500.0f,
                mA8Val = 500.0f,
                mR1Val = 580.0f,
                mM1Val = 580.0f,
                mSSVal = 1280.0f
            )
        }
    }
}
