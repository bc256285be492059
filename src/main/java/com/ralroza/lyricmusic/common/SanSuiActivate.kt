/*
 * Holds the timing and step constants for key-press detection, in milliseconds where the existing
 * notes name intervals.
 */
package com.ralroza.lyricmusic.common

class SanSuiActivate {

    companion object {
        const val DETECT_INTERVAL = 10//接收数据间隔
        const val DETECT_INTERVAL_2 = 100//接收数据保持间隔

        const val COMPLETE_DETECT_INTERVAL = 1000//按键识别检测间隔

        const val ACTIVE_STEP = 10//按键直接有效差距

        const val STEP_LEFT_BTN_MAX = 6//接受按键数组-
        const val STEP_RIGHT_BTN_MAX = 3//接受按键数组-

        @JvmField
        val ACTIVATE_STEP_TIME_LIST = listOf(700, 1800, 2900, 4800, 5900, 7050, 10900, 23900, 27500)//按键时间点数组
    }

}
