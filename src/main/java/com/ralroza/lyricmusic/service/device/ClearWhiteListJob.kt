/*
 * Empties the whitelist, saves it and reports a WHITE_LIST_CLEAR change with an empty address
 * string.
 */
package com.ralroza.lyricmusic.service.device

/**
 * 清除白名单
 *
 */
internal suspend fun clearWhiteListJob() {
    // An already empty list triggers no save and no notification.
    if (BluetoothConnectManager.whiteList.isNotEmpty()) {
        BluetoothConnectManager.whiteList.clear()
        BluetoothConnectManager.saveWhiteList()
        BluetoothConnectManager.notifyListChanged(BluetoothConnectManager.ChangeType.WHITE_LIST_CLEAR, "")
    }
}
