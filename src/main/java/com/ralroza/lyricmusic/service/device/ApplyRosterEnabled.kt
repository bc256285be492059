/*
 * Saves the roster state first, then reruns connection handling when enabled, or clears the
 * connect dialog on the main thread when disabled.
 */
package com.ralroza.lyricmusic.service.device

import android.content.Context

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun BluetoothConnectManager.applyRosterEnabled(enabled: Boolean, context: Context) {
    saveRosterState()

    if (enabled) {
        handleConnectionStateChange(context)
    } else {
        withContext(Dispatchers.Main){
            clearBluetoothConnectDialog()
        }
    }
}
