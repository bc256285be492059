/*
 * Runs an automatic screen-off schedule. It keeps an on/off switch, a choice between a fixed
 * 00:00–07:00 window and a user window, and the time of the last screen-off, and mirrors all of
 * these into SharedPreferences. init must run first so the stored values are loaded and, when
 * enabled, the object registers itself with TimeControl. Every time tick and every settings change
 * runs checkTimeAndSleep on an IO coroutine. That check rates the current minute against
 * currentTimeRange, sends one screen-off per window cycle, and at the window's end minute sends
 * screen-on if updateScreenSleep(true) was called.
 */
package com.ralroza.lyricmusic.manager

import android.content.Context
import android.content.SharedPreferences
import com.ralroza.lyricmusic.application.App
import com.ralroza.lyricmusic.common.MsgPrefix
import com.ralroza.lyricmusic.message.SendMsgUtils
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * The object is its own TimeControl listener, and every field below is one shared state read by
 * the setters and by the background check.
 */
object ScreenSleepManager : TimeControl.TimeListener {
    private const val PREF_NAME = "ScreenOffPreferences"
    private const val KEY_AUTO_SLEEP_ENABLED = "auto_sleep_enabled"
    private const val KEY_USING_DEFAULT_TIME = "using_default_time"
    private const val KEY_CUSTOM_START_HOUR = "custom_start_hour"
    private const val KEY_CUSTOM_START_MINUTE = "custom_start_minute"
    private const val KEY_CUSTOM_END_HOUR = "custom_end_hour"
    private const val KEY_CUSTOM_END_MINUTE = "custom_end_minute"
    private const val KEY_LAST_TRIGGER_TIMESTAMP = "last_trigger_timestamp"

    // 对外的
    var autoSleepEnabled: Boolean
        get() = isAutoSleepEnabled
        set(enabled) {
            // Passing true clears lastSleepTimestamp and saves it, so after switching back on the
            // screen can sleep again inside the current window.
            setAutoSleepEnabled(enabled, true)
        }

    var usingDefaultTime: Boolean
        get() = isUsingDefaultTime
        set(isDefault) {
            setUsingDefaultTime(isDefault, true)
        }

    /**
     * The value is read and written as four-digit HHMM text, so 7:05 reads as "0705"; input that
     * fails the length, number or range check is logged and dropped.
     */
    var customStartTime: String
        get() = savedCustomTimeRange.startHour.toString().padStart(2, '0') +
                savedCustomTimeRange.startMinute.toString().padStart(2, '0')
        set(time) {
            // Checking the length first keeps both substring calls in bounds, so "705" or "7:05"
            // stop here.
            if (time.length != 4) {
                Timber.e("开始时间格式错误：应为4位数字（HHMM），实际为：$time")
                return
            }

            // toInt accepts a leading sign, so "-105" parses to hour -1 and is then caught by the
            // range check.
            try {
                val hour = time.substring(0, 2).toInt()
                val minute = time.substring(2, 4).toInt()

                // 验证小时和分钟范围
                if (hour < 0 || hour >= 24 || minute < 0 || minute >= 60) {
                    Timber.e("开始时间值无效：小时应在0-23，分钟应在0-59，实际为：$hour:$minute")
                    return
                }

                // 检查值是否没有变化
                if (hour == savedCustomTimeRange.startHour && minute == savedCustomTimeRange.startMinute) {
                    Timber.v("开始时间未变化：$time")
                    return
                }

                // 更新时间范围
                setCustomTimeRange(
                    hour, minute,
                    savedCustomTimeRange.endHour, savedCustomTimeRange.endMinute
                )
            } catch (e: NumberFormatException) {
                Timber.e(e, "开始时间解析失败：非数字格式 - $time")
            }
        }

    /**
     * Uses the same HHMM parsing and checks as customStartTime, but replaces only the end of the
     * saved window.
     */
    var customEndTime: String
        get() = savedCustomTimeRange.endHour.toString().padStart(2, '0') +
                savedCustomTimeRange.endMinute.toString().padStart(2, '0')
        set(time) {
            if (time.length != 4) {
                Timber.e("结束时间格式错误：应为4位数字（HHMM），实际为：$time")
                return
            }
            try {
                val hour = time.substring(0, 2).toInt()
                val minute = time.substring(2, 4).toInt()
                if (hour < 0 || hour >= 24 || minute < 0 || minute >= 60) {
                    Timber.e("结束时间值无效：小时应在0-23，分钟应在0-59，实际为：$hour:$minute")
                    return
                }
                // 如果值没有变化，不执行操作
                if (hour == savedCustomTimeRange.endHour && minute == savedCustomTimeRange.endMinute) {
                    Timber.v("当前时间段已存在 - $time")
                    return
                }
                setCustomTimeRange(
                    savedCustomTimeRange.startHour, savedCustomTimeRange.startMinute, hour, minute
                )
            } catch (e: NumberFormatException) {
                Timber.e(e, "时间格式解析失败: 时间格式不符合要求 - $time")
            }
        }

    /**
     * 更新屏幕状态
     */
    fun updateScreenSleep(enabled: Boolean) {
        // This flag only gates cancelSleep; while it is false, the end of the window and switching
        // off send no screen-on message.
        this.isEnabledScreenSleep = enabled
    }

    // 内部参数
    private var isEnabledScreenSleep = false
    internal var isAutoSleepEnabled = false // 自动息屏
    private var isUsingDefaultTime = true // 使用默认时间
    /**
     * Holds epoch milliseconds; 0 marks no screen-off in the current cycle and is what every
     * settings change resets it to.
     */
    internal var lastSleepTimestamp: Long = 0 // 记录上次执行息屏的时间戳
    /**
     * The end minute itself is rated OUT_LAST_MINUTE, so with this window 07:00 sends screen-on,
     * not screen-off.
     */
    private val defaultTimeRange = TimeRange(
        startHour = 0,
        startMinute = 0,
        endHour = 7,
        endMinute = 0
    ) // 默认时间范围
    /**
     * currentTimeRange is the window the checks use, while savedCustomTimeRange survives switching
     * to default mode so it can be restored.
     */
    private var currentTimeRange = defaultTimeRange.copy() // 当前的时间范围
    private var savedCustomTimeRange = defaultTimeRange.copy() // 已保存的的用户自定义的时间范围

    // 内部类，使用 var 使字段可变
    data class TimeRange(
        var startHour: Int,
        var startMinute: Int,
        var endHour: Int,
        var endMinute: Int
    )

    // 时间范围状态，区分最后一分钟
    enum class TimeRangeStatus {
        // A separate end-minute state lets the end of the window send a screen-on, apart from the
        // plain out-of-range reset.
        OUT_OF_RANGE, // 不在范围内
        IN_RANGE, // 在范围内
        OUT_LAST_MINUTE // 在最后一分钟
    }

    // 内部使用的SharedPreferences实例（延迟初始化）
    private val preferences: SharedPreferences by lazy {
        // Opened on first use, which needs App.getInstance() to be ready by then.
        App.getInstance().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    }


    // 批量设置固定时间范围（使用单次保存）
    private fun setCustomTimeRange(startHour: Int, startMinute: Int, endHour: Int, endMinute: Int) {
        // 验证时间范围的有效性
        val isValidStart = startHour in 0..23 && startMinute in 0..59
        val isValidEnd = endHour in 0..23 && endMinute in 0..59
        // Invalid values leave every field and the stored file untouched.
        if (!isValidStart || !isValidEnd) {
            Timber.e("时间范围参数无效：start=$startHour:$startMinute, end=$endHour:$endMinute")
            return
        }
        // 先更新自定义时间范围和当前时间范围
        savedCustomTimeRange = TimeRange(startHour, startMinute, endHour, endMinute)
        // The active range switches to the custom one only in custom mode; a copy keeps later
        // edits of either object apart.
        if (!isUsingDefaultTime) currentTimeRange = savedCustomTimeRange.copy()
        // 先将上次时间设为默认时间，确保触发检查
        lastSleepTimestamp = 0
        // 统一保存所有偏好设置，只触发一次apply()
        saveToPreferences()
        // 立即触发时间检查，评估是否需要息屏
        checkTimeAndSleep(true)
    }

    /**
     * 初始化：加载已保存的设置
     */
    fun init() {
        // Until this runs, the fields hold their built-in defaults and nothing is registered with
        // TimeControl.
        loadFromPreferences()
    }

    /**
     * 设置自动息屏
     */
    private fun setAutoSleepEnabled(enabled: Boolean, isUpdateOtherData: Boolean) {
        // Loading passes false, so the restored timestamp is kept and nothing is written back.
        isAutoSleepEnabled = enabled
        // 先更新OtherData
        if (isUpdateOtherData) {
            lastSleepTimestamp = 0
            saveToPreferences()
        }
        if (enabled) {
            TimeControl.registerListener(this)  // 启用时注册
        } else {
            // Screen-on is requested before unregistering, so a screen put to sleep by the
            // schedule can wake when the feature is switched off.
            cancelSleep()
            TimeControl.unregisterListener(this)  // 禁用时注销
        }
    }


    /**
     * 设置使用默认息屏时间
     */
    private fun setUsingDefaultTime(isDefault: Boolean, isUpdateOtherData: Boolean) {
        isUsingDefaultTime = isDefault
        // 如果是更新其他数据，需要保存到SP
        if (isUpdateOtherData) {
            lastSleepTimestamp = 0
            saveToPreferences()
        }
        // 更新时间参数
        if (isDefault) {
            // A copy is taken so a later change to the active range cannot alter defaultTimeRange
            // or savedCustomTimeRange.
            currentTimeRange = defaultTimeRange.copy()
        } else {
            currentTimeRange = savedCustomTimeRange.copy()
        }

        // Passing true means that if the new range excludes the current time, the screen-on
        // message is also sent.
        checkTimeAndSleep(true)
    }

    /**
     * 从SharedPreferences加载已保存的自定义时间范围
     */
    private fun loadFromPreferences() {
        // 读取自定义时间范围，默认值为（0:00 - 7:00）
        val startHour = preferences.getInt(KEY_CUSTOM_START_HOUR, 0)
        // These fallbacks match defaultTimeRange, so a fresh install shows 0000–0700 as its custom
        // window.
        val startMinute = preferences.getInt(KEY_CUSTOM_START_MINUTE, 0)
        val endHour = preferences.getInt(KEY_CUSTOM_END_HOUR, 7)
        val endMinute = preferences.getInt(KEY_CUSTOM_END_MINUTE, 0)

        // 更新缓存保存的自定义时间范围
        savedCustomTimeRange = TimeRange(startHour, startMinute, endHour, endMinute)

        // 读取是否使用默认时间
        val isUsingDef = preferences.getBoolean(KEY_USING_DEFAULT_TIME, true)
        currentTimeRange = if (isUsingDef) {
            defaultTimeRange
        } else {
            savedCustomTimeRange
        }
        // 读取上次息屏执行时间
        lastSleepTimestamp = preferences.getLong(KEY_LAST_TRIGGER_TIMESTAMP, 0)

        // The timestamp is read first, so the check launched here compares against the stored
        // screen-off time rather than 0.
        setUsingDefaultTime(isUsingDef, false)
        val isAutoSleep = preferences.getBoolean(KEY_AUTO_SLEEP_ENABLED, false)
        // With false, enabling only registers the listener, and disabling calls cancelSleep and
        // unregisters.
        setAutoSleepEnabled(isAutoSleep, false)
    }

    /**
     * 将当前自定义时间范围保存到SharedPreferences
     */
    internal fun saveToPreferences() {
        // All fields go into one editor; apply writes asynchronously, and the in-memory fields
        // stay the source of truth.
        preferences.edit()
            .putBoolean(KEY_AUTO_SLEEP_ENABLED, isAutoSleepEnabled)
            .putBoolean(KEY_USING_DEFAULT_TIME, isUsingDefaultTime)
            .putInt(KEY_CUSTOM_START_HOUR, savedCustomTimeRange.startHour)
            .putInt(KEY_CUSTOM_START_HOUR, savedCustomTimeRange.startHour)
            .putInt(KEY_CUSTOM_START_MINUTE, savedCustomTimeRange.startMinute)
            .putInt(KEY_CUSTOM_END_HOUR, savedCustomTimeRange.endHour)
            .putInt(KEY_CUSTOM_END_MINUTE, savedCustomTimeRange.endMinute)
            .putLong(KEY_LAST_TRIGGER_TIMESTAMP, lastSleepTimestamp)
            // 使用 apply() 异步保存，避免阻塞主线程
            // (不需要立即读取刚保存的数据，因为前面的变量已经缓存了新数据)
            .apply()
    }

    // 检查并执行息屏逻辑
    private fun checkTimeAndSleep(currentTime: Calendar, isUserUpdateTime: Boolean) {
        // Each check runs on IO, and holding the object's lock keeps two checks from reading and
        // updating lastSleepTimestamp at the same time.
        scope.launch {
            synchronized(this@ScreenSleepManager) {
            // 检查自动息屏开关状态
            if (!isAutoSleepEnabled) {
                Timber.d("没开启自动息屏")
                return@launch
            }
            // 明确检查三种状态并处理
            when (isCurrentTimeInRange(currentTime)) {
                TimeRangeStatus.IN_RANGE -> {
                    // 在时间范围内，检查同一周期的息屏周期
                    if (!isSameTimeRangeCycle(lastSleepTimestamp)) {
                        sleep()
                        // 仅在实际执行后更新状态
                        lastSleepTimestamp = System.currentTimeMillis()
                        saveToPreferences()
                    }
                }

                // This runs on every check during the end minute, so screen-on may be sent more
                // than once within that minute.
                TimeRangeStatus.OUT_LAST_MINUTE -> {
                    // 在最后一分钟，取消息屏一次
                    cancelSleep()
                    lastSleepTimestamp = 0
                    saveToPreferences()
                }

                TimeRangeStatus.OUT_OF_RANGE -> {
                    // 不在范围内，重置状态
                    // 用户主动变更了时间后，也需要关闭息屏
                    if (isUserUpdateTime) cancelSleep()
                    // Writing only when the timestamp is set avoids a preferences write on every
                    // out-of-range tick.
                    if (lastSleepTimestamp != 0L) {
                        lastSleepTimestamp = 0
                        saveToPreferences()
                    }
                }
            }
            }
        }
    }

    private fun checkTimeAndSleep(isUserUpdateTime: Boolean) {
        val now = Calendar.getInstance()
        checkTimeAndSleep(now, isUserUpdateTime)
    }

    // 判断当前时间是否在范围内
    internal fun isCurrentTimeInRange(currentTime: Calendar): TimeRangeStatus {
        // 将当前时间转换为总分钟数
        val currentHour = currentTime.get(Calendar.HOUR_OF_DAY)
        val currentMinute = currentTime.get(Calendar.MINUTE)
        val currentTotalMinutes = getTotalMinutes(currentHour, currentMinute)
        // 将时间范围转换为总分钟数
        val startTotalMinutes = getTotalMinutes(currentTimeRange.startHour, currentTimeRange.startMinute)
        // Example across midnight, 22:00–06:00: start is 1320 and end is 360. At 23:30 (1410) the
        // minute is not below 1320, so it is IN_RANGE. At 12:00 (720) it is below 1320 and at
        // least 360, so it is OUT_OF_RANGE. At 06:00 it is OUT_LAST_MINUTE.
        val endTotalMinutes = getTotalMinutes(currentTimeRange.endHour, currentTimeRange.endMinute)
        // 检查是否在息屏的最后一分钟
        // 比如说：12:00~13:00, 在13:00时系统会关闭息屏功能
        if (currentTotalMinutes == endTotalMinutes) return TimeRangeStatus.OUT_LAST_MINUTE
        // 处理两种情况：时间段不跨零点 和 时间段跨零点
        return if (startTotalMinutes <= endTotalMinutes) {
            // When start equals end, the only matching minute has already returned
            // OUT_LAST_MINUTE, so such a window is never IN_RANGE.
            if (currentTotalMinutes in startTotalMinutes..endTotalMinutes) {
                TimeRangeStatus.IN_RANGE
            } else {
                TimeRangeStatus.OUT_OF_RANGE
            }
        } else {
            // 跨零点时，只有位于结束时间与开始时间之间才不在范围内
            if (currentTotalMinutes < startTotalMinutes && currentTotalMinutes >= endTotalMinutes) {
                TimeRangeStatus.OUT_OF_RANGE
            } else TimeRangeStatus.IN_RANGE
        }
    }

    // 执行息屏操作
    internal fun sleep() {
        Timber.v("sleep()")
        // The payload is "screen:" followed by the off text from MsgPrefix.booleanToOnOff(false).
        SendMsgUtils.sendSystemStringMessage("screen:${MsgPrefix.booleanToOnOff(false)}")
    }

    // 取消息屏操作
    fun cancelSleep() {
        Timber.v("cancelSleep")
        if (isEnabledScreenSleep) SendMsgUtils.sendSystemStringMessage("screen:${MsgPrefix.booleanToOnOff(true)}")
    }

    /**
     * 判断上次息屏执行时间是否在同一个时间段周期内
     */
    internal fun isSameTimeRangeCycle(lastTriggerTime: Long): Boolean {
        val currentTime = System.currentTimeMillis()
        // 1. 处理无效情况
        if (lastTriggerTime > currentTime) return false

        // 2. 检查从上次执行到现在，是否经过了定义的时间段开始时刻
        val hasCrossedRangeStart = hasCrossedTimeRangeStart(lastTriggerTime, currentTime)
        return !hasCrossedRangeStart
    }

    /**
     * 检查两个时间戳之间是否经过了当前时间段的开始时刻。
     * 此函数用于识别是否进入了新的息屏时间周期。
     */
    private fun hasCrossedTimeRangeStart(startTime: Long, endTime: Long): Boolean {
        // 将时间戳转换为 Calendar 对象，方便操作小时和分钟
        val calendarStart = Calendar.getInstance().apply { timeInMillis = startTime }
        val calendarEnd = Calendar.getInstance().apply { timeInMillis = endTime }

        // 从上一次执行时间的当天开始，检查每一天
        val checkDay = calendarStart.clone() as Calendar
        // Example with window start 22:00: the last sleep was Monday 23:30 and now is Tuesday
        // 01:00. Monday 22:00 is not after the last sleep; checkDay then moves to Tuesday 22:00,
        // which is past now, so the loop ends with false.
        while (checkDay.timeInMillis <= calendarEnd.timeInMillis) {
            // 构建该天的开始时间戳
            checkDay.apply {
                set(Calendar.HOUR_OF_DAY, currentTimeRange.startHour)
                set(Calendar.MINUTE, currentTimeRange.startMinute)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }
            // The bound is open at the last trigger and closed at now, so a start equal to the
            // last trigger does not count.
            val checkDayStartTime = checkDay.timeInMillis
            /*
            判断 “该天的时间段开始时间” 是否落在区间 (startTime, endTime] 内。
            如果找到了这样一个时刻，意味着在上一个息屏和本次息屏之间，
            时间段开始了一次新的循环。
            */
            if (checkDayStartTime > startTime && checkDayStartTime <= endTime) {
                return true
            }
            // 移动到下一天
            checkDay.add(Calendar.DAY_OF_YEAR, 1)
        }
        return false
    }

    // 销毁资源的方法
    fun destroy() {
        TimeControl.unregisterListener(this)
        // Once the job is cancelled, later launches in scope are cancelled at once, so no further
        // checks run.
        job.cancel()
    }

    /**
     * 清空所有数据
     */
    fun cleanData() {
        // Resets the cached fields to their defaults and empties the file; it neither calls
        // TimeControl nor sends a screen message.
        isAutoSleepEnabled = false
        isUsingDefaultTime = true
        lastSleepTimestamp = 0
        currentTimeRange = defaultTimeRange.copy()
        savedCustomTimeRange = defaultTimeRange.copy()
        preferences.edit()
            .clear()
            .apply()
    }

    /**
     * A SupervisorJob keeps the scope usable if one check coroutine fails.
     */
    private val job = SupervisorJob()
    private val scope = CoroutineScope(job + Dispatchers.IO)
    override fun onTimeUpdate(formattedTime: String) {
        // Ticks pass false, so an out-of-range tick only clears the timestamp and sends no
        // screen-on.
        checkTimeAndSleep(false)
    }

    /**
     * 辅助函数：将小时、分钟转换为总分钟数
     */
    private fun getTotalMinutes(hour: Int, minute: Int): Int = hour * 60 + minute

    /**
     * Date changes are ignored; only minute ticks drive the schedule.
     */
    override fun onDateUpdate(formattedDate: String) {
    }
}
