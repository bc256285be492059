/*
 * Clears the connected device, then closes and forgets the stored connect dialog.
 */
package com.ralroza.lyricmusic.service.device

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 清除已连接设备信息作业
 *
 */
internal suspend fun clearConnectedDeviceInfoJob() {
    // 清除链接设备
    BluetoothConnectManager.clearConnectedDevice()

    // The dialog is dismissed and released only on the main dispatcher.
    withContext(Dispatchers.Main) {
        BluetoothConnectManager.btConnectDialog?.dismiss()
        BluetoothConnectManager.btConnectDialog = null
    }
}
