/*
 * Groups small helpers: string extensions that strip or test characters, Double formatting, and a
 * blocking image download.
 */
package utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.net.URL
import java.util.regex.Matcher
import java.util.regex.Pattern

object ExpandUtils {
    fun String.removeSC(): String{
        // Keeps CJK ideographs U+4E00–U+9FA5 and ASCII letters, digits and underscore, so "a-b 中!"
        // becomes "ab中".
        val regex=Pattern.compile("[^\\u4E00-\\u9FA5\\w]")
        val matcher: Matcher = regex.matcher(this)
        return matcher.replaceAll("")
    }

    fun String.isAllEn(): Boolean {
        // An empty string, or any non-ASCII letter, gives false.
        return matches(Regex("[a-zA-Z]+"))
    }

    /**
     * Uses the default locale, so 3.14159.format(2) may give "3.14" or "3,14".
     */
    fun Double.format(digits: Int) = "%.${digits}f".format(this)

    /**
     * Downloads and decodes the image at [src] (http(s) or file: URL); null when it can't be had.
     */
    fun getBitmapFromURL(src: String): Bitmap? {
        return try {
            // Blocks the calling thread for up to 10 s per phase. Any exception yields null.
            val connection = URL(src).openConnection()
            connection.connectTimeout = 10_000
            connection.readTimeout = 10_000
            connection.getInputStream().use { BitmapFactory.decodeStream(it) }
        } catch (e: Exception) {
            null
        }
    }
}
