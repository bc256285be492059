/*
 * Callback with no arguments, for a load that finished successfully.
 */
package com.ralroza.lyricmusic.manager

interface LoadingListener {

    fun loadingOk()

}
