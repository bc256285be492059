package com.ralroza.lyricmusic.common

//音乐界面旋转歌词参数
class LyricRotationBeatSize {
    companion object {
        val fontSize: Float get() {
            return DevModel.getDevVal(
                kkH = 50f,
                kkHA2 = 50f,
                kkHA3 = 60f,
                kkHA4 = 60f,
                kkHA5 = 60f,
                kkHA6 = 60f,
                kkHR1 = 70f,
                kkHR2 = 80f,
                kkHExtend = 70f
            )
        }

        val fontSizeLarge: Float get() {
            // On every variant the large size stays above getFontSizeThin, by 10, or by 5 on kkH.
            return DevModel.getDevVal(
                kkH = 60f,
                kkHA2 = 55f,
                kkHA3 = 85f,
                kkHA4 = 75f,
                kkHA5 = 65f,
                kkHA6 = 65f,
                kkHR1 = 65f,
                kkHR2 = 100f,
                kkHExtend = 85f
            )
        }

        val fontSizeThin: Float get() {
            // Keep each value below getFontSizeLarge for the same variant.
            return DevModel.getDevVal(
                kkH = 55f,
                kkHA2 = 45f,
                kkHA3 = 75f,
                kkHA4 = 65f,
                kkHA5 = 55f,
                kkHA6 = 55f,
                kkHR1 = 55f,
                kkHR2 = 90f,
                kkHExtend = 75f
            )
        }

        val faceWidth: Float get() {
            // Together with getFaceHeight, this sets the text area. kkHR2 and kkHExtend get 800
            // here.
            return DevModel.getDevVal(
                kkH = 400f,
                kkHA2 = 500f,
                kkHA3 = 600f,
                kkHA4 = 600f,
                kkHA5 = 550f,
                kkHA6 = 550f,
                kkHR1 = 500f,
                kkHR2 = 800f,
                kkHExtend = 800f
            )
        }

        val faceHeight: Float get() {
            return DevModel.getDevVal(
                kkH = 300f,
                kkHA2 = 450f,
                kkHA3 = 350f,
                kkHA4 = 400f,
                kkHA5 = 400f,
                kkHA6 = 400f,
                kkHR1 = 450f,
                kkHR2 = 600f,
                kkHExtend = 580f
            )
        }

        val faceMaxLine: Int get() {
            // This is a line cap, not a size. kkHA2, kkHR1 and kkHR2 allow 5 lines, the others 4.
            return DevModel.getDevVal(
                kkH = 4,
                kkHA2 = 5,
                kkHA3 = 4,
                kkHA4 = 4,
                kkHA5 = 4,
                kkHA6 = 4,
                kkHR1 = 5,
                kkHR2 = 5,
                kkHExtend = 4
            )
        }

        val offsetYLocation: Float get() {
            // Every variant gets 0.05; a change for one device touches only its argument.
            return DevModel.getDevVal(
                kkH = 0.05f,
                kkHA2 = 0.05f,
                kkHA3 = 0.05f,
                kkHA4 = 0.05f,
                kkHA5 = 0.05f,
                kkHA6 = 0.05f,
                kkHR1 = 0.05f,
                kkHR2 = 0.05f,
                kkHExtend = 0.05f
            )
        }

        val offsetDownYLocation: Float get() {
            // kkHR2 at 1.0 is the only value below 3.0, and kkHA6 is raised to 3.5.
            return DevModel.getDevVal(
                kkH = 3.0f,
                kkHA2 = 3.0f,
                kkHA3 = 3.0f,
                kkHA4 = 3.0f,
                kkHA5 = 3.0f,
                kkHA6 = 3.5f,
                kkHR1 = 3.0f,
                kkHR2 = 1.0f,
                kkHExtend = 3.0f
            )
        }

        val offsetRightXLocation: Float get() {
            // The value is negative on every variant. kkHA5 and kkHA6 use -1.4, the same two that
            // differ in the cube rotation offset.
            return DevModel.getDevVal(
                kkH = -2.0f,
                kkHA2 = -2.0f,
                kkHA3 = -2.0f,
                kkHA4 = -2.0f,
                kkHA5 = -1.4f,
                kkHA6 = -1.4f,
                kkHR1 = -2.0f,
                kkHR2 = -2.0f,
                kkHExtend = -2.0f
            )
        }
    }
}
