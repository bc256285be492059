package com.ralroza.lyricmusic.common

class LyricBreakdownSize {
    companion object {

        /**
         * Each getter here passes one value per device variant, kkH to kkHExtend, to
         * DevModel.getDevVal.
         */
        val fontSize: Float get() {
            return DevModel.getDevVal(
                kkH = 80f,
                kkHA2 = 80f,
                kkHA3 = 100f,
                kkHA4 = 100f,
                kkHA5 = 90f,
                kkHA6 = 80f,
                kkHR1 = 100f,
                kkHR2 = 120f,
                kkHExtend = 135f,
            )
        }

        val faceWidth: Float get() {
            // kkHA2 scales with screen height instead of a fixed size; a 1080-pixel height gives
            // 600.
            return DevModel.getDevVal(
                kkH = 500f,
                kkHA2 = (DevModel.getDevScreen().height / 1.8f).toFloat(),
                kkHA3 = 850f,
                kkHA4 = 1100f,
                kkHA5 = 650f,
                kkHA6 = 650f,
                kkHR1 = 950f,
                kkHR2 = 1800f,
                kkHExtend = 1280f,
            )
        }

        val faceHeight: Float get() {
            // The kkHA2 formula is the same as in getFaceWidth, so on that model the face is
            // square.
            return DevModel.getDevVal(
                kkH = 500f,
                kkHA2 = (DevModel.getDevScreen().height / 1.8f).toFloat(),
                kkHA3 = 520f,
                kkHA4 = 450f,
                kkHA5 = 650f,
                kkHA6 = 650f,
                kkHR1 = 700f,
                kkHR2 = 1100f,
                kkHExtend = 800f,
            )
        }

    }
}
