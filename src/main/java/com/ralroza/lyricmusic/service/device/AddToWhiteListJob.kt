/*
 * Moves a device onto the whitelist by address, dropping any blacklist entry with the same address
 * first.
 */
package com.ralroza.lyricmusic.service.device

/**
 * 将设备加入白名单
 *
 * @param deviceInfo 设备信息
 */
internal suspend fun addToWhiteListJob(deviceInfo: BluetoothConnectManager.BluetoothDeviceInfo) {
    // 从黑名单中移除（如果存在）
    BluetoothConnectManager.blackList.removeAll { it.address == deviceInfo.address }
    BluetoothConnectManager.saveBlackList()

    // 将设备添加到白名单（避免重复添加）
    if (BluetoothConnectManager.whiteList.none { it.address == deviceInfo.address }) {
        // A repeat address skips both the append and the save.
        BluetoothConnectManager.whiteList.add(deviceInfo)
        BluetoothConnectManager.saveWhiteList()
    }
}
