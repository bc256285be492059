/*
 * Queues lyric strings and hands them to a LyricSender one at a time, with a fixed delay between
 * sends. addLyric appends and calls trySendNextLyric, which sends only while no send is in
 * progress. sendLyric sets isSending and posts a delayed main-thread task that clears the flag and
 * pulls the next entry, so the queue drains itself. clearLyric drops only waiting entries, not a
 * pending delayed task.
 */
package com.ralroza.lyricmusic

import android.os.Handler
import android.os.Looper

//弹幕队列处理，按固定间隔依次发送弹幕
class LyricPreprocess(sender: LyricSender, delayTime: Long) {
    private val mDelayTime: Long
    private var lyricSender: LyricSender

    //使用主线程的Looper创建一个Handler
    private val handler = Handler(Looper.getMainLooper())

    // 使用Queue来管理弹幕消息
    private val lyricQueue: MutableList<String> = ArrayList()
    private var isSending: Boolean

    init {
        isSending = false
        lyricSender = sender
        mDelayTime = delayTime
    }


    // 添加弹幕消息到队列中
    fun addLyric(lyric: String) {
        lyricQueue.add(lyric)
        // 若当前没有发送弹幕，开始发送
        trySendNextLyric()
    }

    // 尝试发送下一条弹幕
    private fun trySendNextLyric() {
        // The isSending check holds later entries until the delay ends; e.g. three quick adds with
        // a 500 ms delay are sent at 0, 500 and 1000 ms.
        if (!isSending && lyricQueue.isNotEmpty()) {
            // 从队列中取出一条弹幕消息
            val lyric: String = lyricQueue.removeAt(0)
            // 发送弹幕
            sendLyric(lyric)
        }
    }

    // 发送歌词的方法
    private fun sendLyric(lyric: String) {
        // 标记为正在发送
        isSending = true
        // 发送弹幕
        lyricSender.sendLyric(lyric)

        // 在mDelayTime毫秒后，再尝试发送下一条弹幕
        handler.postDelayed({
            // 标记为结束发送
            isSending = false
            // 尝试发送下一条弹幕
            trySendNextLyric()
        }, mDelayTime)
    }


    // 清空弹幕队列
    fun clearLyric() {
        lyricQueue.clear()  // 清空等待中的弹幕
    }

    // 是否没有待发送的弹幕
    fun isEmptyLyric(): Boolean {
        return lyricQueue.isEmpty()
    }

    interface LyricSender {
        fun sendLyric(lyric: String)
    }
}
