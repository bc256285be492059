/*
 * Holds one lyric word that is either drawn flying in from a random offset or added as glyph
 * outlines to a line path. The constructor measures the text to fill mRect and picks the offsets
 * once. draw shifts the canvas by those offsets scaled by rate. addPathTo places the outline using
 * mLeading and mBaseline, which callers set first.
 */
package com.ralroza.lyricmusic.view.lyric.cast

import android.graphics.Camera
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import kotlin.math.abs
import kotlin.random.Random

class CLRWord(text: String, textSize: Float, color: Int, measurePaint: Paint) {
    private var mText = ""
    var mRect = RectF()
    private var mTextSize = 0f
    private var mCamera = Camera()
    private var mMatrix = Matrix()

    //飞行
    private var mTransRotX = 0f
    private var mTransRotZ = 0f
    private var mTransY = 0f
    private var mTransX = 0f

    var mBaseline = 0f
    var mLeading = 0f
    private var pathPaint: Paint = Paint()

    init {
        mText = text
        mTextSize = textSize

        mTransRotX = 90f
        mTransRotZ = abs(Random.nextInt(180)) - 90f
        // mTransY falls in 150 to 349 and mTransX in -200 to 199, both later scaled by rate.
        mTransY = Random.nextInt(200) - 50f + 200f
        mTransX = Random.nextInt(400) - 200f
        // This changes the caller's paint so that the metrics read below match this word's size.
        measurePaint.textSize = mTextSize
        mRect.left = measurePaint.fontMetrics.leading
        mRect.right = mRect.left + measurePaint.measureText(mText)
        mRect.top = measurePaint.fontMetrics.top
        mRect.bottom = measurePaint.fontMetrics.bottom

        pathPaint.typeface = measurePaint.typeface
        pathPaint.textSize = mTextSize
    }

    fun draw(canvas: Canvas, rate: Float, paint: Paint) {
        paint.textSize = mTextSize
        val centerX = mRect.centerX()
        val centerY = mRect.centerY()

        canvas.save()
        // At rate 0 the word sits at rest. At rate 0.5 with mTransX 100, it shifts 50 to the
        // right.
        canvas.translate(mTransX * rate, mTransY * rate)
        // A baseline of -(top+bottom)/2 centres the glyph box on y=0: top -40 and bottom 10 give
        // 15.
        canvas.drawText(mText, 0, mText.length, mRect.left, -(mRect.top + mRect.bottom) / 2, paint)
        canvas.restore()
    }

    /**
     * 添加单词的路径
     */
    fun addPathTo(linePath: Path) {
        val wPath = Path()
        pathPaint.getTextPath(
            mText, 0, mText.length, mRect.left + mLeading,
            -(mRect.top + mRect.bottom) / 2 + mBaseline, wPath
        )
        linePath.addPath(wPath)
    }

    companion object {
        val W_SIZES_KKH = arrayListOf(40f, 40f, 40f, 40f, 60f)
        val W_SIZES_KKH_A2 = arrayListOf(50f, 50f, 50f, 50f, 70f)
        val W_SIZES_KKH_A3 = arrayListOf(70f, 70f, 70f, 70f, 90f)
        val W_SIZES_KKH_A4 = arrayListOf(70f, 70f, 70f, 70f, 80f)
        val W_SIZES_KKH_A5 = arrayListOf(95f, 95f, 95f, 95f, 115f)
        val W_SIZES_KKH_R1 = arrayListOf(120f, 120f, 120f, 120f, 135f)
        val W_SIZES_SANSUI = arrayListOf(150f, 150f, 150f, 150f, 165f)

        /**
         * Holds the active size table, which is mutable and shared by every word.
         */
        var W_SIZES = W_SIZES_KKH
    }
}
