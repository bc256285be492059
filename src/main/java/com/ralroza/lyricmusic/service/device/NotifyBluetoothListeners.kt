/*
 * Passes the connection flag and device name to each registered Bluetooth listener in turn.
 */
package com.ralroza.lyricmusic.service.device

private fun BluetoothConnectManager.notifyBluetoothListeners(
    isConnect: Boolean,
    deviceName: String
) {
    bluetoothListeners.forEach {
        it.updateBluetoothInfo(isConnect, deviceName)
    }
}
