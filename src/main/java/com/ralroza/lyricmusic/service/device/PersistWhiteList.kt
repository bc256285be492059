/*
 * Delegates straight to saveWhiteList and returns whatever it returns.
 */
package com.ralroza.lyricmusic.service.device

fun BluetoothConnectManager.persistWhiteList() = saveWhiteList()
