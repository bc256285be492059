/*
 * Routes Timber log calls with priority other than DEBUG to Logcat, tagging each with the caller's
 * tag or a simple class name taken from the current stack. Private helpers implement a file log:
 * they format timestamped entries, mask sensitive query values, queue entries under a mutex, and
 * append them to a per-day file under filesDir/logs. A single flag guarded by that mutex lets one
 * coroutine drain the shared queue at a time. Before each append, old files are pruned by age and
 * total size.
 */
package utils

import android.content.Context
import android.util.Log
import timber.log.Timber
import java.io.File
import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ReleaseTree(private val context: Context) : Timber.Tree() {
    /**
     * Cap on the combined size of all release_log_ files: 100 MiB, i.e. 104,857,600 bytes.
     */
    private val MAX_LOG_SIZE = 100L * 1024 * 1024
    private val RETENTION_DAYS = 7
    private val DATE_FORMAT = SimpleDateFormat("yyyyMMdd", Locale.getDefault())
    private val TIME_FORMAT = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())

    private val logQueue = ArrayDeque<String>()
    private var isFlushing = false
    private val mutex = Mutex()

    private fun createStackElementTag(element: StackTraceElement): String {
        return element.className.substringAfterLast('.')
    }

    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        if (priority == Log.DEBUG) return

        // With no explicit tag, the tag is the class name after its last dot, so
        // "a.b.MainActivity" becomes "MainActivity".
        val finalTag = tag ?: createStackElementTag(Throwable().stackTrace[5])
        android.util.Log.println(priority, finalTag, message)
    }

    private fun buildLogContent(
        priority: Int,
        tag: String?,
        message: String,
        t: Throwable?
    ): String {
        return buildString {
            append("${TIME_FORMAT.format(Date())} ")
            append("[${getPriorityName(priority)}] ")
            append("[$tag] ")
            append("$message\n")

            t?.let {
                // A blank line follows the stack trace to separate it from the next entry.
                append("StackTrace: ${it.stackTraceToString()}\n\n")
            }
        }
    }

    private fun filterSensitiveInfo(message: String): String {
        // Each lazy pattern masks up to the next & or the end of the string, so "token=abc&x=1"
        // becomes "token=***&x=1".
        return message
            .replace(Regex("token=.*?(&|$)"), "token=***$1")
            .replace(Regex("password=.*?(&|$)"), "password=***$1")
            .replace(Regex("phone=.*?(&|$)"), "phone=***$1")
            .replace(Regex("card=.*?(&|$)"), "card=***$1")
    }

    private fun enqueueLog(log: String) {
        // The shared flag ensures only the call that finds no flush running starts one; other
        // calls just add to the queue.
        CoroutineScope(Dispatchers.IO).launch {
            val shouldFlush = mutex.withLock {
                logQueue.add(log)
                val start = !isFlushing
                isFlushing = true
                start
            }
            if (shouldFlush) {
                flushLogs()
            }
        }
    }

    private suspend fun flushLogs() {
        mutex.withLock {
            isFlushing = true
        }

        try {
            // 获取或创建日志目录
            val logDir = File(context.filesDir, "logs").apply {
                if (!exists()) mkdirs()
            }

            // 清理旧日志
            cleanOldLogs(logDir)

            // 获取日志文件
            val logFile = File(logDir, "release_log_${DATE_FORMAT.format(Date())}.txt")

            // The queue is drained under the lock, so entries added during directory setup and
            // pruning are written in this pass.
            mutex.withLock {
                while (logQueue.isNotEmpty()) {
                    val log = logQueue.removeFirst()
                    logFile.appendText(log)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            mutex.withLock {
                isFlushing = false
            }
        }
    }

    private fun cleanOldLogs(logDir: File) {
        val expirationTime = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(RETENTION_DAYS.toLong())
        val logs = logDir.listFiles { file ->
            file.name.startsWith("release_log_") && file.name.endsWith(".txt")
        } ?: return

        // 按最后修改时间排序
        val sortedLogs = logs.sortedBy { it.lastModified() }
        var totalSize = sortedLogs.sumOf { it.length() }

        for (log in sortedLogs) {
            // Files are sorted oldest first, so the first file that is recent enough while the
            // total fits ends pruning. For example, recent files of 60 and 50 MB total 110 MB, so
            // the 60 MB one is deleted and the loop stops at the other.
            if (totalSize <= MAX_LOG_SIZE && log.lastModified() >= expirationTime) {
                break
            }
            val fileSize = log.length()
            if (log.delete()) { // 删除文件
                // If a delete fails, the total stays unchanged, so the next file is also checked.
                totalSize -= fileSize // 更新总大小
            }
        }
    }

    private fun getPriorityName(priority: Int): String {
        return when (priority) {
            Log.VERBOSE -> "VERBOSE"
            Log.INFO -> "INFO"
            Log.WARN -> "WARN"
            Log.ERROR -> "ERROR"
            Log.ASSERT -> "ASSERT"
            else -> "UNKNOWN"
        }
    }
}
