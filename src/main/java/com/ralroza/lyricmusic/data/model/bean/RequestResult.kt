package com.ralroza.lyricmusic.data.model.bean

/**
 * Reply of the image server and the log upload server: code 200 means success.
 */
data class RequestResult<T>(val code: Int, val msg: String, val data: T?) {
    constructor(data: T?) : this(200, "", data)
}
