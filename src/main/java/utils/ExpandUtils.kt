package utils

import java.util.regex.Matcher
import java.util.regex.Pattern

object ExpandUtils {
    fun String.removeSC(): String{
        // Keeps CJK U+4E00–U+9FA5 and word characters (letters, digits, underscore); all else is
        // stripped.
        val regex=Pattern.compile("[^\\u4E00-\\u9FA5\\w]")
        val matcher: Matcher = regex.matcher(this)
        return matcher.replaceAll("")
    }

    fun String.isAllEn(): Boolean {
        // An empty string returns false.
        return matches(Regex("[a-zA-Z]+"))
    }

    fun Double.format(digits: Int) = "%.${digits}f".format(this)
}
