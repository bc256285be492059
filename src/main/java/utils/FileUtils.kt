/*
 * Deletes one regular file; directories, missing files and null or empty paths give false.
 */
package utils

import java.io.File

object FileUtils {

    /**
     * 删除文件，路径为空或文件不存在时返回false
     */
    fun deleteFile(path: String?): Boolean {
        if (path.isNullOrEmpty()) return false
        val file = File(path)
        return file.isFile && file.delete()
    }
}
