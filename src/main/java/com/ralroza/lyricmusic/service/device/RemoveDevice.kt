/*
 * Removes an address from whichever list holds it, or only logs both lists when neither does.
 */
package com.ralroza.lyricmusic.service.device

import timber.log.Timber

fun BluetoothConnectManager.removeDevice(address: String) {
    when {
        // The whitelist is checked first, so an address found in both lists leaves only the
        // whitelist.
        isInWhitelist(address) -> removeWhitelistDevice(address)

        isInBlacklist(address) -> removeBlacklistDevice(address)

        else -> {
            // log
            Timber.v("找不到 address ---> $address")
            Timber.v("白名单：${whiteList.toString()}")
            Timber.v("黑名单：${blackList.toString()}")
        }
    }
}
