/*
 * Turns broadcasts of one lyric-data action into system-update notifications. init registers this
 * singleton receiver once, and onReceive reads the "data_action" string extra. Depending on that
 * value, it notifies listeners that an update is or isn't needed, records that in mSysNeedUpdate,
 * reports a check's begin or end, or disconnects Bluetooth. Listeners join and leave through
 * add/removeNoticeListener.
 */
package com.ralroza.lyricmusic.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.collection.ArraySet
import com.ralroza.lyricmusic.service.device.BluetoothConnectManager
import timber.log.Timber

object SystemVersionReceiver: BroadcastReceiver() {

    private const val ACTION_LYRIC_DATA = "com.ralroza.lyricmusic.ACTION_LYRIC_DATA"
    private const val DATA_NOT_NEED_UPDATE = "update_noneed"
    private const val DATA_NEED_UPDATE = "update_need"
    private const val DATA_SYS_UPDATE = "sys_update"
    private const val DATA_UPDATE_CHECK_BEGIN = "update_check_begin"
    private const val DATA_UPDATE_CHECK_END = "update_check_end"

    /**
     * An ArraySet holds each listener once, so adding the same instance twice leaves one entry and
     * add returns false.
     */
    private val mArraySetListener = ArraySet<SysVersionNoticeListener>()

    /**
     * Guards init so repeated calls don't register the receiver again; nothing in this object sets
     * it back to false.
     */
    private var isRegistered = false

    /**
     * Starts false and changes only when a need or no-need broadcast arrives.
     */
    var mSysNeedUpdate = false
        private set

    interface SysVersionNoticeListener{

        fun onSysUpdateStateChanged(needUpdate: Boolean)

        fun onSysUpdateProcessChange(isBegin: Boolean)

    }

    fun init(context: Context){
        if(!isRegistered){
            val filter = IntentFilter()
            filter.addAction(ACTION_LYRIC_DATA)
            context.registerReceiver(this,filter)
            isRegistered = true
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        Timber.i("action:%s",action)
        if (ACTION_LYRIC_DATA == action) {
            val data = intent.getStringExtra("data_action")
            Timber.v("ACTION_LYRIC_DATA 1111 data = %s",data)
            // A missing extra falls through to the unrecognized branch
            when(data){
                DATA_NOT_NEED_UPDATE->{
                    mArraySetListener.forEach {
                        it.onSysUpdateStateChanged(false)
                    }
                    // The flag is written after the callbacks run, so a listener reading
                    // mSysNeedUpdate inside onSysUpdateStateChanged still sees the previous value.
                    mSysNeedUpdate = false
                }
                DATA_NEED_UPDATE->{
                    mArraySetListener.forEach {
                        it.onSysUpdateStateChanged(true)
                    }
                    mSysNeedUpdate = true
                }
                DATA_SYS_UPDATE ->{
                    // This case only disconnects; listeners and mSysNeedUpdate stay unchanged.
                    BluetoothConnectManager.disconnect()
                }
                DATA_UPDATE_CHECK_BEGIN ->{
                    mArraySetListener.forEach { it.onSysUpdateProcessChange(true) }
                }
                DATA_UPDATE_CHECK_END ->{
                    mArraySetListener.forEach { it.onSysUpdateProcessChange(false) }
                }
                else ->{
                    Timber.v("ACTION_LYRIC_DATA 无法识别 data = %s",data)
                }
            }
        }

    }

    fun addNoticeListener(listener: SysVersionNoticeListener){
        val result = mArraySetListener.add(listener)
        Timber.v("addNoticeListener result---->$result")
    }

    fun removeNoticeListener(listener: SysVersionNoticeListener){
        // Result is false when the listener was not registered.
        val result = mArraySetListener.remove(listener)
        Timber.v("removeNoticeListener result---->$result")
    }

}
