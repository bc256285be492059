/*
 * Zips the timber_logs folder into a timestamp-named archive, uploads it through ApiService on a
 * background coroutine, and then deletes the archive. doUploadLog compresses the folder and hands
 * the archive to doUploadLogFile. That method builds the multipart part, calls the service with
 * the device mac, and passes the response to handleUploadResponse. The response is reported by log
 * and toast on the main thread. On both success and exception, the archive is deleted through a
 * retrying helper.
 */
package com.ralroza.lyricmusic.service.network

import android.content.Context
import com.ralroza.lyricmusic.ToastUtils
import com.ralroza.lyricmusic.data.model.bean.RequestResult
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Response
import timber.log.Timber
import utils.ApiUtils
import utils.log.FileUtils
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.coroutines.CoroutineContext

object HttpManager {

    /**
     * Binary media type applied to every part built by createFilePart.
     */
    private val FILE_TYPE = "application/octet-stream".toMediaTypeOrNull()

    private fun createUploadScope(context: CoroutineContext = Dispatchers.IO): CoroutineScope {
        // Each call gets its own Job, so one upload's failure does not cancel another. The handler
        // shows its toast through a separate Main scope because it may run on an IO thread.
        val handler = CoroutineExceptionHandler { _, exception ->
            Timber.e(exception, "上传协程发生异常")
            CoroutineScope(Dispatchers.Main).launch {
                ToastUtils.message("文件上传失败，请稍后重试")
            }
        }
        return CoroutineScope(context + Job() + handler)
    }

    /**
     * 压缩当前目录日志文件进行上传
     */
    fun doUploadLog(context: Context) {
        // Second-resolution timestamp, so uploads started in different seconds produce distinct
        // archive names.
        val dateTime = SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.getDefault()).format(Date())
        val compressFile = FileUtils.compressFolder("timber_logs", "$dateTime.zip")
        // A null result means compression failed, and nothing is uploaded.
        if (compressFile != null) {
            doUploadLogFile(compressFile, createUploadScope())
        } else {
            Timber.i("Logs文件压缩失败")
        }
    }

    /**
     * 上传文件
     */
    private fun doUploadLogFile(file: File, scope: CoroutineScope) {
        if (!file.exists()) {
            Timber.i("上传文件不存在")
            return
        }

        // Built before launching. The file bytes are read only when Retrofit writes the request
        // body.
        val filePart = createFilePart("file", file)

        scope.launch(Dispatchers.IO) {
            try {
                val apiService = RetrofitManager.createService(ApiService::class.java)
                val mac = ApiUtils.getMac()
                val response = apiService.uploadLogFile(mac, filePart)

                handleUploadResponse(response, file)
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    Timber.e(e, "文件上传异常")
                    ToastUtils.message("文件上传失败，请稍后重试")
                }
                // The archive is removed even after a failed request, so the next upload zips the
                // logs afresh.
                deleteFileWithRetry(file)
            }
        }
    }

    private suspend fun handleUploadResponse(response: Response<RequestResult<String>>, file: File) {
        withContext(Dispatchers.Main) {
            // An HTTP success still counts as a failure unless the body's code is 200. A null body
            // takes the failure branch with the fallback message.
            if (response.isSuccessful) {
                val result = response.body()
                if (result?.code == 200) {
                    Timber.i("文件上传成功")
                    ToastUtils.message("文件上传成功")
                } else {
                    val s = result?.msg ?: "未知错误"
                    Timber.i("文件上传失败: $s")
                    ToastUtils.message("文件上传失败")
                }
            } else {
                Timber.i("文件上传失败，状态码: ${response.code()}")
                ToastUtils.message("文件上传失败")
            }
            // 删除临时文件
            withContext(Dispatchers.IO) {
                deleteFileWithRetry(file)
            }
        }
    }

    /**
     * 删除文件，失败后重试多次
     * @param file 要删除的文件
     * @param maxRetries 最大重试次数，默认为4次
     * @param delayMillis 重试间隔时间(毫秒)，默认为500ms
     */
    private suspend fun deleteFileWithRetry(file: File, maxRetries: Int = 4, delayMillis: Long = 500) {
        // If the file is already gone, the loop never runs and nothing is logged.
        var success = !file.exists()  // 如果文件本就不存在，可以视为删除成功
        var retryCount = 0

        // With the defaults of 4 and 500, a file that never disappears gets four delete attempts
        // with three pauses, about 1.5 seconds in total, before the error is logged.
        while (!success && retryCount < maxRetries) {
            val delete = file.delete()

            // 再次验证文件是否真的被删除了
            success = !file.exists()

            if (success) {
                Timber.i("文件删除成功: ${file.path} ，重试次数: $retryCount")
                break
            } else {
                retryCount++
                Timber.w("第 $retryCount 次删除文件失败: ${file.name}，delete()返回值: $delete")

                if (retryCount < maxRetries) {
                    delay(delayMillis) // 使用协程的挂起函数延时
                }
            }
        }

        if (!success) {
            Timber.e("达到最大重试次数($maxRetries)，文件删除失败: ${file.name}，文件是否存在: ${file.exists()}")
        }
    }

    /**
     * Uses fileKey as the form field name and the file's own name as the upload filename.
     */
    fun createFilePart(fileKey: String, file: File): MultipartBody.Part {
        val requestBody = RequestBody.create(FILE_TYPE, file)
        return MultipartBody.Part.createFormData(fileKey, file.name, requestBody)
    }
}
