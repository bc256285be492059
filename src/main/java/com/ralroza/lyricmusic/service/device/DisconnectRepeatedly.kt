package com.ralroza.lyricmusic.service.device

import kotlinx.coroutines.delay

suspend fun BluetoothConnectManager.disconnectRepeatedly() {
    // keep retrying while disconnect() reports another attempt is needed
    while (disconnect()) {
        // There is no retry limit; the loop runs until disconnect() returns false.
        delay(400)
    }
}
