/*
 * Describes a timed activation sequence as two parallel lists. Index i pairs a time in
 * ACTIVATE_STEP_TIME_LIST with the key codes in ACTIVATE_ACTION_LIST, so both lists must keep the
 * same length, which is seven.
 */
package com.ralroza.lyricmusic.common

import android.view.KeyEvent

class HxActivate35 {
    companion object {

        @JvmField
        val ACTIVATE_STEP_TIME_LIST = listOf(
            4500,
            5700,
            8500,
            9800,
            12000,
            18000,
            30000,
        )


        @JvmField
        val ACTIVATE_ACTION_LIST = listOf(
            setOf(KeyEvent.KEYCODE_DPAD_LEFT), // 4500
            setOf(KeyEvent.KEYCODE_DPAD_LEFT), // 5700
            setOf(KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_BACK), // 8500
            setOf(KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_BACK), // 9800
            setOf(-1), // 12000
            setOf(-1), // 18000
            setOf(-1), // 30000
        )

        /**
         * As an index into those lists, 4 selects time 12000 with key set {-1}, and no KeyEvent
         * code equals -1.
         */
        const val USER_AGREEMENT_ACTIVATE_STEP = 4

        const val BLE_ACTIVATE_STEP = 5

        const val ACTIVE_STEP = 6

        const val ACTIVE_SKIP_KEY_CODE = KeyEvent.KEYCODE_ENTER

        const val DETECT_INTERVAL = 50


    }
}
