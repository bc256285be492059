/*
 * A predicate that matches device info by exact address equality, using the same logic as
 * BlacklistAddressMatcher.
 */
package com.ralroza.lyricmusic.service.device

private class WhitelistAddressMatcher(private val targetAddress: String) :
    Function1<BluetoothConnectManager.BluetoothDeviceInfo, Boolean> {
    override fun invoke(it: BluetoothConnectManager.BluetoothDeviceInfo): Boolean =
        it.address == targetAddress
}
