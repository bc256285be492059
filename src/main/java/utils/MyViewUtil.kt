/*
 * Loads local image files into bitmaps and sets windows to full screen. openImage returns null for
 * a null path, a failed read or undecodable data, and asks for sRGB decoding on API 26 and later.
 * setupFullScreen stretches a window to fill its parent and sets the full-screen flag.
 */
package utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ColorSpace
import android.os.Build
import android.util.Log
import android.view.Window
import android.view.WindowManager
import java.io.BufferedInputStream
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import timber.log.Timber

class MyViewUtil {
    companion object {
        const val TAG = "MyViewUtil"

        /**
         * 打开图片
         * @param path 文件路径
         * @return bitmap
         */
        @JvmStatic
        fun openImage(path: String?): Bitmap? {
            if (path == null) {
                return null
            }
            var bitmap: Bitmap? = null
            // Stays null below API 26, so decodeStream uses its default options there.
            var options: BitmapFactory.Options? = null
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                options = BitmapFactory.Options().apply {
                    inPreferredColorSpace = ColorSpace.get(ColorSpace.Named.SRGB)
                }
                Timber.v("设置SRGB 参数")
            }
            try {
                Timber.v("path = $path")
                val inputStream = BufferedInputStream(FileInputStream(path))
                // decodeStream returns null when the data is not a decodable image, so the result
                // can be null without an exception.
                bitmap = BitmapFactory.decodeStream(inputStream, null, options)
                inputStream.close()
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
                Timber.v("FileNotFoundException = ${Log.getStackTraceString(e)}")
            } catch (e: IOException) {
                Timber.v("IOException = ${Log.getStackTraceString(e)}")
            }
            return bitmap
        }


        /**
         * 全屏模式
         */
        fun setupFullScreen(window: Window?) {
            // A null window is ignored.
            window?.apply {
                setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
                // Passing the flag as both the value and the mask sets FLAG_FULLSCREEN and leaves
                // the other window flags unchanged.
                setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN
                )
            }
        }

    }
}
