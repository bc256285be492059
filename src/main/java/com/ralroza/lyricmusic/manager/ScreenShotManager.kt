/*
 * Samples lamp colours from a screen bitmap and sends them as a UDP frame that starts with the
 * "light_data:" bytes. analysisScreen cancels the last job, has Glide scale the bitmap to 110x110
 * on an IO coroutine, and writes the 105 pixels chosen by getRGBPoints after the prefix in the
 * shared rgb buffer. The test methods fill that buffer with generated colours, and every write and
 * send holds this manager's lock.
 */
package com.ralroza.lyricmusic.manager

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.util.Log

import com.bumptech.glide.Glide
import com.ralroza.lyricmusic.message.UdpMessageTool

import kotlin.coroutines.CoroutineContext
import kotlin.random.Random

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class ScreenShotManager(var context: Context) {
    companion object {
        const val INTERVAL = 1000 * 10L
    }

    val TAG = "ScreenShotManager"
    var scope = CoroutineScope(Job() + Dispatchers.IO)
    var imgJob: CoroutineContext? = null

    var k:Int = 0
    /**
     * Lamps per row, top to bottom: ten rows and 105 lamps in all.
     */
    val rgbLampArray = intArrayOf(10, 10, 11, 11, 10, 11, 11, 11, 10, 10)
    private val mRgbPrefixByte = "light_data:".toByteArray()
    /**
     * The prefix is copied in once and 105 × 3 bytes follow it, so the buffer is 11 + 315 = 326
     * bytes.
     */
    private val rgb = mRgbPrefixByte.copyInto(ByteArray(rgbLampArray.sum() * 3 + mRgbPrefixByte.size))

    @Synchronized
    fun analysisScreen(screenInfo: ScreenInfo) {
        // Cycles 0, 1, 2 per call, and testRGBLamp uses it to pick the random channel.
        k = (k + 1) % 3
        Log.d(TAG, "analysisScreen")
        imgJob?.cancel()
        // Passed to launch, this Job becomes the coroutine's parent, so the next call's cancel
        // reaches it.
        imgJob = Job() + Dispatchers.IO
        scope.launch(imgJob!!) {
            try {
                Log.d(TAG,"222screenType == " + screenInfo.mScreenType)
                val target = Glide.with(context).load(screenInfo.mImageBitmap).override(110, 110).submit()
                try {
                    // Blocks this IO thread until Glide has decoded the scaled image.
                    val bitmap = target.get().let { (it as BitmapDrawable).bitmap }
                    // Locked so a test method cannot rewrite rgb between filling and copying it.
                    synchronized(this@ScreenShotManager) {
                        getRGBPoints(bitmap, rgbLampArray).copyInto(rgb, mRgbPrefixByte.size)
                        UdpMessageTool.getInstance()?.sendMessage(rgb.copyOf())
                    }
                } finally {
                    // Releases Glide's resource even when get or the cast throws.
                    Glide.with(context).clear(target)
                }
            } catch (e: Exception) {
                Log.i(TAG,"报错啦")
                e.printStackTrace()
            }

        }
    }

    @Synchronized
    fun testRGBLamp() {
        val nextInt = Random.nextInt(240)
        for (n in mRgbPrefixByte.size until rgb.size step 3) {
            // The channels that are not chosen get half the byte offset, e.g. offset 11 gives 5.
            rgb[n] = (if (k == 0) nextInt else n / 2).toByte()
            rgb[n + 1] = (if (k == 1) nextInt else n / 2).toByte()
            rgb[n + 2] = (if (k == 2) nextInt else n / 2).toByte()
        }
        rgb.size.let {
            // Shadows the field k; offsets 317, 320 and 323 of 326 make the last three lamps pure
            // red, green and blue.
            var k = rgbLampArray.size - 1
            for (m in 0..2) {
                rgb[it - k] = if (m == 0) {
                    255.toByte()
                } else {
                    0.toByte()
                }
                rgb[it - k + 1] = if (m == 1) {
                    255.toByte()
                } else {
                    0.toByte()
                }
                rgb[it - k + 2] = if (m == 2) {
                    255.toByte()
                } else {
                    0.toByte()
                }
                k -= 3
            }
        }
        Log.i(TAG,"rgb === $rgb")
        UdpMessageTool.getInstance()?.sendMessage(rgb.copyOf())
    }

    @Synchronized
    fun testRGBLamp2(r:Int, g:Int, b:Int ) {
        for (n in mRgbPrefixByte.size until rgb.size step 3) {
            // toByte keeps the low 8 bits, so 256 becomes 0.
            rgb[n] = r.toByte()
            rgb[n + 1] = g.toByte()
            rgb[n + 2] = b.toByte()
        }

        Log.i(TAG,"rgb === $rgb")
        UdpMessageTool.getInstance()?.sendMessage(rgb.copyOf())
    }

    /**
     * At 110x110 with ten rows, band hIndex is read at pixel row 11·hIndex, and a row of 11 lamps
     * samples x = 0, 10, …, 100.
     */
    fun getRGBPoints(bitmap: Bitmap, points: IntArray): ByteArray {
        var index = 0
        val resultArray = ByteArray(points.sum() * 3)
        val w = bitmap.width
        val h = bitmap.height
        val hDis = h / points.size //高度分为points.size行
        val wPoints = w * hDis //选取宽度的区间
        val pixelsArr = IntArray(w * h)
        bitmap.getPixels(pixelsArr, 0, w, 0, 0, w, h)
        for ((hIndex, h) in points.withIndex()) { //规定每行h个点数
            val dis = w / h //点沿w平均分布的间隔
            for (i in 0 until h) {
                val color = pixelsArr[hIndex * wPoints + i * dis];
                //提取RGB值
                val red = Color.red(color)
                val green = Color.green(color)
                val blue = Color.blue(color)
                resultArray[index] = red.toByte()
                resultArray[index + 1] = green.toByte()
                resultArray[index + 2] = blue.toByte()
                index += 3
                Log.d(TAG,"r=$red g=$green b=$blue")
            }
        }
        return resultArray
    }

    fun adjustColorValue(value: Int): Int {
        // Values under 30 become 0, e.g. 29 gives 0 and 30 stays 30.
        return if (value < 30) 0 else value
    }

}
