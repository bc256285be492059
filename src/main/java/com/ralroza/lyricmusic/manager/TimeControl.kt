/*
 * Tracks the system clock through broadcasts and passes formatted time ("HH:mm") and date
 * ("yyyy-MM-dd") to registered listeners. The receiver is registered only when the first listener
 * arrives and unregistered when the set becomes empty. Each tick, manual time change or timezone
 * change runs notifyTimeUpdate. It sends the time to every listener but the date only when it
 * differs from the cached myCurrentData. Each new listener gets both values at once, before any
 * broadcast.
 */
package com.ralroza.lyricmusic.manager

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.text.format.DateFormat
import com.ralroza.lyricmusic.application.App
import java.util.Calendar
import java.util.concurrent.CopyOnWriteArraySet
import timber.log.Timber

/**
 * 当设备系统的时间或时区发生变化时，该类就可以监听并通知
 *
 * Time Setting Notification
 */
object TimeControl {
    /**
     * onTimeUpdate fires on every notification, while onDateUpdate fires on registration and when
     * the date string changes.
     */
    interface TimeListener {
        fun onTimeUpdate(formattedTime: String)

        fun onDateUpdate(formattedDate: String)
    }

    // Registered receiver flag
    private var isRegistered = false

    // Listener set
    private val listeners = CopyOnWriteArraySet<TimeListener>()

    // SystemCurrentDate
    private var myCurrentData = getCurrentDate()

    // Broadcast Receiver
    private val timeReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        // Any other action, or a null intent, matches no branch and is ignored.
        override fun onReceive(context: Context, intent: Intent?) {
            when (intent?.action) {
                Intent.ACTION_TIME_TICK,
                Intent.ACTION_TIME_CHANGED,
                Intent.ACTION_TIMEZONE_CHANGED -> {
                    notifyTimeUpdate()
                }
            }
        }
    }

    /**
     * Register Broadcast Receiver
     */
    private fun registerReceiver() {
        if (!isRegistered) {
            val filter = IntentFilter().apply {
                addAction(Intent.ACTION_TIME_TICK)      // 每分钟变化
                addAction(Intent.ACTION_TIME_CHANGED)   // 时间被手动修改
                addAction(Intent.ACTION_TIMEZONE_CHANGED)  // 时区变化
            }
            App.getInstance().registerReceiver(timeReceiver, filter)
            isRegistered = true
            Timber.v("Time receiver registered")
        }
    }

    /**
     * Send a notification of system time update
     */
    private fun notifyTimeUpdate() {
        // Both strings are computed once, so every listener in this pass gets the same values.
        val formattedTime = getCurrentTime()
        val newDateStr = getCurrentDate()
        var isUpdate = false
        // For example, a tick moving from 23:59 to 00:00 changes the date string, so each listener
        // gets onDateUpdate once.
        if (myCurrentData != newDateStr) {
            myCurrentData = newDateStr
            isUpdate = true
        }
        Timber.v("System time changed: $formattedTime data : $newDateStr")
        // CopyOnWriteArraySet iterates over a snapshot, so a listener may register or unregister
        // inside its callback without a ConcurrentModificationException.
        listeners.forEach { listener ->
            listener.onTimeUpdate(formattedTime)
            if (isUpdate) {
                listener.onDateUpdate(myCurrentData)
            }
        }
    }

    /**
     * Registered time update listeners
     */
    fun registerListener(listener: TimeListener) {
        // A listener already in the set is skipped, so registering twice produces no repeated
        // callbacks.
        if (!listeners.contains(listener) && listeners.add(listener)) {
            // Pass on the time immediately
            listener.onTimeUpdate(getCurrentTime())
            // Sends the cached date from the last change rather than reading the clock again.
            listener.onDateUpdate(myCurrentData)
            startIfNeeded()
        }
    }

    /**
     * Unregister time update listener
     */
    fun unregisterListener(listener: TimeListener) {
        // Removing a listener that is not present still runs stopIfNeeded, which does nothing
        // while others remain.
        listeners.remove(listener)
        stopIfNeeded()
    }

    /**
     * Cancel receiver
     */
    private fun unregisterReceiver() {
        if (isRegistered) {
            App.getInstance().unregisterReceiver(timeReceiver)
            isRegistered = false
            Timber.v("Time receiver unregistered")
        }
    }

    private fun startIfNeeded() {
        // registerReceiver checks the flag again, so calling it more than once is harmless.
        if (listeners.isNotEmpty() && !isRegistered) {
            registerReceiver()
        }
    }

    /**
     * Stop receivers when there are no listeners
     */
    private fun stopIfNeeded() {
        if (listeners.isEmpty()) {
            unregisterReceiver()
        }
    }

    /**
     * Get systime
     */
    private fun getCurrentTime(): String {
        // The 24-hour pattern gives, for example, 09:05. The cast is needed because format returns
        // a CharSequence.
        return DateFormat.format("HH:mm", Calendar.getInstance()) as String
    }

    /**
     * Get current date
     */
    private fun getCurrentDate(): String {
        return DateFormat.format("yyyy-MM-dd", Calendar.getInstance()) as String
    }

    /**
     * Calendar.DAY_OF_WEEK counts from 1 for Sunday to 7 for Saturday. Any other value yields an
     * empty string.
     */
    fun getWeekCN(calendar: Calendar): String {
        val dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK)
        return when (dayOfWeek) {
            1 -> "星期日"
            2 -> "星期一"
            3 -> "星期二"
            4 -> "星期三"
            5 -> "星期四"
            6 -> "星期五"
            7 -> "星期六"
            else -> ""
        }
    }

    /**
     * Uses the same 1-to-7 numbering as getWeekCN and returns the labels exactly as written, such
     * as TUES for 3.
     */
    fun getWeekEN(calendar: Calendar): String {
        val dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK)
        return when (dayOfWeek) {
            1 -> "SUN"
            2 -> "MON"
            3 -> "TUES"
            4 -> "WEDNES"
            5 -> "THURS"
            6 -> "FRI"
            7 -> "SATUR"
            else -> ""
        }
    }
}
