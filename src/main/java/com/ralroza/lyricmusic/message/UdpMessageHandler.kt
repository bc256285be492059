/*
 * Reassembles messages from UDP payloads whose first byte tags the packet kind, and hands finished
 * text or bytes to onCallBack. handleReceivedData drops empty payloads and queues every other one
 * as a coroutine on a single-parallelism IO dispatcher, where processValidMessage runs under the
 * mutex and routes by the tag. Text fragments and long byte fragments collect in two separate
 * buffers: a head packet opens a buffer, mid packets extend it and a tail packet flushes it.
 * Single-packet kinds skip buffering. Each open buffer has a timeout job that clears it if no
 * fragment arrives in time, and the timeout coroutines take the same mutex, so they never
 * interleave with fragment handling.
 */
package com.ralroza.lyricmusic.message

import java.io.ByteArrayOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import timber.log.Timber

/**
 * UDP消息处理核心类（纯逻辑层，不依赖Android组件）
 * 功能：解析UDP接收数据，处理分片消息，通过回调返回完整消息内容
 * 协程+Mutex保证缓冲区与超时任务的操作互斥
 */
class UdpMessageHandler(
    // 消息回调接口（绑定UdpMessageTool的回调）
    var onCallBack: UdpMessageTool.OnCallBack? = null
) {

    // 协程作用域（IO调度器，后台执行耗时操作）；单线程，分片按到达顺序处理
    private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO.limitedParallelism(1))
    // 协程互斥锁（保证多协程下缓冲区/超时任务操作的线程安全）
    private val mutex = Mutex()

    // 字符串缓冲区+超时任务（线程安全由Mutex保证）
    private var messageBuffer: ByteArrayOutputStream? = null
    /**
     * Pending drop of messageBuffer; it is replaced when a text head or mid fragment arrives and
     * is cancelled when the buffer is flushed or reset.
     */
    private var stringTimeoutJob: Job? = null

    // 字节数组缓冲区+超时任务（线程安全由Mutex保证）
    private var messageByteBuffer: ByteArrayOutputStream? = null
    /**
     * Same role as stringTimeoutJob but for messageByteBuffer; the two kinds time out
     * independently, so a text message and a long byte message can be assembled at the same time.
     */
    private var byteTimeoutJob: Job? = null

    // 消息类型常量
    companion object {
        /**
         * First-byte tags: 0x00 to 0x02 frame text fragments, 0x03 to 0x05 frame long byte
         * fragments, and 0x11 marks a one-packet byte message; any other first byte means the
         * whole packet is plain UTF-8 text.
         */
        const val MSG_HEAD: Byte = 0x00
        const val MSG_MID: Byte = 0x01
        const val MSG_TAIL: Byte = 0x02
        const val DATA_BYTE_HEAD: Byte = 0x11

        // 长字节消息分片常量及分片超时时间
        const val LONG_BYTE_HEAD: Byte = 0x03
        const val LONG_BYTE_MID: Byte = 0x04
        const val LONG_BYTE_TAIL: Byte = 0x05
        /**
         * Counted from the latest head or mid fragment, because each mid fragment restarts the
         * timer.
         */
        const val MESSAGE_TIMEOUT_MS: Long = 5000L
    }

    // -------------------------- 数据处理核心逻辑 --------------------------
    fun handleReceivedData(data: ByteArray) {
        val hexData = data.toHexString()
        Timber.v("原始数据长度: ${data.size}, 内容: $hexData")
        if (!isDataValid(data)) return
        try {
            // launch returns at once and processing happens later on the dispatcher, so the caller
            // never waits on the mutex.
            coroutineScope.launch {
                mutex.withLock { processValidMessage(data) }
            }
        } catch (e: Exception) {
            Timber.e(e, "消息处理异常")
        }
    }

    private fun isDataValid(data: ByteArray): Boolean {
        if (data.isEmpty()) {
            Timber.v("数据为空，忽略")
            return false
        }
        return true
    }

    /**
     * Example: packets [0x00,'a','b'], [0x01,'c'] and [0x02,'d'] yield message("abcd"), because
     * the tag byte is stripped from each fragment.
     */
    private fun processValidMessage(validBytes: ByteArray) {
        val head = validBytes[0]
        // Unlisted tags fall to handlePlainStringMessage, which decodes the whole packet including
        // its first byte, so [0x48,0x69] becomes "Hi".
        when (head) {
            MSG_HEAD -> handleHeadMessage(validBytes)
            MSG_MID -> handleMidMessage(validBytes)
            MSG_TAIL -> handleTailMessage(validBytes)
            DATA_BYTE_HEAD -> {
                handleByteDataMessage(validBytes)
            }
            LONG_BYTE_HEAD -> handleLongByteHeadMessage(validBytes)
            LONG_BYTE_MID -> handleLongByteMidMessage(validBytes)
            LONG_BYTE_TAIL -> handleLongByteTailMessage(validBytes)
            else -> handlePlainStringMessage(validBytes)
        }
    }

    private fun handleHeadMessage(validBytes: ByteArray) {
        // A new head discards any unfinished text message and its timer before starting over.
        resetStringBuffer()
        val buffer = ByteArrayOutputStream()
        buffer.write(validBytes.copyOfRange(1, validBytes.size))
        messageBuffer = buffer
        startStringTimeoutTimer()
        Timber.v("收到消息头部，开始拼接")
    }

    private fun handleMidMessage(validBytes: ByteArray) {
        // If no head came first, or a timeout already cleared the buffer, the fragment is dropped
        // instead of starting a message partway through.
        messageBuffer?.let {
            it.write(validBytes.copyOfRange(1, validBytes.size))
            // The restart happens only while the timer is still active, which holds whenever the
            // buffer is non-null, because a timeout also nulls the buffer.
            restartStringTimeoutTimer()
            Timber.v("收到消息中间分片，当前累计长度: ${it.size()}")
        } ?: run {
            Timber.e("收到中间分片但未初始化头部，丢弃")
        }
    }

    private fun handleTailMessage(validBytes: ByteArray) {
        messageBuffer?.let {
            it.write(validBytes.copyOfRange(1, validBytes.size))
            val fullBytes = it.toByteArray()
            // Decoding waits until all fragments are joined, so a multi-byte UTF-8 character split
            // across packets still decodes correctly.
            val fullString = fullBytes.toString(Charsets.UTF_8)
            // The callback runs inside the mutex on the handler's coroutine, and the buffer is
            // reset only after the callback returns.
            onCallBack?.message(fullString)
            Timber.v("消息拼接完成，内容: $fullString")
            resetStringBuffer()
        } ?: run {
            Timber.e("收到尾部分片但未初始化头部，丢弃")
        }
    }

    private fun handleLongByteHeadMessage(validBytes: ByteArray) {
        resetByteBuffer()
        val buffer = ByteArrayOutputStream()
        buffer.write(validBytes.copyOfRange(1, validBytes.size))
        messageByteBuffer = buffer
        startByteTimeoutTimer()
        Timber.v("收到长字节消息头部，开始拼接")
    }

    private fun handleLongByteMidMessage(validBytes: ByteArray) {
        messageByteBuffer?.let {
            it.write(validBytes.copyOfRange(1, validBytes.size))
            restartByteTimeoutTimer()
            Timber.v("收到长字节消息中间分片，当前累计长度: ${it.size()}")
        } ?: run {
            Timber.e("收到长字节消息中间分片但未初始化头部，丢弃")
        }
    }

    private fun handleLongByteTailMessage(validBytes: ByteArray) {
        messageByteBuffer?.let {
            it.write(validBytes.copyOfRange(1, validBytes.size))
            val fullByteArray = it.toByteArray()
            onCallBack?.messageByte(fullByteArray)
            val totalSize = fullByteArray.size
            val fullHexData = fullByteArray.toHexString()
            Timber.v("长字节消息拼接完成，长度: $totalSize, 内容: $fullHexData")
            resetByteBuffer()
        } ?: run {
            Timber.e("收到长字节消息尾部分片但未初始化头部，丢弃")
        }
    }

    private fun handleByteDataMessage(validBytes: ByteArray) {
        // Example: [0x11,0x7F,0x80] delivers [0x7F,0x80] in one step without touching the long
        // byte buffer.
        val dataBytes = validBytes.copyOfRange(1, validBytes.size)
        onCallBack?.messageByte(dataBytes)
        Timber.v("收到字节类型消息，长度: ${dataBytes.size}")
    }

    private fun handlePlainStringMessage(validBytes: ByteArray) {
        val message = validBytes.toString(Charsets.UTF_8)
        Timber.v("收到普通字符串消息: $message")
        onCallBack?.message(message)
    }

    private fun resetStringBuffer() {
        // Closing a ByteArrayOutputStream has no effect; clearing the reference is what marks that
        // no message is open.
        messageBuffer?.close()
        messageBuffer = null
        cancelStringTimeoutTimer()
    }

    private fun resetByteBuffer() {
        messageByteBuffer?.close()
        messageByteBuffer = null
        cancelByteTimeoutTimer()
    }

    // -------------------------- 超时定时器逻辑 --------------------------
    private fun startStringTimeoutTimer() {
        cancelStringTimeoutTimer()
        stringTimeoutJob = coroutineScope.launch {
            // The delay runs outside the lock, so fragments keep flowing while it waits; the null
            // check after the lock is taken skips the reset if the buffer was already cleared.
            delay(MESSAGE_TIMEOUT_MS)
            mutex.withLock {
                if (messageBuffer != null) {
                    Timber.w("普通消息分片超时未完成，清理缓冲区")
                    resetStringBuffer()
                }
            }
        }
    }

    private fun restartStringTimeoutTimer() {
        stringTimeoutJob?.takeIf { it.isActive }?.let {
            it.cancel()
            startStringTimeoutTimer()
        }
    }

    private fun cancelStringTimeoutTimer() {
        stringTimeoutJob?.cancel()
        stringTimeoutJob = null
    }

    private fun startByteTimeoutTimer() {
        cancelByteTimeoutTimer()
        byteTimeoutJob = coroutineScope.launch {
            delay(MESSAGE_TIMEOUT_MS)
            mutex.withLock {
                if (messageByteBuffer != null) {
                    Timber.w("长字节消息分片超时未完成，清理缓冲区")
                    resetByteBuffer()
                }
            }
        }
    }

    private fun restartByteTimeoutTimer() {
        byteTimeoutJob?.takeIf { it.isActive }?.let {
            it.cancel()
            startByteTimeoutTimer()
        }
    }

    private fun cancelByteTimeoutTimer() {
        byteTimeoutJob?.cancel()
        byteTimeoutJob = null
    }

    /**
     * 释放资源：清理缓冲区并取消超时任务
     */
    fun destroy() {
        // This runs asynchronously under the same mutex, so destroy returns before the buffers and
        // timers are cleared.
        coroutineScope.launch {
            mutex.withLock {
                resetStringBuffer()
                resetByteBuffer()
            }
        }
    }
}
