/*
 * Dismisses the connect dialog if present, but keeps the reference, unlike
 * clearBluetoothConnectDialog.
 */
package com.ralroza.lyricmusic.service.device

fun BluetoothConnectManager.dismissBluetoothConnectDialog() {
    btConnectDialog?.dismiss()
}
