/*
 * Moves a device onto the blacklist by address, dropping any whitelist entry with the same address
 * first.
 */
package com.ralroza.lyricmusic.service.device

/**
 * 将设备加入黑名单
 *
 * @param deviceInfo 设备信息
 */
internal suspend fun addToBlackListJob(deviceInfo: BluetoothConnectManager.BluetoothDeviceInfo) {
    // 从白名单中移除（如果存在）
    BluetoothConnectManager.whiteList.removeAll { it.address == deviceInfo.address }
    BluetoothConnectManager.saveWhiteList()

    // 将设备添加到黑名单（避免重复添加）
    if (BluetoothConnectManager.blackList.none { it.address == deviceInfo.address }) {
        // A repeat address skips both the append and the save.
        BluetoothConnectManager.blackList.add(deviceInfo)
        BluetoothConnectManager.saveBlackList()
    }
}
