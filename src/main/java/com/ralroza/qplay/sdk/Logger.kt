/*
 * Wraps Android logcat for the SDK. Each public call turns its message into a string, with null
 * becoming empty, and adds the optional tag after "QPlaySDK-". It then passes everything to
 * `print`. When `isDebug` is false, `print` drops the message. Otherwise it prefixes the caller's
 * file, line and method and picks the logcat call by `Level`. JSON messages are pretty-printed
 * inside a box-drawn frame and split into 3200-character pieces so logcat does not cut them off.
 */
package com.ralroza.qplay.sdk

import android.util.Log
import org.json.JSONArray
import org.json.JSONObject

object Logger {
    private const val TAG = "QPlaySDK"
    /**
     * Global mutable switch checked on every call. It starts out true, so logging stays on until
     * it is set to false.
     */
    var isDebug = true //是否输出日志调试信息
    /**
     * Falls back to "\n" when the system property is missing.
     */
    private val LINE_SEPARATOR = System.getProperty("line.separator") ?: "\n"

    fun d(msg: Any?) {
        print(Level.D, TAG, msg?.toString() ?: "")
    }

    fun d(tag: String, msg: Any?) {
        print(Level.D, "$TAG-$tag", msg?.toString() ?: "")
    }

    fun i(msg: Any?) {
        print(Level.I, TAG, msg?.toString() ?: "")
    }

    fun i(tag: String, msg: Any?) {
        print(Level.I, "$TAG-$tag", msg?.toString() ?: "")
    }

    fun w(msg: Any?) {
        print(Level.W, TAG, msg?.toString() ?: "")
    }

    fun w(tag: String, msg: Any?) {
        print(Level.W, "$TAG-$tag", msg?.toString() ?: "")
    }

    fun e(msg: Any?) {
        print(Level.E, TAG, msg?.toString() ?: "")
    }

    fun e(tag: String, msg: Any?) {
        print(Level.E, "$TAG-$tag", msg?.toString() ?: "")
    }

    fun t(msg: Any?) {
        print(Level.THREAD, TAG, msg?.toString() ?: "")
    }

    fun t(tag: String, msg: Any?) {
        print(Level.THREAD, "$TAG-$tag", msg?.toString() ?: "")
    }

    fun json(msg: Any?) {
        print(Level.JSON, TAG, msg?.toString() ?: "")
    }

    fun json(tag: String, msg: Any?) {
        print(Level.JSON, "$TAG-$tag", msg?.toString() ?: "")
    }

    private fun print(level: Level, tag: String, msg: String) {
        if (!isDebug) return
        // Index 4 skips the stack-trace frames themselves, `print` and the public wrapper, so it
        // reports whoever called the wrapper. This only works if exactly one Logger method sits
        // between the caller and `print`.
        val stackInfo =
            "[(" + Thread.currentThread().stackTrace[4].fileName + ":" + Thread.currentThread()
                .stackTrace[4].lineNumber + ")#" + Thread.currentThread()
                .stackTrace[4].methodName + "] "
        when (level) {
            Level.D -> {
                Log.d(tag, stackInfo + msg)
            }

            Level.I -> {
                Log.i(tag, stackInfo + msg)
            }

            Level.W -> {
                Log.w(tag, stackInfo + msg)
            }

            Level.E -> {
                Log.e(tag, stackInfo + msg)
            }

            // Logs at debug level with the current thread name in brackets in front of the
            // message.
            Level.THREAD -> {
                Log.d(tag, stackInfo + "[" + Thread.currentThread().name + "]" + msg)
            }

            Level.JSON -> {
                logJson(tag, stackInfo, msg)
            }
        }
    }

    /**
     * Picks the parser from the first character and indents with four spaces. For example,
     * `{"a":1}` becomes three framed lines: `{`, then `"a": 1` indented, then `}`. Text with
     * leading spaces or anything else gets the fixed placeholder message.
     */
    private fun logJson(tag: String, stack: String, msg: String) {
        var string = ""
        try {
            string = when {
                msg.startsWith("{") -> {
                    JSONObject(msg).toString(4)
                }

                msg.startsWith("[") -> {
                    JSONArray(msg).toString(4)
                }

                else -> {
                    "Empty or Not json content"
                }
            }
        } catch (e: Exception) {
            // On a parse failure the exception goes to the error log under "QPlaySDK-Logger", and
            // `string` stays empty, so the frame below wraps one blank line.
            e("Logger", e)
        }
        val stringBuilder = StringBuilder()
        stringBuilder.append("$stack$LINE_SEPARATOR")
        stringBuilder.append("\u2554\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550$LINE_SEPARATOR")
        // Each line gets its own "║ " prefix, so a message is framed line by line.
        val lines = string.split(LINE_SEPARATOR)
        for ((index, line) in lines.withIndex()) {
            if (index > 0) {
                stringBuilder.append(LINE_SEPARATOR)
            }
            stringBuilder.append("\u2551 $line")
        }
        stringBuilder.append("$LINE_SEPARATOR\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550")
        //如果字符串太长Logcat进行截取显示,这里分段输出
        val bean = stringBuilder.toString()
        // A 7000-character message loops i = 0..2 and prints [0,3200), then [3200,6400), then from
        // 6400 to the end. The last piece is taken when (i+1)*3200 reaches the length.
        if (bean.length > 3200) {
            for (i in 0..(bean.length / 3200)) {
                if ((i + 1) * 3200 >= bean.length) {
                    Log.d(tag, bean.substring(i * 3200))
                } else {
                    Log.d(tag, bean.substring(i * 3200, (i + 1) * 3200))
                }
            }
        } else {
            Log.d(tag, bean)
        }
    }

    /**
     * JSON and THREAD change formatting rather than severity; both end up at debug level.
     */
    enum class Level {
        D,
        I,
        W,
        E,
        JSON,
        THREAD
    }
}
