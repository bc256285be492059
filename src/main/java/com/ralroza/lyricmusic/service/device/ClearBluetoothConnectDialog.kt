/*
 * Dismisses any shown connect dialog, then drops the reference so later dismissals do nothing.
 */
package com.ralroza.lyricmusic.service.device

internal fun BluetoothConnectManager.clearBluetoothConnectDialog() {
    btConnectDialog?.dismiss()
    btConnectDialog = null
}
