/*
 * A Gson type token that keeps the generic list of device info types for deserializing.
 */
package com.ralroza.lyricmusic.service.device

import com.google.gson.reflect.TypeToken

internal val loadFromPreferencesTypeToken2 =
    object : TypeToken<List<BluetoothConnectManager.BluetoothDeviceInfo>>() {}
