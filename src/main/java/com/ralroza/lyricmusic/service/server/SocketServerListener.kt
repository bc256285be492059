/*
 * Callback contract through which a socket server reports client connections, disconnections,
 * connection errors and received text messages.
 */
package com.ralroza.lyricmusic.service.server

import java.net.Socket

//客户端向我们发送消息等就用这个
interface SocketServerListener {

    /**
     * 客户端连接后回调
     */
    fun onClientConnected(client: Socket)

    /**
     * 客户端连接错误回调
     */
    fun onError(e: Exception)

    /**
     * 客户端断开连接后回调
     */
    fun onClientDisconnected(client: Socket)

    fun onMessageReceived(message: String)
}
