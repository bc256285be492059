/*
 * A Gson type token for a list of device info, identical to loadFromPreferencesTypeToken2.
 */
package com.ralroza.lyricmusic.service.device

import com.google.gson.reflect.TypeToken

internal val loadFromPreferencesTypeToken4 =
    object : TypeToken<List<BluetoothConnectManager.BluetoothDeviceInfo>>() {}
