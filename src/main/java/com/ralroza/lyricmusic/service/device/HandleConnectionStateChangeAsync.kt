/*
 * Refreshes the stored name of a device, closes the connect dialog on the main thread, then hands
 * an allowed device to handleAllowedDevice or starts the disconnect task for any other device.
 */
package com.ralroza.lyricmusic.service.device

import android.content.Context

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun BluetoothConnectManager.handleConnectionStateChangeAsync(btDevice: BluetoothConnectManager.BluetoothDeviceInfo, context: Context) =
    run {
        // 更新设备名称
        updateDeviceNameIfExists(btDevice)

        // dismiss bt dialog
        withContext(Dispatchers.Main) {
            dismissBluetoothConnectDialog()
        }

        if (isDeviceAllowed(btDevice)) {
            handleAllowedDevice(btDevice, context)
        } else {
            startDisconnectBluetoothTask()
        }
    }
