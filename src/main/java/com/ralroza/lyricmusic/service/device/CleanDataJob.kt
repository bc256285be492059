/*
 * Empties both lists and switches the roster off, then saves the lists and the roster state.
 */
package com.ralroza.lyricmusic.service.device

/**
 * 清理数据作业
 *
 */
internal suspend fun cleanDataJob() {
    BluetoothConnectManager.whiteList.clear()
    BluetoothConnectManager.blackList.clear()
    BluetoothConnectManager.isRosterEnabled = false
    BluetoothConnectManager.saveAllList() // 保存清空后的两个列表
    BluetoothConnectManager.saveRosterState()
}
