/*
 * Configures activation for the A6 and A8 families with step indices, a skip key, and parallel
 * lists of step times and accepted key codes. The A6 or A8 variant of each value is picked through
 * DevModel.getDeviceValue, and the A6 variant is the default.
 */
package com.ralroza.lyricmusic.common

import android.view.KeyEvent

class HxActivate68 {
    companion object {

        /**
         * These are indices into the chosen lists. 3, 4 and 5 select 30000, 35000 and the last
         * entry (58000 on A6, 59000 on A8), and each of these steps is paired with key set {-1}.
         */
        const val SHOW_QR_STEP = 3
        const val BLE_ACTIVATE_STEP = 4
        const val ACTIVE_STEP = 5
        @JvmField
        val ACTIVE_SKIP_KEY_CODE = DevModel.getDeviceValue(
            DeviceValueMap(
                a6 = KeyEvent.KEYCODE_DPAD_LEFT, a8 = KeyEvent.KEYCODE_ENTER, default = KeyEvent.KEYCODE_DPAD_LEFT
            )
        )

        @JvmStatic
        val ACTIVATE_STEP_TIME_LIST_A8 = listOf(
            12000,
            15700,
            21500,
            30000,
            35000,
            59000,
        )

        @JvmStatic
        val ACTIVATE_ACTION_LIST_A8 = listOf(
            setOf(KeyEvent.KEYCODE_DPAD_LEFT), // 12000
            setOf(KeyEvent.KEYCODE_ENTER), // 15700
            setOf(KeyEvent.KEYCODE_DPAD_RIGHT), // 21500
            setOf(-1), // 30000
            setOf(-1), // 35000
            setOf(-1), // 59000
        )

        @JvmStatic
        val ACTIVATE_STEP_TIME_LIST_A6 = listOf(
            12000,
            17000,
            21800,
            30000,
            35000,
            58000,
        )

        @JvmStatic
        val ACTIVATE_ACTION_LIST_A6 = listOf(
            setOf(KeyEvent.KEYCODE_ENTER), // 12000
            setOf(KeyEvent.KEYCODE_DPAD_RIGHT), // 17000
            setOf(KeyEvent.KEYCODE_DPAD_LEFT), // 21800
            setOf(-1), // 30000
            setOf(-1), // 35000
            setOf(-1), // 58000
        )

        /**
         * Kotlin runs companion initializers in declaration order, so this must stay below the A6
         * and A8 lists it reads, or it would see null.
         */
        @JvmField
        val ACTIVATE_STEP_TIME_LIST = DevModel.getDeviceValue(
            DeviceValueMap(
                a6 = ACTIVATE_STEP_TIME_LIST_A6, a8 = ACTIVATE_STEP_TIME_LIST_A8,
                default = ACTIVATE_STEP_TIME_LIST_A6
            )
        )

        @JvmField
        val ACTIVATE_ACTION_LIST = DevModel.getDeviceValue(
            DeviceValueMap(
                a6 = ACTIVATE_ACTION_LIST_A6, a8 = ACTIVATE_ACTION_LIST_A8,
                default = ACTIVATE_ACTION_LIST_A6
            )
        )

    }
}
