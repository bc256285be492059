/*
 * Holds one lyric fragment with its measured box, random fly-away offsets and rotations, and draws
 * it interpolated between rest and that displaced pose. CRLLine shifts the measured rect and sets
 * mBaseline and mLeading before calling addPathTo.
 */
package com.ralroza.lyricmusic.view.lyric.rtl

import android.graphics.Camera
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import kotlin.math.abs
import kotlin.random.Random

class CRLWord constructor(
    text: String,
    textSize: Float,
    color: Int,
    measurePaint: Paint
) {
    private var mText = text
    private var mTextSize = textSize
    /**
     * Offset reached at rate 1: x lies in [200, 400) and y in [0, 300) pixels.
     */
    private var mTransX = 200f + Random.nextInt(200).toFloat()// 滚动的横坐标偏移值
    private var mTransY = 0f + Random.nextInt(300).toFloat()// 滚动的纵坐标偏移值
    var mBaseline = 0f // 文本的基线
    var mLeading = 0f // 文本的左边坐标
    private var mTransRotX = 90f//滚动过程中绕x轴旋转的角度
    /**
     * Z rotation lies in [-90, 89] degrees.
     */
    private var mTransRotZ = abs(Random.nextInt(180)) - 90f  //滚动过程中绕z轴旋转的角度
    private var mCamera = Camera()//用于3D效果，实现绕轴旋转
    private var mMatrix = Matrix()
    var mRect = RectF()
    private var pathPaint = Paint()

    init {
        // Sets the size on the caller's paint, which stays changed after construction.
        measurePaint.textSize = mTextSize
        mRect.left = measurePaint.fontMetrics.leading
        // Width is the measured text width; top and bottom come from font metrics, so the height
        // is the same for any text at this size.
        mRect.right = mRect.left + measurePaint.measureText(mText)
        mRect.top = measurePaint.fontMetrics.top
        mRect.bottom = measurePaint.fontMetrics.bottom

        pathPaint.typeface = measurePaint.typeface
        pathPaint.textSize=mTextSize
    }

    companion object {
        val W_SIZES_KKH = arrayListOf(40f, 40f, 40f, 40f, 60f)
        val W_SIZES_SANSUI = arrayListOf(120f, 120f, 120f, 120f, 140f)

        /**
         * Chosen by CRLLine per vendor; until then it is the first table.
         */
        var W_SIZES=W_SIZES_KKH
    }


    fun draw(canvas: Canvas, rate: Float, paint: Paint) {
        paint.textSize = mTextSize

        val dx = mRect.centerX()
        val dy = mRect.centerY()

        canvas.save()
        // rate scales the offset and both rotations: 0 draws the text at rest, 1 draws it fully
        // moved, turned 90 degrees about x so it is edge-on, and rotated by mTransRotZ.
        canvas.translate(mTransX * rate, mTransY * rate)
        mCamera.save()
        mCamera.rotateX(mTransRotX * rate)
        mCamera.rotateZ(mTransRotZ * rate)
        mCamera.getMatrix(mMatrix)
        // The pre and post translations make the camera rotation pivot about the box centre
        // instead of the origin.
        mMatrix.preTranslate(-dx, -dy)
        mMatrix.postTranslate(dx, dy)
        canvas.concat(mMatrix)
        // Top is negative and bottom positive, so this y places the text's vertical centre on the
        // translated baseline.
        canvas.drawText(mText, 0, mText.length, mRect.left, -(mRect.top + mRect.bottom) / 2, paint)
        mCamera.restore()
        canvas.restore()
    }

    /**
     * 文字转路径添加到所在行的路径，为优化做准备
     */
    fun addPathTo(linePath: Path) {
        val textPath = Path()
        // Uses the same x and centred y as draw at rate 0, adding mLeading and mBaseline because
        // no canvas translation applies here.
        pathPaint.getTextPath(
            mText, 0, mText.length,
            mRect.left + mLeading, -(mRect.top + mRect.bottom) / 2 + mBaseline, textPath
        )
        linePath.addPath(textPath)
    }
}
