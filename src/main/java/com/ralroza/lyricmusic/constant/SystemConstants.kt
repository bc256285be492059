/*
 * Sends control requests to a system service as broadcasts. Each request uses the action
 * ACTION_RALROZA_SERVICE, and the data_action extra selects the request: check for an update,
 * launch the update, or open ADB. It also exposes the ADB property key and value and a password
 * read from a device property.
 */
package com.ralroza.lyricmusic.constant

import android.content.Context
import android.content.Intent
import com.ralroza.sdk.Api

/**
 * SystemConstants
 */
object SystemConstants {
    private const val ACTION_RALROZA_SERVICE = "com.ralroza.api.RalrozaService"
    private const val DATA_ACTION = "data_action"

    private const val ACTION_SYSTEM_CHECK_UPDATE = "update"

    /**
     * The value "luncher" is sent verbatim as the data_action extra.
     */
    private const val ACTION_SYSTEM_LAUNCH_UPDATE = "luncher"

    const val KEY_ADB = "persist.sys.adb"

    const val ACTION_OPEN_ADB = "openadb"

    const val VALUE_ADB_ENABLE = "1"

    /** Password that gates opening ADB: the device property lyric.adb.password, empty when unset. */
    val ADB_PASSWORD: String get() = Api.getProperties("lyric.adb.password")

    /**
     * The intent names no package or component, so delivery depends on which receivers register
     * for this action.
     */
    @JvmStatic
    fun querySystemUpdate(context: Context) {
        val queryUdateIntent = Intent(ACTION_RALROZA_SERVICE)
        queryUdateIntent.putExtra(DATA_ACTION, ACTION_SYSTEM_CHECK_UPDATE)
        context.sendBroadcast(queryUdateIntent)
    }

    @JvmStatic
    fun launchSysUpdate(context: Context) {
        val launchUpdateIntent = Intent(ACTION_RALROZA_SERVICE)
        launchUpdateIntent.putExtra(DATA_ACTION, ACTION_SYSTEM_LAUNCH_UPDATE)
        context.sendBroadcast(launchUpdateIntent)
    }

    @JvmStatic
    fun openAdbCommand(context: Context) {
        val launchUpdateIntent = Intent(ACTION_RALROZA_SERVICE)
        launchUpdateIntent.putExtra(DATA_ACTION, ACTION_OPEN_ADB)
        context.sendBroadcast(launchUpdateIntent)
    }

}
