/*
 * Runs a TCP server that takes image-management commands from a client, one command per
 * connection. The accept loop on this thread sets a read timeout on each socket, tells the
 * listener, and passes the socket to a ClientHandler on a cached thread pool. The handler reads
 * one command line and picks a handler by prefix. That handler may read more lines or file bytes
 * from the same stream, calls ImageManager, and writes one JSON RequestResult line before the
 * connection is closed. Interrupting the thread closes the server socket, which ends the blocked
 * accept and the loop.
 */
package com.ralroza.lyricmusic.service.server

import com.google.gson.Gson
import com.ralroza.lyricmusic.data.model.bean.DevFileData
import com.ralroza.lyricmusic.data.model.bean.ImageSettingData
import com.ralroza.lyricmusic.data.model.bean.RequestResult
import com.ralroza.lyricmusic.manager.ImageManager
import java.io.DataInputStream
import java.io.IOException
import java.io.PrintWriter
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import timber.log.Timber

/**
 * Started as a thread; run() keeps accepting connections until the server socket is closed or the
 * thread is interrupted.
 */
class ImageSocketServer : Thread() {

    /**
     * Assigned only in startServer; calling stopServer before that touches an uninitialized
     * lateinit, and its catch absorbs the exception.
     */
    private lateinit var serverSocket: ServerSocket
    val TAG = "ImageSocketServer"
    /**
     * Read timeout in milliseconds for every accepted socket. If a client sends nothing for 5000
     * ms, the pending read throws, and the handler answers with the generic 500 error.
     */
    private val soTimeOut = 5000
    private val port = 1234
    /**
     * Creates threads as needed and reuses idle ones, so each accepted connection gets a worker
     * with no fixed limit.
     */
    private val executor: ExecutorService = Executors.newCachedThreadPool()
    /**
     * Shared by every ClientHandler, both to decode incoming settings and to encode each response.
     */
    private val gson = Gson()
    /**
     * Optional callbacks. onClientConnected runs on the accept thread; onError and
     * onClientDisconnected may run on the accept thread or on a pool thread.
     */
    var listener: SocketServerListener? = null

    override fun run() {
        startServer()
    }

    private fun startServer() {
        try {
            serverSocket = ServerSocket(port)
            Timber.i("Server is running on port $port")
            // The flag is only checked between connections; a thread blocked in accept() is woken
            // by interrupt() closing the socket, not by this check.
            while (!isInterrupted) { // Check for thread interruption
                val clientSocket = serverSocket.accept()
                // Set before hand-off, so every read the handler makes is bounded by the timeout.
                clientSocket.soTimeout = soTimeOut
                // Notify the listener
                listener?.onClientConnected(clientSocket)

                val clientHandler = ClientHandler(clientSocket, listener)
                // The pool calls ClientHandler.run() directly on one of its own threads.
                executor.execute(clientHandler)
                Timber.v("客户端连接成功")
            }
        } catch (e: Exception) {
            // Closing the socket from stopServer also ends here, because accept() then throws, so
            // a normal shutdown is reported to onError too.
            listener?.onError(e)
        }
    }

    fun stopServer() {
        try {
            serverSocket.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Override the interrupt method to stop the server when interrupted
    override fun interrupt() {
        // Closing first unblocks accept(); the interrupt flag then stops the loop from accepting
        // again.
        stopServer()
        super.interrupt()
    }

    /**
     * Prefixes matched with startsWith against the first line. Those ending in a colon carry a
     * number after it; for example, group_delete:7 yields 7 through substringAfter and toInt.
     */
    companion object {
        private const val IMAGE_GROUP_GET = "group_get"
        private const val IMAGE_GROUP_NEW = "group_new"
        private const val IMAGE_GROUP_RENAME = "group_rename:"
        private const val IMAGE_GROUP_UPDATE = "group_file:"
        private const val IMAGE_GROUP_DELETE = "group_delete:"
        private const val IMAGE_LIST_GET = "image_get:"
        private const val IMAGE_DELETE = "image_delete:"
        private const val IMAGE_UPDATE = "image_file:"
        private const val IMAGE_GROUP_CAROUSEL = "group_carousel:"
        private const val IMAGE_CAROUSEL = "image_carousel:"
        private const val IMAGE_SET_SETTING = "image_setting"
        private const val IMAGE_GET_SETTING = "get_image_setting"
        private const val IMAGE_SIZE_CHECK = "image_size:"
        private const val IMAGE_FILE_COUNT = "file_count:"
        private const val CLOCK_IMAGE_UPDATE = "clock_image_file"
        private const val CLOCK_IMAGE_DELETE = "clock_image_delete:"
        private const val CLOCK_IMAGE_LIST_GET = "clock_image_get"
        private const val CLOCK_IMAGE_SIZE_CHECK = "clock_image_size:"
        private const val CLOCK_IMAGE_SET = "clock_image_set:"
    }

    /**
     * Inner class, so it uses the outer gson. Handles exactly one command, then closes its socket
     * in run()'s finally block.
     */
    inner class ClientHandler(
        private val socket: Socket, private val listener: SocketServerListener? = null
    ) : Thread() {

        private var printWriter: PrintWriter? = null
        private var dataInputStream: DataInputStream? = null

        /**
         * Locks on the writer so lines from concurrent callers don't interleave; does nothing
         * until run() has created the writer.
         */
        fun sendMessage(msg: String) {
            printWriter?.let {
                synchronized(it) { printWriter?.println(msg) }
            }
        }

        override fun run() {
            // autoFlush is true, so each println is flushed and the response line goes out as soon
            // as it is written.
            printWriter = PrintWriter(socket.getOutputStream(), true)
            dataInputStream = DataInputStream(socket.getInputStream())
            try {
                // DataInputStream.readLine reads bytes up to a line terminator and maps each byte
                // to one char. The same stream is read further by the handlers, so any file bytes
                // that follow stay in it. Returns null if the stream ends before any byte.
                val messageType = dataInputStream!!.readLine()
                Timber.i("messageType === $messageType")

                // A client that closes without sending a line gets no response, only the flush and
                // close.
                if (messageType != null) {
                    // The first matching prefix wins. In most branches a non-numeric id makes
                    // toInt throw a NumberFormatException, which falls through to the outer catch.
                    when {
                        messageType.startsWith(IMAGE_GROUP_NEW) -> {
                            // group_new
                            handleNewGroup()

                        }

                        messageType.startsWith(IMAGE_GROUP_GET) -> {
                            // group_get
                            handleGetGroup()
                        }

                        messageType.startsWith(IMAGE_GROUP_DELETE) -> {
                            // group_delete:{groupId}
                            handleDeleteGroup(messageType)
                        }

                        messageType.startsWith(IMAGE_GROUP_RENAME) -> {
                            // group_rename:{groupId}
                            handleRenameGroup(messageType)
                        }

                        messageType.startsWith(IMAGE_GROUP_UPDATE) -> {
                            // group_file:{groupId}
                            handleGroupUpdateImage(messageType)
                        }

                        messageType.startsWith(IMAGE_LIST_GET) -> {
                            // image_get:{groupId}
                            handleGetImageList(messageType)
                        }

                        messageType.startsWith(IMAGE_DELETE) -> {
                            // image_delete:{imageId}
                            handleImageDelete(messageType)
                        }

                        messageType.startsWith(IMAGE_UPDATE) -> {
                            // image_file:{groupId}
                            handleImageUpdate(messageType)
                        }

                        messageType.startsWith(IMAGE_GROUP_CAROUSEL) -> {
                            // group_carousel:{groupId}
                            handleGroupCarousel(messageType)
                        }

                        messageType.startsWith(IMAGE_CAROUSEL) -> {
                            // image_carousel:{imageId}
                            handleImageCarousel(messageType)
                        }

                        messageType.startsWith(IMAGE_GET_SETTING) -> {
                            // get_image_setting
                            handleGetImageSetting()
                        }

                        messageType.startsWith(IMAGE_SET_SETTING) -> {
                            // image_setting
                            handleImageSetting()
                        }

                        messageType.startsWith(IMAGE_SIZE_CHECK) -> {
                            // image_size:{size}
                            handleImageValidSize(messageType)
                        }

                        messageType.startsWith(CLOCK_IMAGE_UPDATE) -> {
                            // clock_image_file
                            handleClockImageUpdate()
                        }

                        messageType.startsWith(CLOCK_IMAGE_DELETE) -> {
                            // clock_image_delete:{imageId}
                            handleClockImageDelete(messageType)
                        }

                        messageType.startsWith(CLOCK_IMAGE_SIZE_CHECK) -> {
                            // clock_image_size:{size}
                            handleClockImageValidSize(messageType)
                        }

                        messageType.startsWith(CLOCK_IMAGE_LIST_GET) -> {
                            // clock_image_get
                            handleGetClockImageList()
                        }

                        messageType.startsWith(CLOCK_IMAGE_SET) -> {
                            // clock_image_set:{imageId}
                            handleClockImageSet(messageType)
                        }

                        else -> {
                            Timber.i("未知message == $messageType")
                            // An unrecognized command still gets exactly one 500 line, so the
                            // client always receives a reply.
                            sendResponse(
                                RequestResult(
                                    code = 500, msg = "系统错误：无法解析请求\n请更新设备端后尝试", data = ""
                                )
                            )

                        }
                    }
                }

                printWriter?.flush()
            } catch (e: Exception) {
                e.printStackTrace()
                // Any exception from dispatch, such as a bad id or a read timeout, is answered
                // with a single generic 500 line and then passed to the listener.
                printWriter?.println(
                    gson.toJson(
                        RequestResult(
                            code = 500, msg = "系统错误：未知错误", data = null
                        )
                    )
                )
                listener?.onError(e)

            } finally {

                // Runs whether or not the command succeeded, so the socket is always closed and
                // the listener always told.
                closeConnection()
            }
        }

        /**
         * The group name comes from the next line, read through a BufferedReader over the stream.
         * Code 200 needs an id that is neither null nor -1. For example, -1 gives code 300 with
         * data "-1", and null gives data "null".
         */
        private fun handleNewGroup() {
            // group_new

            val newGroupName = dataInputStream?.bufferedReader()?.readLine()

            val imageGroupIds = ImageManager.addImageGroup(newGroupName)

            val code = if (imageGroupIds != null && imageGroupIds != -1L) 200 else 300
            val msg = if (code == 200) "" else "创建失败了"

            Timber.i("newGroupName === $newGroupName")

            val result = RequestResult(
                code = code, msg = msg, data = imageGroupIds.toString()
            )
            sendResponse(result)

        }

        private fun handleGetGroup() {
            // group_get

            val imageGroupList = ImageManager.getImageGroupList()
            val result = RequestResult(imageGroupList)
            sendResponse(result)
        }

        /**
         * Reads the file suffix line, then saveImage consumes the image bytes from the same
         * stream. Both parts of the returned pair go to setGroupFileName, whose boolean alone
         * decides the code. For example, group_file:3 attaches the file to group 3 and echoes 3
         * with the pair's first part.
         */
        private fun handleGroupUpdateImage(messageType: String) {
            // group_file:{groupId}

            val groupId = messageType.substringAfter(IMAGE_GROUP_UPDATE).toInt()
            val fileType = dataInputStream?.readLine()

            val savedImage =
                ImageManager.saveImage(dataInputStream = dataInputStream!!, fileSuffix = fileType)

            val setGroupFileName = ImageManager.setGroupFileName(
                groupId = groupId, fileName = savedImage?.first, filePath = savedImage?.second
            )
            val code = if (setGroupFileName) 200 else 300
            val msg = if (code == 200) "" else "上传图片失败"

            val result = RequestResult(
                code = code, msg = msg, data = DevFileData(
                    filePath = savedImage?.first, groupId = groupId
                )
            )
            sendResponse(result)
        }

        /**
         * The response data echoes the id as a string whichever code results.
         */
        private fun handleImageDelete(messageType: String) {
            // image_delete:{imageId}

            val imageId = messageType.substringAfter(IMAGE_DELETE).toInt()
            val deleteImage = ImageManager.deleteImage(imageId, false)
            val code = if (deleteImage) 200 else 300
            val msg = if (code == 200) "" else "删除失败了"

            val result = RequestResult(
                code = code, msg = msg, data = imageId.toString()
            )
            sendResponse(result)
        }

        /**
         * Same suffix-then-bytes upload as handleGroupUpdateImage, but the file becomes a new
         * image in the group. The id from addImageFile is sent as data, and a null id gives code
         * 300.
         */
        private fun handleImageUpdate(messageType: String) {
            // image_file:{groupId}

            val groupId = messageType.substringAfter(IMAGE_UPDATE).toInt()
            val fileType = dataInputStream?.readLine()

            val savedImage =
                ImageManager.saveImage(dataInputStream = dataInputStream!!, fileSuffix = fileType)

            val imageId = ImageManager.addImageFile(
                groupId = groupId, fileName = savedImage?.first, filePath = savedImage?.second
            )

            val code = if (imageId != null) 200 else 300
            val msg = if (code == 200) "" else "上传失败"

            val result = RequestResult(code = code, msg = msg, data = imageId)
            sendResponse(result)
        }

        private fun handleGetImageList(messageType: String) {
            // image_get:{groupId}

            val groupId = messageType.substringAfter(IMAGE_LIST_GET).toInt()
            val imageList = ImageManager.getImageList(groupId)

            val result = RequestResult(imageList)
            sendResponse(result)
        }

        /**
         * Unlike most handlers, parsing happens inside the try. So group_carousel:x yields code
         * 300 here rather than the generic 500 from run().
         */
        private fun handleGroupCarousel(messageType: String) {
            // group_carousel:{groupId}

            var isError = false

            try {
                val groupId = messageType.substringAfter(IMAGE_GROUP_CAROUSEL).toInt()
                ImageManager.setGroupCarousel(groupId)
                Timber.d("组 groupId === $groupId  开始轮播")
            } catch (e: Exception) {
                e.printStackTrace()
                Timber.e("e == ${e.message}}")
                isError = true
            }
            val code = if (!isError) 200 else 300
            val msg = if (!isError) "" else "出错了"

            val result = RequestResult(
                code = code, msg = msg, ""
            )
            sendResponse(result)
        }

        /**
         * The group id comes from the command line and the new name from the following line; the
         * id is echoed whatever the result.
         */
        private fun handleRenameGroup(messageType: String) {
            // group_rename:{groupId}

            val groupId = messageType.substringAfter(IMAGE_GROUP_RENAME).toInt()
            val name = dataInputStream?.bufferedReader()?.readLine()
            val setGroupName = ImageManager.renameImageGroup(groupId, name)

            val code = if (setGroupName) 200 else 300
            val msg = if (code == 200) "" else "重命名失败了"

            Timber.i("name === $name")

            val result = RequestResult(
                code = code, msg = msg, data = groupId.toString()
            )
            sendResponse(result)
        }

        /**
         * The manager's return value becomes the response code as it is. For 200, msg is empty and
         * data is the id. For 400, msg says at least one album must remain, and data is replaced
         * by a fixed album label. Any other value, for example 300, gives the generic failure text
         * with the id.
         */
        private fun handleDeleteGroup(messageType: String) {
            // group_delete:{groupId}

            val groupId = messageType.substringAfter(IMAGE_GROUP_DELETE).toInt()
            val deleteImageGroup = ImageManager.deleteImageGroup(groupId)

            val msg = when (deleteImageGroup) {
                200 -> {
                    ""
                }

                400 -> {
                    "需至少保留一个相册"
                }

                else -> {
                    "删除失败"
                }
            }

            val data = if (deleteImageGroup == 400) "默认相册" else groupId.toString()

            val result = RequestResult(
                code = deleteImageGroup, msg = msg, data = data
            )

            sendResponse(result)
        }

        /**
         * Like handleGroupCarousel, a malformed id here is caught locally and gives code 300.
         */
        private fun handleImageCarousel(messageType: String) {
            // image_carousel:{imageId}

            var isError = false

            try {
                val imageId = messageType.substringAfter(IMAGE_CAROUSEL).toInt()

                ImageManager.setImageCarousel(imageId)

                Timber.d("图片 imageId === $imageId  开始轮播")
            } catch (e: Exception) {
                e.printStackTrace()
                Timber.e("e == ${e.message}}")
                isError = true
            }
            val code = if (isError) 300 else 200
            val msg = if (isError) "出错了" else ""

            val result = RequestResult(
                code = code, msg = msg, ""
            )
            sendResponse(result)
        }


        /**
         * Reads one JSON line and decodes it with Gson into ImageSettingData. Malformed JSON, or
         * any exception from updateImageSetting, is turned into code 300 with the settings error
         * text.
         */
        private fun handleImageSetting() {
            // image_setting
            var isError = false

            try {
                val readLine = dataInputStream!!.bufferedReader().readLine()
                val newSettingData = gson.fromJson(readLine, ImageSettingData::class.java)
                ImageManager.updateImageSetting(newSettingData)
            } catch (e: Exception) {
                Timber.e("e == ${e.message}}")
                isError = true
                e.printStackTrace()
            }
            val code = if (isError) 300 else 200
            val msg = if (isError) "照片设置出错了" else ""

            val result = RequestResult(
                code = code, msg = msg, ""
            )
            sendResponse(result)

        }

        /**
         * Always code 200, with whatever ImageManager currently holds in mImageSetting.
         */
        private fun handleGetImageSetting() {
            // get_image_setting


            val imageSetting = ImageManager.mImageSetting

            val result = RequestResult(
                code = 200, msg = "", data = imageSetting
            )
            sendResponse(result)
        }

        /**
         * Three outcomes. A size that does not parse (image_size:abc gives null from toIntOrNull)
         * returns 500. A null from checkImageValid also returns 500. Otherwise false gives 301
         * with the 1000-image limit text, and true gives 200; for example, image_size:20 passes 20
         * to the check.
         */
        private fun handleImageValidSize(messageType: String) {
            // image_size:{size}
            val size = messageType.substringAfter(IMAGE_SIZE_CHECK).toIntOrNull()
            if (size != null) {
                val imageValidCount = ImageManager.checkImageValid(size)
                if (imageValidCount != null) {
                    val (code, msg) = if (!imageValidCount) {
                        301 to "上传失败：最多只能上传 1000 张图片"
                    } else {
                        200 to ""
                    }
                    sendResponse(RequestResult(code, msg, ""))
                } else {
                    sendResponse(RequestResult(500, "系统错误：无法检查图片数量", ""))
                }
            } else {
                sendResponse(RequestResult(500, "系统错误：无法解析图片数量", ""))
            }
        }

        /**
         * Same decision tree as handleImageValidSize, but for clock images through
         * checkClockImageValid.
         */
        private fun handleClockImageValidSize(messageType: String) {
            // clock_image_size:{size}
            val size = messageType.substringAfter(CLOCK_IMAGE_SIZE_CHECK).toIntOrNull()
            if (size != null) {
                val imageValidCount = ImageManager.checkClockImageValid(size)
                if (imageValidCount != null) {
                    val (code, msg) = if (!imageValidCount) {
                        301 to "上传失败：最多只能上传 1000 张时钟图片"
                    } else {
                        200 to ""
                    }
                    sendResponse(RequestResult(code, msg, ""))
                } else {
                    sendResponse(RequestResult(500, "系统错误：无法检查时钟图片数量", ""))
                }
            } else {
                sendResponse(RequestResult(500, "系统错误：无法解析时钟图片数量", ""))
            }
        }

        /**
         * Same suffix-then-bytes upload as the image handlers, but with no group. A null result
         * from addClockImage gives code 300; otherwise the result is sent as data.
         */
        private fun handleClockImageUpdate() {
            // clock_image_file
            val fileType = dataInputStream?.readLine()

            val savedImage =
                ImageManager.saveImage(dataInputStream = dataInputStream!!, fileSuffix = fileType)

            val clockImageData = ImageManager.addClockImage(
                fileName = savedImage?.first, filePath = savedImage?.second
            )

            val code = if (clockImageData != null) 200 else 300
            val msg = if (clockImageData != null) "" else "上传失败"
            val data = clockImageData

            val result = RequestResult(code = code, msg = msg, data = data)
            sendResponse(result)
        }

        private fun handleGetClockImageList() {
            // clock_image_get

            val clockImageList = ImageManager.getClockImage()

            // Sends the list in the reverse of the order getClockImage returns it.
            val result = RequestResult(clockImageList.reversed())
            sendResponse(result)
        }

        /**
         * The boolean from deleteClockImage decides 200 or 300, and the id is always echoed.
         */
        private fun handleClockImageDelete(messageType: String) {
            // clock_image_delete:{imageId}
            val imageId = messageType.substringAfter(CLOCK_IMAGE_DELETE).toInt()

            val deleteResult = ImageManager.deleteClockImage(imageId)

            val isSuccess = deleteResult
            val code = if (isSuccess) 200 else 300
            val msg = if (isSuccess) "" else "删除失败了"
            val data = imageId.toString()

            val result = RequestResult(code = code, msg = msg, data = data)
            sendResponse(result)
        }

        /**
         * The boolean from setClockImageVisible decides 200 or 300, and data is always empty.
         */
        private fun handleClockImageSet(messageType: String) {
            // clock_image_set:{imageId}
            val imageId = messageType.substringAfter(CLOCK_IMAGE_SET).toInt()

            val deleteResult = ImageManager.setClockImageVisible(imageId)

            val isSuccess = deleteResult
            val code = if (isSuccess) 200 else 300
            val msg = if (isSuccess) "" else "设置时钟背景失败了"
            val data = ""

            val result = RequestResult(code = code, msg = msg, data = data)
            sendResponse(result)
        }


        /**
         * Each response is exactly one JSON line, sent at once through autoflush. The result is
         * serialized a second time only for the log.
         */
        private fun sendResponse(result: RequestResult<*>) {
            printWriter?.println(gson.toJson(result))
            Timber.i("result ==== ${gson.toJson(result)}")
        }

        /**
         * An IOException while closing the stream or socket goes to onError. The log line and
         * onClientDisconnected still run after it.
         */
        fun closeConnection() {
            try {
                printWriter?.close()
                dataInputStream?.close()
                socket.close()
            } catch (e: IOException) {
                listener?.onError(e)
            }
            Timber.d("Client disconnected ${socket.inetAddress.hostAddress}")
            listener?.onClientDisconnected(socket)
        }


    }
}
