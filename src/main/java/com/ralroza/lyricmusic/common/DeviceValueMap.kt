/*
 * Holds an optional value for each device model plus a required default, so one map can be handed
 * to DevModel.getDeviceValue for per-device settings.
 */
package com.ralroza.lyricmusic.common

data class DeviceValueMap<T>(
    val a1: T? = null,
    val a2: T? = null,
    val a3: T? = null,
    val a5: T? = null,
    val a6: T? = null,
    val a6Pro: T? = null,
    val a6S: T? = null,
    val a6SPro: T? = null,
    val a8: T? = null,
    val a8Pro: T? = null,
    val m1: T? = null,
    val r1: T? = null,

    val a7: T? = null,
    val sansui: T? = null,

    val default: T
)
