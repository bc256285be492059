/*
 * Forwards the change type and device address to each registered roster listener in turn.
 */
package com.ralroza.lyricmusic.service.device

private fun BluetoothConnectManager.notifyRosterListeners(
    type: BluetoothConnectManager.ChangeType,
    deviceAddress: String
) {
    rosterListeners.forEach {
        it.onRosterChanged(type, deviceAddress)
    }
}
