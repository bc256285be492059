/*
 * Wraps BluetoothConnectManager.saveBlackList in a suspend function so coroutines can call it.
 */
package com.ralroza.lyricmusic.service.device

internal suspend fun saveBlackListAsync() {
    BluetoothConnectManager.saveBlackList()
}
