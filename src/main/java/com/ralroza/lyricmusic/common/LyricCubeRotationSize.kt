package com.ralroza.lyricmusic.common

class LyricCubeRotationSize {
    companion object {

        val fontSize: Float get() {
            // The values for each device variant are passed to DevModel.getDevVal by name, so
            // their order does not matter.
            return DevModel.getDevVal(
                kkH = 50f,
                kkHA2 = 55f,
                kkHA3 = 50f,
                kkHA4 = 50f,
                kkHA5 = 50f,
                kkHA6 = 50f,
                kkHR1 = 70f,
                kkHR2 = 70f,
                kkHExtend = 65f
            )
        }

        val faceWidth: Float get() {
            // Width and height are equal on every variant, so the cube face is square; change both
            // getters together to keep it that way.
            return DevModel.getDevVal(
                kkH = 400f,
                kkHA2 = 350f,
                kkHA3 = 350f,
                kkHA4 = 350f,
                kkHA5 = 350f,
                kkHA6 = 350f,
                kkHR1 = 400f,
                kkHR2 = 500f,
                kkHExtend = 400f
            )
        }

        val faceHeight: Float get() {
            return DevModel.getDevVal(
                kkH = 400f,
                kkHA2 = 350f,
                kkHA3 = 350f,
                kkHA4 = 350f,
                kkHA5 = 350f,
                kkHA6 = 350f,
                kkHR1 = 400f,
                kkHR2 = 500f,
                kkHExtend = 400f
            )
        }

        val offsetRightXLocation: Float get() {
            // The value is negative on every variant. kkHA5 and kkHA6 use -2.5 and kkHExtend uses
            // -2.0, against -3.2 elsewhere.
            return DevModel.getDevVal(
                kkH = -3.2f,
                kkHA2 = -3.2f,
                kkHA3 = -3.2f,
                kkHA4 = -3.2f,
                kkHA5 = -2.5f,
                kkHA6 = -2.5f,
                kkHR1 = -3.2f,
                kkHR2 = -3.2f,
                kkHExtend = -2.0f
            )
        }

        val offsetDownYLocation: Float get() {
            // kkHA6 and kkHExtend use 2.0 and kkHR2 uses 1.5; all the other variants use 1.1.
            return DevModel.getDevVal(
                kkH = 1.1f,
                kkHA2 = 1.1f,
                kkHA3 = 1.1f,
                kkHA4 = 1.1f,
                kkHA5 = 1.1f,
                kkHA6 = 2.0f,
                kkHR1 = 1.1f,
                kkHR2 = 1.5f,
                kkHExtend = 2.0f
            )
        }
    }
}
