/*
 * Empties the blacklist, saves it and reports a BLACK_LIST_CLEAR change with an empty address
 * string.
 */
package com.ralroza.lyricmusic.service.device

/**
 * 清除黑名单
 *
 */
internal suspend fun clearBlackListJob() {
    // An already empty list triggers no save and no notification.
    if (BluetoothConnectManager.blackList.isNotEmpty()) {
        BluetoothConnectManager.blackList.clear()
        BluetoothConnectManager.saveBlackList()
        BluetoothConnectManager.notifyListChanged(BluetoothConnectManager.ChangeType.BLACK_LIST_CLEAR, "")
    }
}
