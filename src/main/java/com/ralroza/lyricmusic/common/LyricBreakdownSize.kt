package com.ralroza.lyricmusic.common

class LyricBreakdownSize {
    companion object {

        /**
         * Each getter here passes one value per device variant, mA1Val to mSSVal, to
         * DevModel.getDevVal.
         */
        val fontSize: Float get() {
            return DevModel.getDevVal(
                mA1Val = 80f,
                mA2Val = 80f,
                mA3Val = 100f,
                mA5Val = 100f,
                mA6Val = 90f,
                mA8Val = 80f,
                mR1Val = 100f,
                mM1Val = 120f,
                mSSVal = 135f,
            )
        }

        val faceWidth: Float get() {
            // mA2Val scales with screen height instead of a fixed size; a 1080-pixel height gives
            // 600.
            return DevModel.getDevVal(
                mA1Val = 500f,
                mA2Val = (DevModel.getDevScreen().height / 1.8f).toFloat(),
                mA3Val = 850f,
                mA5Val = 1100f,
                mA6Val = 650f,
                mA8Val = 650f,
                mR1Val = 950f,
                mM1Val = 1800f,
                mSSVal = 1280f,
            )
        }

        val faceHeight: Float get() {
            // The mA2Val formula is the same as in getFaceWidth, so on that model the face is
            // square.
            return DevModel.getDevVal(
                mA1Val = 500f,
                mA2Val = (DevModel.getDevScreen().height / 1.8f).toFloat(),
                mA3Val = 520f,
                mA5Val = 450f,
                mA6Val = 650f,
                mA8Val = 650f,
                mR1Val = 700f,
                mM1Val = 1100f,
                mSSVal = 800f,
            )
        }

    }
}
