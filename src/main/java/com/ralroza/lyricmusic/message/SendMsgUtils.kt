/*
 * Queues outgoing messages and sends them in order over UdpMessageTool from one background
 * coroutine on the IO dispatcher. The public send methods add a typed entry to a concurrent queue
 * and start a worker if none is active. The worker polls entries one by one and dispatches on
 * their type. String and byte messages get a fixed prefix and are sent either as one packet or as
 * 14-byte chunks, each chunk led by a flag byte. System messages are sent as raw bytes with no
 * prefix and no chunking.
 */
package com.ralroza.lyricmusic.message

import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import timber.log.Timber

/**
 * 发送手机消息工具类
 */
object SendMsgUtils {


    private const val MSG_PREFIX = "send_app:"
    /**
     * Encoded once and put in front of every string and byte packet by combinePrefixAndContent.
     */
    private val PREFIX_BYTES = MSG_PREFIX.toByteArray(Charsets.UTF_8)

    private const val TAG = "SendMessageUtils"

    // 字符串消息单包发送的最大长度
    private const val MAX_CHUNK_SIZE = 15

    // 每个数据包最大数据长度（减去1字节的标志位）
    private const val MAX_LONG_DATA_SIZE = 14
    /**
     * Serves as the single-packet limit for byte messages and as the chunk size for both types in
     * sendMultiPackage. A byte packet body is therefore at most 1 header byte plus 14 bytes, the
     * same 15 allowed for a string body.
     */
    private const val MAX_BYTE_CHUNK_SIZE = 14


    // 消息队列
    private val messageQueue = ConcurrentLinkedQueue<MessageData>()

    // 协程作用域
    private val coroutineScope = CoroutineScope(Dispatchers.IO)

    // 同步锁，确保消息顺序处理
    private val mutex = Mutex()

    // 当前处理中的任务
    private var currentJob: Job? = null

    /**
     * 消息类型
     */
    private enum class MessageType {
        /**
         * Chooses the framing: string packets use chunk flags 0–2, and byte packets use the 0x11
         * single-packet header or chunk flags 3–5.
         */
        STRING,  // 字符串消息
        BYTE     // 字节消息
    }



    /**
     * 消息数据的sealed class表示
     */
    private sealed class MessageData {
        /**
         * StringData and ByteData go through prefixing and chunking, while the System variants are
         * passed to the socket unchanged.
         */
        data class StringData(val content: String) : MessageData()
        data class ByteData(val content: ByteArray) : MessageData()
        data class SystemStringData(val content: String) : MessageData()
        data class SystemByteData(val content: ByteArray) : MessageData()

    }


    /**
     * 添加字符串消息到队列
     * @param cmd 要发送的字符串消息
     */
    fun sendStringMessage(cmd: String) {
        // Returns at once, because offer on this unbounded queue does not block and the send
        // happens later on the worker coroutine.
        messageQueue.offer(MessageData.StringData(cmd))
        startProcessingQueue()
    }

    /**
     * 添加字节消息到队列
     * @param data 要发送的字节数据
     */
    fun sendByteMessage(data: ByteArray) {
        messageQueue.offer(MessageData.ByteData(data))
        startProcessingQueue()
    }

    /**
     * 发送底层字符串消息
     * @param cmd 要发送的字符串消息
     */
    fun sendSystemStringMessage(cmd: String) {
        messageQueue.offer(MessageData.SystemStringData(cmd))
        startProcessingQueue()
    }

    /**
     * 发送底层字节消息
     * @param data 要发送的字节数据
     */
    fun sendSystemByteMessage(data: ByteArray) {
        messageQueue.offer(MessageData.SystemByteData(data))
        startProcessingQueue()
    }

    /**
     * 启动队列处理
     * 如果当前没有正在处理的任务，则启动新的处理任务
     */
    @Synchronized
    private fun startProcessingQueue() {
        // A new job starts only when none is active. A running loop picks up messages queued while
        // it works, because it polls until the queue is empty; one queued after its last poll but
        // before it ends is picked up by the next job, started when it completes.
        if (currentJob == null || !currentJob!!.isActive) {
            currentJob = coroutineScope.launch {
                processQueue()
            }
            // Calls back into the synchronized method, so the check for an active job and the
            // launch of a new one stay atomic even when started from the completion handler.
            currentJob!!.invokeOnCompletion { if (messageQueue.isNotEmpty()) startProcessingQueue() }
        }
    }

    /**
     * 处理队列中的消息
     * 按顺序逐个处理消息，确保顺序性和线程安全性
     */
    private suspend fun processQueue() {
        while (true) {
            // A null from poll means the queue is empty, which ends the loop and lets the job
            // complete.
            val data = messageQueue.poll() ?: break

            // Holding the mutex across a whole message keeps that message's chunks from
            // interleaving with another message's packets.
            mutex.withLock {
                try {
                    when (data) {
                        is MessageData.StringData -> processStringMessage(data.content)
                        is MessageData.ByteData -> processByteMessage(data.content)
                        is MessageData.SystemStringData -> processSystemStringMessage(data.content)
                        is MessageData.SystemByteData -> processSystemByteMessage(data.content)
                    }
                } catch (e: Exception) {
                    // A failure affects only this entry: it is logged, and the loop goes on to the
                    // next queued message.
                    Timber.e(e, "消息处理失败: ${e.message}")
                }
            }
        }
    }

    /**
     * 处理字符串消息的发送
     * 根据消息长度选择单包发送或多包分片发送
     */
    private fun processStringMessage(cmd: String) {
        Timber.v("处理发送手机字符串消息: $cmd")
        val contentBytes = cmd.toByteArray(Charsets.UTF_8)

        // Counts UTF-8 bytes, not characters. "hello" is 5 bytes and goes as one packet, and five
        // CJK characters are 15 bytes and still fit, while 16 bytes or more are chunked.
        if (contentBytes.size <= MAX_CHUNK_SIZE) {
            // 单包发送
            sendSinglePackage(contentBytes, MessageType.STRING)
        } else {
            // 分片发送
            sendMultiPackage(contentBytes, MessageType.STRING)
        }
    }

    /**
     * 处理字节消息的发送
     * 根据数据长度选择单包发送或多包分片发送
     */
    private fun processByteMessage(data: ByteArray) {
        // The limit is 14 rather than 15 because a single byte packet gets a one-byte 0x11 header.
        if (data.size <= MAX_BYTE_CHUNK_SIZE) {
            // 单包发送
            sendSinglePackage(data, MessageType.BYTE)
        } else {
            // 分片发送
            sendMultiPackage(data, MessageType.BYTE)
        }
    }

    /**
     * 直接发送底层字符串消息，不加前缀也不分片
     */
    private fun processSystemStringMessage(cmd: String) {
        Timber.v("处理发送底层字符串消息: $cmd")
        val contentBytes = cmd.toByteArray(Charsets.UTF_8)
        UdpMessageTool.getInstance().sendMessage(contentBytes)

    }

    /**
     * 直接发送底层字节消息，不加前缀也不分片
     */
    private fun processSystemByteMessage(data: ByteArray) {
        UdpMessageTool.getInstance().sendMessage(data)
    }

    /**
     * 单包发送消息
     * @param content 要发送的内容字节数据
     * @param type 消息类型，区分字符串或字节消息
     */
    private fun sendSinglePackage(content: ByteArray, type: MessageType) {
        // Only byte messages get the 0x11 header, while a single string packet is the prefix
        // followed directly by its text.
        val sendContent = if (type == MessageType.BYTE) {
            // 字节消息需要添加0x11指令头
            val resultData = ByteArray(1 + content.size)
            resultData[0] = 0x11.toByte()  // 添加指令头
            content.copyInto(resultData, 1)
            resultData
        } else {
            content
        }

        val finalData = combinePrefixAndContent(sendContent)
        UdpMessageTool.getInstance().sendMessage(finalData)

        Timber.v("单包发送 ${type.name} 消息，长度: ${content.size}")
    }

    /**
     * 多包分片发送消息
     * 将大消息拆分为多个数据包分批发送
     * @param content 要发送的内容字节数组
     * @param type 消息类型，区分字符串或字节消息
     */
    private fun sendMultiPackage(content: ByteArray, type: MessageType) {
        val maxChunkSize = MAX_BYTE_CHUNK_SIZE  // 减去1字节用于存储标志位
        val totalLength = content.size
        var offset = 0

        // Example with 30 bytes: chunks at offsets 0, 14 and 28 with lengths 14, 14 and 2. Their
        // flags are 0, 1, 2 for strings or 3, 4, 5 for bytes.
        while (offset < totalLength) {
            val remainingBytes = totalLength - offset
            val chunkLength = minOf(remainingBytes, maxChunkSize)
            val chunk = ByteArray(chunkLength + 1)

            // 设置元数据标志位
            chunk[0] = getChunkFlag(offset, chunkLength, totalLength, type)

            // 复制实际数据
            content.copyInto(
                destination = chunk,
                destinationOffset = 1,
                startIndex = offset,
                endIndex = offset + chunkLength
            )
            // 组合前缀和发送数据
            val sendData = combinePrefixAndContent(chunk)
            UdpMessageTool.getInstance().sendMessage(sendData)
            Timber.v("分片发送 ${type.name} 消息，偏移: $offset, 长度: $chunkLength  sendData:${sendData.toHexString()}")

            offset += chunkLength
        }
    }

    /**
     * 根据消息类型和分片位置确定标志位
     * 字符串: 首片0、中间片1、末片2；字节: 首片3、中间片4、末片5
     */
    private fun getChunkFlag(offset: Int, chunkLength: Int, totalLength: Int, type: MessageType): Byte {
        // The first-chunk test runs before the last-chunk test, so a one-chunk message would be
        // flagged as first. Callers only chunk payloads larger than one chunk, which gives at
        // least two chunks.
        return when {
            offset == 0 -> if (type == MessageType.STRING) 0.toByte() else 3.toByte()
            offset + chunkLength == totalLength -> if (type == MessageType.STRING) 2.toByte() else 5.toByte()
            else -> if (type == MessageType.STRING) 1.toByte() else 4.toByte()
        }
    }

    /**
     * 组合前缀和内容
     */
    private fun combinePrefixAndContent(content: ByteArray): ByteArray {
        val result = ByteArray(PREFIX_BYTES.size + content.size)
        PREFIX_BYTES.copyInto(result, 0)
        content.copyInto(result, PREFIX_BYTES.size)
        return result
    }

    /**
     * 取消所有待处理的消息
     * 清空队列并取消当前正在处理的任务
     */
    fun cancelAllMessages() {
        // The queue is cleared first so the completion handler finds nothing to restart. A message
        // already being sent still finishes, because the send functions never suspend and cannot
        // observe the cancellation.
        messageQueue.clear()
        currentJob?.cancel()
        Timber.v("所有消息已取消")
    }

}
