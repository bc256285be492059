/*
 * Shows a connect dialog for a device and lets the user add it to the whitelist or the blacklist,
 * where the blacklist choice also starts a Bluetooth disconnect.
 */
package com.ralroza.lyricmusic.service.device

import android.app.Dialog
import android.content.Context

import com.ralroza.lyricmusic.ui.dialog.BluetoothDevConnectDialog

import timber.log.Timber

/**
 * 处理允许的设备
 *
 * @param context 上下文
 * @param device 设备信息
 */
internal suspend fun handleAllowedDeviceJob(context: Context, device: BluetoothConnectManager.BluetoothDeviceInfo) {
    // 此处需要主线程执行
    BluetoothConnectManager.btConnectDialog = BluetoothDevConnectDialog(context, object : BluetoothDevConnectDialog.RosterListener {
        // 加入白名单
        override fun onAddWhiteRoster(dialog: Dialog) {
            BluetoothConnectManager.addToWhiteList(device)
            Timber.v("设备已加入白名单: ${device.address}")
        }

        // 加入黑名单
        override fun onAddBlackRoster(dialog: Dialog) {
            BluetoothConnectManager.addToBlackList(device)
            Timber.v("设备已加入黑名单: ${device.address}")
            // 断开蓝牙连接
            BluetoothConnectManager.startDisconnectBluetoothTask()
        }
    } ).apply {
        // Any dismissal clears the stored reference, so no closed dialog stays held.
        setOnDismissListener {
            BluetoothConnectManager.btConnectDialog = null
        }
        show()
    }
}
