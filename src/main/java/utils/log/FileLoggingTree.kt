/*
 * Implements a Timber tree that echoes each loggable message to Logcat and appends a formatted
 * line to a per-day file under external storage. The constructor first resolves and creates the
 * directory tree, then launches a coroutine that dumps BuildConfig values into a config folder.
 * log() derives the tag and prints to the console on the caller's thread, then hands the file
 * write to an IO coroutine scope. Writes to the day file are serialized by fileLock, and each
 * write is followed by pruning of old .log files. The two directory paths are shared state; they
 * stay null when storage is unavailable, which turns every file step into a no-op while console
 * output continues.
 */
package utils.log

import android.content.Context
import android.os.Build
import android.os.Environment
import android.os.Process
import android.util.Log

import com.ralroza.lyricmusic.BuildConfig

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.locks.ReentrantLock
import java.util.regex.Pattern

import kotlin.concurrent.withLock

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import timber.log.Timber

class FileLoggingTree(context: Context) : Timber.Tree() {
    companion object {
        // 配置常量
        private const val MAX_FILE_SIZE = 5 * 1024 * 1024L
        /**
         * Upper bound on .log files kept in the app log folder; manageLogFiles deletes the oldest
         * by modification time beyond this count.
         */
        private const val MAX_FILE_COUNT = 7
        const val LOG_ROOT_DIR = "timber_logs"
        private const val APP_LOG_DIR = "app_logs"
        private const val CONFIG_DIR = "configs"
        /**
         * Only tags derived from the stack are cut to this length; a tag passed in explicitly is
         * used as given.
         */
        private const val TAG_MAX_LENGTH = 23
        // 匹配匿名类的正则表达式
        private val ANONYMOUS_CLASS = Pattern.compile("(\\$\\d+)+$")
    }

    // 日志存储路径
    private var logDirPath: String? = null
    /**
     * Both paths stay null if initialize returns early, and each file step checks one of them
     * before touching disk.
     */
    private var configLogDirPath: String? = null

    // 协程作用域
    private val logScope = CoroutineScope(
        Dispatchers.IO + CoroutineExceptionHandler { _, exception ->
            Log.e("FileLoggingTree", "日志处理异常: ${exception.message}", exception)
        }
    )

    // 并发控制
    private val fileLock = ReentrantLock()
    /**
     * Index into a freshly created Throwable's stack that getCustomTag reads to pick the frame
     * whose class becomes the tag.
     */
    private val CALL_STACK_INDEX = 6  // 调用栈深度

    // 防止递归日志（按线程记录，其他线程的日志不受影响）
    private val isProcessingLog = ThreadLocal<Boolean>()
    /**
     * initialize runs synchronously first so configLogDirPath is set before the launched
     * writeConfigInfo reads it; if it is still null, the config dump returns without writing.
     */
    init {
        initialize(context)
        logScope.launch { writeConfigInfo() }
    }

    /**
     * 初始化日志存储目录
     */
    private fun initialize(context: Context) {
        // 检查外部存储状态
        if (Environment.getExternalStorageState() != Environment.MEDIA_MOUNTED) {
            Log.e("FileLoggingTree", "外部存储不可用")
            return
        }

        // 获取外部存储根目录
        val externalDir = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)
        } else {
            Environment.getExternalStorageDirectory()
        } ?: run {
            Log.e("FileLoggingTree", "外部存储目录为空")
            return
        }

        // 构建日志目录结构
        val rootDir = File(externalDir, LOG_ROOT_DIR)
        ensureDirectory(rootDir)

        val appLogDir = File(rootDir, APP_LOG_DIR)
        ensureDirectory(appLogDir)

        val configDir = File(rootDir, CONFIG_DIR)
        ensureDirectory(configDir)

        // 保存日志路径
        logDirPath = appLogDir.absolutePath
        configLogDirPath = configDir.absolutePath
    }

    /**
     * 核心日志处理方法
     */
    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        // A log call made on this thread while this one is still running, such as one raised from
        // printToConsole, returns here and is dropped; the finally block clears the flag even when
        // a step throws.
        if (isProcessingLog.get() == true) return

        try {
            isProcessingLog.set(true)

            // 获取动态标签
            val finalTag = tag ?: getCustomTag()

            // 控制台输出
            printToConsole(priority, finalTag, message, t)

            // 异步文件写入
            logScope.launch {
                // The write runs later on an IO thread, after log has returned and outside the
                // thread-local guard set above.
                writeToFile(priority, finalTag, message, t)
            }
        } finally {
            isProcessingLog.set(false)
        }
    }

    /**
     * 获取调用堆栈的类名作为日志标签
     */
    private fun getCustomTag(): String {
        try {
            // With CALL_STACK_INDEX or fewer frames, the thrown exception is caught below and the
            // default tag is returned.
            val stackTrace = Throwable().stackTrace
            if (stackTrace.size > CALL_STACK_INDEX) {
                val element = stackTrace[CALL_STACK_INDEX]
                return createStackElementTag(element)
            }
            throw IllegalStateException("日志调用栈信息不足，可能是混淆导致")
        } catch (e: Exception) {
            // 获取失败时使用默认标签
        }
        return "FileLoggingTree"
    }

    /**
     * 从堆栈元素创建标签
     */
    private fun createStackElementTag(element: StackTraceElement): String {
        // Example: for a.b.MainActivity$1$2 the regex strips the trailing $1$2 and the text after
        // the last dot gives MainActivity; a name with no dot is kept whole because lastIndexOf
        // returns -1.
        val className = element.className
        // 移除匿名类标识
        val strippedClassName = ANONYMOUS_CLASS.matcher(className).replaceAll("")
        // 获取简化类名
        val simpleClassName = strippedClassName.substring(strippedClassName.lastIndexOf('.') + 1)
        // 截断过长的标签
        return truncateTag(simpleClassName)
    }

    /**
     * 截断过长的标签
     */
    private fun truncateTag(tag: String): String {
        // Example: a 30-character name keeps its first 23 characters, while a name of 23 or fewer
        // is returned unchanged.
        return if (tag.length > TAG_MAX_LENGTH) {
            tag.substring(0, TAG_MAX_LENGTH)
        } else {
            tag
        }
    }

    /**
     * 输出到Android日志系统
     */
    private fun printToConsole(priority: Int, tag: String, message: String, t: Throwable?) {
        try {
            // The stack trace is folded into the message text because the Log calls below are made
            // without a Throwable argument.
            val fullMessage = if (t != null) {
                "$message\n${Log.getStackTraceString(t)}"
            } else {
                message
            }

            // A priority outside the six Log levels matches no branch and prints nothing to the
            // console, while the file line still records it with a ? level.
            when (priority) {
                Log.VERBOSE -> Log.v(tag, fullMessage)
                Log.DEBUG -> Log.d(tag, fullMessage)
                Log.INFO -> Log.i(tag, fullMessage)
                Log.WARN -> Log.w(tag, fullMessage)
                Log.ERROR -> Log.e(tag, fullMessage)
                Log.ASSERT -> Log.wtf(tag, fullMessage)
            }
        } catch (e: Exception) {
            // 日志系统不可用时的后备输出
            System.err.println("[$tag] 日志打印失败: $message")
        }
    }

    /**
     * 异步写入文件
     */
    private suspend fun writeToFile(priority: Int, tag: String, message: String, t: Throwable?) = withContext(Dispatchers.IO) {
        // 检查目录是否可用
        if (logDirPath == null) return@withContext

        // 获取日志文件
        val logFile = getLogFile() ?: return@withContext

        // 构建日志条目
        val logEntry = buildFileLogMessage(priority, tag, message, t)

        // 加锁写入
        fileLock.withLock {
            // The size check and append share fileLock, so coroutines from this tree cannot
            // interleave or clear each other's writes. Example: once the file reaches
            // MAX_FILE_SIZE, 5,242,880 bytes, it is emptied and then holds only the new entry.
            try {
                // 文件过大时清空
                if (logFile.length() >= MAX_FILE_SIZE) {
                    logFile.writeText("")
                }

                // 追加日志内容
                logFile.appendText(logEntry)
            } catch (e: Exception) {
                // 文件写入失败不中断程序
                Log.e("FileLoggingTree", "写入日志文件失败", e)
            }
        }

        // 清理过期日志
        manageLogFiles()
    }

    /**
     * 构建文件日志条目
     */
    private fun buildFileLogMessage(
        priority: Int,
        tag: String,
        message: String,
        t: Throwable?
    ): String {
        // Produces a line of the form timestamp [E] [pid:tid] [tag] message, with any stack trace
        // on the following lines; the tid is the IO worker thread's, not the caller's.
        val exceptionInfo = if (t != null) "\n${Log.getStackTraceString(t)}" else ""
        return "${getTimestamp()} [${getPriorityName(priority)}] [${Process.myPid()}:${Process.myTid()}] [$tag] $message$exceptionInfo\n"
    }

    /**
     * 获取时间戳
     */
    private fun getTimestamp(): String {
        // A new formatter per call means no instance is shared between IO threads, which matters
        // because SimpleDateFormat is not thread-safe.
        return SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(Date())
    }

    /**
     * 获取日志文件（按日期命名）
     */
    private fun getLogFile(): File? {
        // One file per calendar day, named by the current day in yyyy-MM-dd form, so entries
        // written after midnight go to a new file.
        val path = logDirPath ?: return null
        val logDir = File(path)
        ensureDirectory(logDir)

        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val fileName = "${dateFormat.format(Date())}.log"
        return File(logDir, fileName)
    }

    /**
     * 管理日志文件数量
     */
    private suspend fun manageLogFiles() = withContext(Dispatchers.IO) {
        val path = logDirPath ?: return@withContext
        val logDir = File(path)

        // 获取日志文件列表
        val logFiles = logDir.listFiles { _, name ->
            name.endsWith(".log")
        } ?: return@withContext

        // 删除超出数量限制的文件
        if (logFiles.size > MAX_FILE_COUNT) {
            // Example: with 9 .log files they are sorted oldest modification first and the first 2
            // are deleted, leaving 7. A failed delete is reported only if the file still exists.
            logFiles.sortBy { it.lastModified() }
            val filesToDelete = logFiles.take(logFiles.size - MAX_FILE_COUNT)

            filesToDelete.forEach { file ->
                if (!file.delete() && file.exists()) {
                    Log.w("FileLoggingTree", "无法删除旧日志文件: ${file.name}")
                }
            }
        }
    }

    /**
     * 确保目录存在
     */
    private fun ensureDirectory(dir: File) {
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                Log.e("FileLoggingTree", "无法创建目录: ${dir.absolutePath}")
            }
        }
    }


    /**
     * 写入配置信息
     */
    suspend fun writeConfigInfo() = withContext(Dispatchers.IO) {
        // Runs without fileLock; it touches only the config folder, which the app log writes never
        // use.
        val path = configLogDirPath ?: return@withContext


        val logFile = "config_${SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())}.log"
        // Clearing the folder first leaves only today's config file, as long as the deletes
        // succeed.
        deleteAllFiles(path)
        val limitFile = File(path, logFile)
        try {
            limitFile.bufferedWriter().use { writer ->
                val timestamp = getTimestamp()
                // Each declared field is read with a null receiver, which works for the static
                // constants BuildConfig holds; one name=value line is written per field, all with
                // the same timestamp.
                val fields = BuildConfig::class.java.declaredFields
                fields.forEach { field ->
                    field.isAccessible = true
                    writer.write("$timestamp ${field.name}=${field.get(null)}\n")
                }
            }
        } catch (e: Exception) {
            Log.e("FileLoggingTree", "写入配置信息失败", e)
        }
    }

    /**
     * 删除目录下的所有文件
     */
    private suspend fun deleteAllFiles(dirPath: String?) = withContext(Dispatchers.IO) {
        // Only plain files are removed; subfolders are left, and a null path or an unlistable
        // folder does nothing.
        dirPath?.let { File(it).listFiles()?.forEach { file ->
            if (file.isFile && !file.delete()) {
                Log.w("FileLoggingTree", "无法删除文件: ${file.name}")
            }
        } }
    }

    /**
     * 获取日志优先级名称
     */
    private fun getPriorityName(priority: Int): String = when (priority) {
        // Single letters placed inside the brackets of each file line; any unknown priority
        // becomes ?.
        Log.VERBOSE -> "V"
        Log.DEBUG -> "D"
        Log.INFO -> "I"
        Log.WARN -> "W"
        Log.ERROR -> "E"
        Log.ASSERT -> "A"
        else -> "?"
    }

    /**
     * 过滤DEBUG日志
     */
    override fun isLoggable(tag: String?, priority: Int): Boolean {
        // Timber checks this before calling log, so DEBUG messages reach neither Logcat nor the
        // file, while every other priority, VERBOSE included, passes.
        return priority != Log.DEBUG  // 完全禁用DEBUG日志
    }
}
