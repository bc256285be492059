/*
 * Zips every regular file under a folder of the app's external Documents directory into an archive
 * beside that folder. Returns null when storage or the folder is missing, or when an exception
 * occurs; the exception is logged and the partial archive deleted.
 */
package utils.log

import android.os.Environment
import com.ralroza.lyricmusic.application.App
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import timber.log.Timber

object FileUtils {

    /**
     * 压缩日志目录（FileLoggingTree/LogTool 写入的 Documents/folder），zip 放在同一 Documents 目录
     * @return 压缩文件，目录不存在或压缩失败时返回null
     */
    fun compressFolder(folder: String, zipName: String): File? {
        // getExternalFilesDir returns null when shared storage is unavailable.
        val root = App.getInstance().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) ?: return null
        val source = File(root, folder)
        if (!source.isDirectory) return null
        val zipFile = File(root, zipName)
        return try {
            // An existing file named zipName is overwritten. The archive lies outside the walked
            // folder, so it is never packed into itself. With folder "logs", the file logs/a/b.txt
            // becomes the entry logs/a/b.txt.
            ZipOutputStream(FileOutputStream(zipFile)).use { zip ->
                source.walkTopDown().filter { it.isFile }.forEach { file ->
                    zip.putNextEntry(ZipEntry(file.relativeTo(root).path))
                    file.inputStream().use { it.copyTo(zip) }
                    zip.closeEntry()
                }
            }
            zipFile
        } catch (e: Exception) {
            Timber.e(e, "compressFolder")
            zipFile.delete()
            null
        }
    }
}
