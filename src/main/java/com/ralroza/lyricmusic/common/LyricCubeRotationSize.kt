/*
 * Holds the sizes and offsets for the cube rotation lyric layout. Each property is a computed
 * getter, so every read calls DevModel.getDevVal again with nine values, one per device variant
 * from mA1Val to mSSVal, and returns what it gives back. The five getters share no state and can
 * be read in any order.
 */
package com.ralroza.lyricmusic.common

class LyricCubeRotationSize {
    companion object {

        /**
         * mR1Val and mM1Val get 70, mSSVal 65 and mA2Val 55, while the other five variants get 50.
         */
        val fontSize: Float get() {
            return DevModel.getDevVal(
                mA1Val = 50f,
                mA2Val = 55f,
                mA3Val = 50f,
                mA5Val = 50f,
                mA6Val = 50f,
                mA8Val = 50f,
                mR1Val = 70f,
                mM1Val = 70f,
                mSSVal = 65f
            )
        }

        /**
         * Each variant's width equals its faceHeight value, from 350 up to 500 on mM1Val, so the
         * face stays square only while both lists are changed together.
         */
        val faceWidth: Float get() {
            return DevModel.getDevVal(
                mA1Val = 400f,
                mA2Val = 350f,
                mA3Val = 350f,
                mA5Val = 350f,
                mA6Val = 350f,
                mA8Val = 350f,
                mR1Val = 400f,
                mM1Val = 500f,
                mSSVal = 400f
            )
        }

        /**
         * mM1Val is the largest at 500, and mA1Val, mR1Val and mSSVal share 400.
         */
        val faceHeight: Float get() {
            return DevModel.getDevVal(
                mA1Val = 400f,
                mA2Val = 350f,
                mA3Val = 350f,
                mA5Val = 350f,
                mA6Val = 350f,
                mA8Val = 350f,
                mR1Val = 400f,
                mM1Val = 500f,
                mSSVal = 400f
            )
        }

        val offsetRightXLocation: Float get() {
            // The value is negative on every variant. mA6Val and mA8Val use -2.5 and mSSVal uses
            // -2.0, against -3.2 elsewhere.
            return DevModel.getDevVal(
                mA1Val = -3.2f,
                mA2Val = -3.2f,
                mA3Val = -3.2f,
                mA5Val = -3.2f,
                mA6Val = -2.5f,
                mA8Val = -2.5f,
                mR1Val = -3.2f,
                mM1Val = -3.2f,
                mSSVal = -2.0f
            )
        }

        val offsetDownYLocation: Float get() {
            // mA8Val and mSSVal use 2.0 and mM1Val uses 1.5; all the other variants use 1.1.
            return DevModel.getDevVal(
                mA1Val = 1.1f,
                mA2Val = 1.1f,
                mA3Val = 1.1f,
                mA5Val = 1.1f,
                mA6Val = 1.1f,
                mA8Val = 2.0f,
                mR1Val = 1.1f,
                mM1Val = 1.5f,
                mSSVal = 2.0f
            )
        }
    }
}
