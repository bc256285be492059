/*
 * Holds one lyric line with its own text size, bounding rect and a randomly chosen entrance
 * effect, and draws it either mid-animation or at rest. The constructor measures the text with the
 * given paint and picks one of six styles; RBFace then passes the whole list to calPosition to
 * place each rect. After that, draw() takes a rate from 1 (start) to 0 (at rest) and dispatches to
 * the chosen effect, while completeDraw() paints the line with no transform. Every path draws an
 * optional shadow offset by 2px first, then the text over it, with the baseline at rect.bottom.
 */
package com.ralroza.lyricmusic.view.lyric.rotationBeat

import android.graphics.Camera
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import kotlin.random.Random

/**
 * roatationBeat面板使用的Line对象
 */
class RBLine constructor(text: String, point: PointF, paint: Paint) {

    var mText: String

    companion object {

        /**
         * 计算每个lineObject的坐标
         * @param lines 需要排列的line列表
         */
        fun calPosition(lines: ArrayList<RBLine>, rectF: RectF, typeface: Typeface?) {
            // Lines are stacked from rectF.top downward, and each rect is sized from its own text
            // size. For example, line heights of 60 and 45 with LINE_SPACE 10 give the first rect
            // top+10..top+70 and the second top+80..top+125.
            val rect = Rect()
            var yBottom = 0f
            val mTextPaint = Paint()
            if (typeface != null) {
                mTextPaint.typeface = typeface
            }
            lines.forEach {
                mTextPaint.textSize = it.mTextSize
                // Height comes from the font's ascent and descent rather than the glyph bounds, so
                // lines of equal size are equally tall whatever their text.
                val lineHeight =
                    mTextPaint.fontMetrics.descent - mTextPaint.fontMetrics.ascent
                mTextPaint.getTextBounds(it.mText, 0, it.mText.length, rect)
                yBottom += lineHeight + RBFace.LINE_SPACE
                it.rect.also { previousRect ->
                    previousRect.left = rectF.left
                    previousRect.bottom = rectF.top + yBottom
                    previousRect.top = previousRect.bottom - lineHeight
                    // Width comes from the measured glyph bounds, which the slide clips use for
                    // how far to reveal.
                    previousRect.right = previousRect.left + rect.width()
                }
            }
        }

        /**
         * 完整行
         * @param text 歌词
         * @param point mRect的左上角坐标
         * @param width mRect的宽度
         * @param paint 用于测量的paint
         */
        @Suppress("UNUSED_PARAMETER")
        fun lineInRect(text: String, point: PointF, width: Float, paint: Paint): RBLine {
            return RBLine(text, point, paint)
        }
    }

    /**
     * 默认的textSize
     */
    private var mTextSize = RBFace.TEXT_SIZE

    /**
     * 默认的对齐方式
     */
    private var mAlignment = Paint.Align.LEFT

    /**
     * 目前这行的位置
     */
    private var rect: RectF

    /**
     * 摄像机
     */
    private val camera: Camera

    /**
     * 出场动画中的距离距离
     */
    private val emergenceDistance: Float = 100f

    /**
     * 动画变换的矩阵
     */
    private val matrix: Matrix = Matrix()

    /**
     * A value from 0 to 5 that selects the effect in draw(); styles 1 and 2 share drawRotation but
     * pivot on opposite corners.
     */
    private var mAnimationStyle = 0

    /**
     * slidRect只是辅助slide动画的裁剪矩形
     */
    private val slidRect = RectF()

    init {
        mText = text
        camera = Camera()
        mTextSize = paint.textSize
        mAlignment = paint.textAlign

        mAnimationStyle = Random.nextInt(6)

        // This first rect is just the text bounds shifted by point; calPosition later overwrites
        // it.
        val rect = Rect()
        paint.getTextBounds(text, 0, text.length, rect)
        this.rect = RectF(rect).also {
            it.offset(point.x, point.y)
        }
    }

    /**
     * 根据不同的style绘制不同动画的歌词文本
     */
    @Suppress("UNUSED_PARAMETER")
    fun draw(canvas: Canvas, rate: Float, paint: Paint, shadowPaint: Paint?) {
        //设置每一行独有的textSize
        paint.textSize = mTextSize
        // The paints are shared by all lines of a face, so each line sets its own size before
        // drawing.
        shadowPaint?.textSize = mTextSize
        when (mAnimationStyle) {
            0 -> drawEmergence(canvas, rate, paint, shadowPaint)
            1, 2 -> drawRotation(canvas, rate, paint, shadowPaint)
            3 -> drawCenterScaleX(canvas, rate, paint, shadowPaint)
            4 -> drawSlidLeft2Right(canvas, rate, paint, shadowPaint)
            5 -> drawSlidRight2Left(canvas, rate, paint, shadowPaint)
            else -> drawEmergence(canvas, rate, paint, shadowPaint)
        }
    }

    @Suppress("UNUSED_PARAMETER")
    fun completeDraw(canvas: Canvas, rate: Float, paint: Paint, shadowPaint: Paint?) {
        // The shadow is drawn before the text so the text covers it, and its 2px shift is undone
        // by restore.
        shadowPaint?.let {
            canvas.save()
            shadowPaint.textSize = mTextSize
            canvas.translate(2f, 2f)
            canvas.drawText(mText, rect.left, rect.bottom, shadowPaint)
            canvas.restore()
        }
        paint.textSize = mTextSize
        canvas.drawText(mText, rect.left, rect.bottom, paint)
    }

    /**
     * 出现动画
     * Canvas.drawText(text, x, y, thePaint)中, (x, y)为要绘制文本的base_line,
     *  base_line是文字下方最后一个像素的底部位置, y坐标则是rect的最下面一行的坐标
     *
     * rate为动画的百分比
     */
    private fun drawEmergence(canvas: Canvas, rate: Float, paint: Paint, shadowPaint: Paint?) {
        // The camera is reused on every frame, so its state is saved and restored around each use.
        camera.save()
        //绘制3D，Z轴距离为rate * emergenceDistance
        camera.translate(0f, -rate * emergenceDistance, rate * emergenceDistance)
        camera.getMatrix(matrix)

        canvas.save()
        //设置绘制中心点为rect的中心
        matrix.preTranslate(-rect.centerX(), -rect.centerY())
        matrix.postTranslate(rect.centerX(), rect.centerY())
        canvas.concat(matrix)
        //绘制阴影
        if (shadowPaint != null) {
            canvas.save()
            canvas.translate(2f, 2f)
            canvas.drawText(mText, rect.left, rect.bottom, shadowPaint)
            canvas.restore()
        }
        //绘制文字
        canvas.drawText(mText, rect.left, rect.bottom, paint)
        canvas.restore()
        camera.restore()
    }

    /**
     * 旋转动画
     */
    @Suppress("UNUSED_PARAMETER")
    private fun drawRotation(canvas: Canvas, rate: Float, paint: Paint, shadowPaint: Paint?) {
        // At rate 1 the line is turned 90 degrees (style 1 about its top-left corner, style 2 the
        // other way about its top-right), and at rate 0.5 it is turned 45 degrees.
        canvas.save()
        //绘制贴图动画
        if (mAnimationStyle == 1) {
            //从左上角开始旋转
            canvas.rotate(rate * 90f, rect.left, rect.top)
        } else if (mAnimationStyle == 2) {
            //从右上角开始旋转
            canvas.rotate(-(rate) * 90f, rect.right, rect.top)
        }
        //绘制阴影
        if (shadowPaint != null) {
            canvas.save()
            canvas.translate(2f, 2f)
            canvas.drawText(mText, rect.left, rect.bottom, shadowPaint)
            canvas.restore()
        }
        //绘制文字
        canvas.drawText(mText, rect.left, rect.bottom, paint)
        canvas.restore()
    }

    /**
     * 从中点X放大
     */
    @Suppress("UNUSED_PARAMETER")
    private fun drawCenterScaleX(canvas: Canvas, rate: Float, paint: Paint, shadowPaint: Paint?) {
        canvas.save()
        // The line grows horizontally from its centre: rate 1 gives width 0, rate 0.25 gives 75%
        // width, rate 0 full width.
        val scaleX = 1 - rate
        canvas.scale(scaleX, 1f, rect.centerX(), rect.centerY())
        //绘制阴影
        if (shadowPaint != null) {
            canvas.save()
            canvas.translate(2f, 2f)
            canvas.drawText(mText, rect.left, rect.bottom, shadowPaint)
            canvas.restore()
        }
        //绘制文字
        canvas.drawText(mText, rect.left, rect.bottom, paint)
        canvas.restore()
    }

    /**
     * slid从左至右绘制
     */
    @Suppress("UNUSED_PARAMETER")
    private fun drawSlidLeft2Right(
        canvas: Canvas,
        rate: Float,
        paint: Paint,
        shadowPaint: Paint?
    ) {
        canvas.save()
        slidRect.also {
            // Right clip edge moves from rect.left + 5 at rate 1 to rect.right + 5 at rate 0. For
            // example, width 200 at rate 0.5 gives rect.left + 105; at rate 0 the clip is the rect
            // plus 5px on each side.
            val slidDistance = rect.width() * (1 - rate)
            it.right = rect.left + slidDistance + 5
            it.top = rect.top - 5
            it.bottom = rect.bottom + 5
            it.left = rect.left - 5
        }
        canvas.clipRect(slidRect)
        //绘制阴影
        if (shadowPaint != null) {
            canvas.save()
            canvas.translate(2f, 2f)
            canvas.drawText(mText, rect.left, rect.bottom, shadowPaint)
            canvas.restore()
        }
        //绘制文字
        canvas.drawText(mText, rect.left, rect.bottom, paint)
        canvas.restore()
    }

    /**
     * slid从右至左绘制
     */
    @Suppress("UNUSED_PARAMETER")
    private fun drawSlidRight2Left(
        canvas: Canvas,
        rate: Float,
        paint: Paint,
        shadowPaint: Paint?
    ) {
        canvas.save()
        slidRect.also {
            // The left clip edge moves from rect.right - 5 at rate 1 to rect.left - 5 at rate 0,
            // so for a width of 200 at rate 0.5 it sits at rect.right - 105.
            val slidDistance = rect.width() * (1 - rate)
            it.right = rect.right + 5
            it.top = rect.top - 5
            it.bottom = rect.bottom + 5
            it.left = rect.right - slidDistance - 5
        }
        // slidRect is reused on each call, and the clip is dropped by the restore at the end.
        canvas.clipRect(slidRect)
        //绘制阴影
        if (shadowPaint != null) {
            canvas.save()
            canvas.translate(2f, 2f)
            canvas.drawText(mText, rect.left, rect.bottom, shadowPaint)
            canvas.restore()
        }
        //绘制文字
        canvas.drawText(mText, rect.left, rect.bottom, paint)
        canvas.restore()
    }

    override fun toString(): String {
        return "Line(mTextSize=$mTextSize, mAnimationStyle=$mAnimationStyle, rect=$rect, mText='$mText')"
    }
}
