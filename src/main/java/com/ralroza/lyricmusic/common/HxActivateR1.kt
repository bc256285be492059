/*
 * Defines the R1 activation sequence as parallel lists, where index i pairs a step time with the
 * key codes accepted at that step. The {-1} sets match no real key code.
 */
package com.ralroza.lyricmusic.common

import android.view.KeyEvent

class HxActivateR1 {
    companion object {

        @JvmField
        val ACTIVATE_STEP_TIME_LIST = listOf(
            7000,
            13700,
            19000,
            22000,
            48500,
        )


        @JvmField
        val ACTIVATE_ACTION_LIST = listOf(
            setOf(KeyEvent.KEYCODE_F5, KeyEvent.KEYCODE_F6), // 7000
            setOf(KeyEvent.KEYCODE_F7, KeyEvent.KEYCODE_F8), // 13700
            setOf(KeyEvent.KEYCODE_ENTER), // 19000
            setOf(-1), // 22000
            setOf(-1), // 48500
        )

        /**
         * Read as indices, 3 and 4 pick 22000 and 48500, which are the last two steps.
         */
        const val BLE_ACTIVATE_STEP = 3

        const val ACTIVE_STEP = 4

        const val ACTIVE_SKIP_KEY_CODE = KeyEvent.KEYCODE_DPAD_RIGHT

        const val DETECT_INTERVAL = 50


    }
}
