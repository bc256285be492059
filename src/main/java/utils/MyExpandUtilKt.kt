/*
 * Top-level helpers exposed to Java under this class name: a log tag taken from a type, and a
 * short toast.
 */
@file:JvmName("MyExpandUtilKt")

package utils

import android.content.Context
import android.os.Build
import android.widget.Toast

inline fun <reified T>T.getTAG() :String{
    // T is the static type, not the runtime class. Below API 24, a named class keeps the first 23
    // characters of its tag and an anonymous one keeps the last 23.
    return if (!T::class.java.isAnonymousClass) {
        var tag = T::class.java.simpleName
        if (tag.length > 23 && Build.VERSION.SDK_INT < 24) {
            tag = tag.substring(0, 23)
        }
        tag
    } else {
        var tag = T::class.java.name
        if (tag.length > 23 && Build.VERSION.SDK_INT < 24) {
            tag = tag.substring(tag.length - 23, tag.length)
        }
        tag
    }
}

fun showToast(context: Context, message: String) {
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
}
