/*
 * Gathers the constants for the activation flow: the key codes it handles, fixed waits, polling
 * intervals and per-device waits. The per-device waits are resolved through
 * DevModel.getDeviceValue once, when the companion object is first initialized.
 */
package com.ralroza.lyricmusic.common

import android.view.KeyEvent

class HxActivate {
    companion object {
        // key codes handled during activation
        @JvmStatic
        val ACTIVATE_MAP = mutableSetOf<Int>().apply {
            // The set is filled while mutable and then copied by toSet, so the exposed value is a
            // read-only Set.
            add(KeyEvent.KEYCODE_ENTER)
            add(KeyEvent.KEYCODE_DPAD_LEFT)
            add(KeyEvent.KEYCODE_DPAD_RIGHT)
            add(KeyEvent.KEYCODE_F5)
            add(KeyEvent.KEYCODE_F6)
            add(KeyEvent.KEYCODE_F7)
            add(KeyEvent.KEYCODE_F8)
            add(KeyEvent.KEYCODE_BACK)
        }.toSet()

        const val WAIT_BLE_TIME = 34000
        const val SHOW_QR_CODE_TIME = 29800

        /**
         * Only the a2 entry differs from the default. On a2 each of these four waits is 500 to
         * 1000 lower, for example 12000 becomes 11100 and 35500 becomes 34500.
         */
        val WAIT_CONFIRM_BTN_TIME = DevModel.getDeviceValue(
            DeviceValueMap(
                a1 = 12000, a2 = 11100, default = 12000
            )
        )
        val WAIT_LEFT_BTN_TIME = DevModel.getDeviceValue(
            DeviceValueMap(
                a1 = 17000, a2 = 16500, default = 17000
            )
        )
        val WAIT_RIGHT_BTN_TIME = DevModel.getDeviceValue(
            DeviceValueMap(
                a1 = 21800, a2 = 21300, default = 21800
            )
        )

        val HIDE_QR_CODE_TIME = DevModel.getDeviceValue(
            DeviceValueMap(
                a1 = 35500, a2 = 34500, default = 35500
            )
        )

        const val WAIT_COMPLETE_TIME = 60000

        const val DETECT_INTERVAL = 200
        const val BLE_CHECK_DETECT_INTERVAL = 3000

        const val COMPLETE_DETECT_INTERVAL = 1000

    }
}
