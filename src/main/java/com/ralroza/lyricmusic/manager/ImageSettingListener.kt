/*
 * Callback with no arguments, for an update of image settings.
 */
package com.ralroza.lyricmusic.manager

interface ImageSettingListener {

    fun onSettingUpdate()

}
