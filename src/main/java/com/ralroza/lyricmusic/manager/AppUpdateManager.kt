/*
 * Holds the latest app update details (download url, version, description, force flag) and reports
 * changes to registered listeners. Assigning needUpdate calls every listener with the new value
 * before the value is stored. notifyUpdateProcessChange is not called here, so callers report the
 * start or end of an update through it. Listeners live in an ArraySet, so a listener is registered
 * at most once.
 */
package com.ralroza.lyricmusic.manager

import android.util.ArraySet
import timber.log.Timber

/**
 *  desc: app更新
 *
 */

class AppUpdateManager {


    /**
     * 下载地址
     */
    var url: String = ""

    /**
     * 版本
     */
    var version: String = ""

    /**
     * 更新描述
     */
    var description: String = ""

    /**
     * 是否需要更新
     */
    var needUpdate: Boolean = false
        set(value) {
            // Listeners are called before the field is assigned, so a listener that reads
            // needUpdate in its callback still sees the old value; they are called even when the
            // value does not change.
            notifyUpdateStateChanged(value)
            field = value
        }

    /**
     * 强制升级标记
     */
    var forceUpgrade: String = ""


    /**
     * 监听更新的
     */
    private var mArraySetListener = ArraySet<AppUpdateListener>()

    /**
     * 添加
     */
    fun addAppUpdateListener(listener: AppUpdateListener?) {
        // A null listener is skipped and logged with result false; adding a listener that is
        // already present also gives false.
        val result = listener?.let { mArraySetListener.add(it) } ?: false
        Timber.v("addAppUpdateListener listener--->$listener result---->$result  ")
    }

    /**
     * 移除
     */
    fun removeAppUpdateListener(listener: AppUpdateListener?) {
        val result = listener?.let { mArraySetListener.remove(it) } ?: false
        Timber.v("removeAppUpdateListener listener--->$listener result---->$result")
    }

    /**
     * 是否需要更新
     */
    fun notifyUpdateStateChanged(needUpdate: Boolean) {
        // Calls follow the ArraySet's internal order, not the order in which listeners were added.
        val it = mArraySetListener.iterator()
        while (it.hasNext()) {
            val listener = it.next()
            listener.onAppUpdateStateChanged(needUpdate)
        }
    }

    /**
     * 更新进度
     */
    fun notifyUpdateProcessChange(isBegin: Boolean) {
        val it = mArraySetListener.iterator()
        while (it.hasNext()) {
            val listener = it.next()
            listener.onAppUpdateProcessChange(isBegin)
        }
    }

    /**
     * Each listener gets both callbacks: the needUpdate flag and the start or end of the update
     * process.
     */
    interface AppUpdateListener {


        fun onAppUpdateStateChanged(needUpdate: Boolean)

        fun onAppUpdateProcessChange(isBegin: Boolean)

    }

}
