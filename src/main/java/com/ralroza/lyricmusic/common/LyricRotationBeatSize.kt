package com.ralroza.lyricmusic.common

//音乐界面旋转歌词参数
class LyricRotationBeatSize {
    companion object {
        val fontSize: Float get() {
            return DevModel.getDevVal(
                mA1Val = 50f,
                mA2Val = 50f,
                mA3Val = 60f,
                mA5Val = 60f,
                mA6Val = 60f,
                mA8Val = 60f,
                mR1Val = 70f,
                mM1Val = 80f,
                mSSVal = 70f
            )
        }

        val fontSizeLarge: Float get() {
            // On every variant the large size stays above getFontSizeThin, by 10, or by 5 on mA1Val.
            return DevModel.getDevVal(
                mA1Val = 60f,
                mA2Val = 55f,
                mA3Val = 85f,
                mA5Val = 75f,
                mA6Val = 65f,
                mA8Val = 65f,
                mR1Val = 65f,
                mM1Val = 100f,
                mSSVal = 85f
            )
        }

        val fontSizeThin: Float get() {
            // Keep each value below getFontSizeLarge for the same variant.
            return DevModel.getDevVal(
                mA1Val = 55f,
                mA2Val = 45f,
                mA3Val = 75f,
                mA5Val = 65f,
                mA6Val = 55f,
                mA8Val = 55f,
                mR1Val = 55f,
                mM1Val = 90f,
                mSSVal = 75f
            )
        }

        val faceWidth: Float get() {
            // Together with getFaceHeight, this sets the text area. mM1Val and mSSVal get 800
            // here.
            return DevModel.getDevVal(
                mA1Val = 400f,
                mA2Val = 500f,
                mA3Val = 600f,
                mA5Val = 600f,
                mA6Val = 550f,
                mA8Val = 550f,
                mR1Val = 500f,
                mM1Val = 800f,
                mSSVal = 800f
            )
        }

        val faceHeight: Float get() {
            return DevModel.getDevVal(
                mA1Val = 300f,
                mA2Val = 450f,
                mA3Val = 350f,
                mA5Val = 400f,
                mA6Val = 400f,
                mA8Val = 400f,
                mR1Val = 450f,
                mM1Val = 600f,
                mSSVal = 580f
            )
        }

        val faceMaxLine: Int get() {
            // This is a line cap, not a size. mA2Val, mR1Val and mM1Val allow 5 lines, the others 4.
            return DevModel.getDevVal(
                mA1Val = 4,
                mA2Val = 5,
                mA3Val = 4,
                mA5Val = 4,
                mA6Val = 4,
                mA8Val = 4,
                mR1Val = 5,
                mM1Val = 5,
                mSSVal = 4
            )
        }

        val offsetYLocation: Float get() {
            // Every variant gets 0.05; a change for one device touches only its argument.
            return DevModel.getDevVal(
                mA1Val = 0.05f,
                mA2Val = 0.05f,
                mA3Val = 0.05f,
                mA5Val = 0.05f,
                mA6Val = 0.05f,
                mA8Val = 0.05f,
                mR1Val = 0.05f,
                mM1Val = 0.05f,
                mSSVal = 0.05f
            )
        }

        val offsetDownYLocation: Float get() {
            // mM1Val at 1.0 is the only value below 3.0, and mA8Val is raised to 3.5.
            return DevModel.getDevVal(
                mA1Val = 3.0f,
                mA2Val = 3.0f,
                mA3Val = 3.0f,
                mA5Val = 3.0f,
                mA6Val = 3.0f,
                mA8Val = 3.5f,
                mR1Val = 3.0f,
                mM1Val = 1.0f,
                mSSVal = 3.0f
            )
        }

        val offsetRightXLocation: Float get() {
            // The value is negative on every variant. mA6Val and mA8Val use -1.4, the same two that
            // differ in the cube rotation offset.
            return DevModel.getDevVal(
                mA1Val = -2.0f,
                mA2Val = -2.0f,
                mA3Val = -2.0f,
                mA5Val = -2.0f,
                mA6Val = -1.4f,
                mA8Val = -1.4f,
                mR1Val = -2.0f,
                mM1Val = -2.0f,
                mSSVal = -2.0f
            )
        }
    }
}
