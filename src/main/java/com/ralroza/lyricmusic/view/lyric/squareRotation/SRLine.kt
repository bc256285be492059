/*
 * Represents one lyric line: its text, its measured size and the rectangle it occupies, plus a
 * randomly picked entrance effect. The effect is driven by a rate that goes from 1 (start) to 0
 * (finished). The companion measures line and block heights from a paint and lays a list of lines
 * out top to bottom inside a face rectangle. draw() dispatches on mAnimationStyle to one of five
 * transforms, each saving and restoring canvas state so nothing carries over to the next line,
 * while completeDraw() draws the plain text. Every draw puts the baseline at rect.top minus the
 * font ascent, so glyph tops sit on rect.top.
 */
package com.ralroza.lyricmusic.view.lyric.squareRotation

import android.graphics.Camera
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.text.TextPaint
import kotlin.random.Random

class SRLine(text: String, leftTop: PointF, paint: Paint) {

    companion object {
        /**
         * @param {text} text
         * @param {leftTop} rect left top point
         * @param {width} rect width
         * @param {paint} paint
         */

        fun lineInRect(text: String, leftTop: PointF, width: Float, paint: Paint): SRLine? {
            return SRLine(text, leftTop, paint)
        }

        /**
         * @param lines Results of lines
         * @param faceRect 行矩形范围
         * @param typeface 字体，不设置默认系统字体
         */
        fun calPosition(lines: ArrayList<SRLine>, faceRect: RectF, typeface: Typeface?){
            val bounds = Rect()
            val paint = TextPaint()
            typeface?.let { paint.typeface = it }
            for( i in 0..(lines.size - 1)){
                val line = lines[i]
                paint.textSize = line.mTextSize
                // 获取文字Y轴位置，以左上角为基准（按照Face中最大行高矩形对齐）

                val lineHeight = getLineHeight(paint)
                // 获取文字宽度，用于计算右边界
                paint.getTextBounds(line.mText, 0, line.mText.length, bounds)

                line.rect.left = faceRect.left
                line.rect.top =  faceRect.top + i * (lineHeight + SRFace.LINE_SPACE)
                line.rect.bottom = line.rect.top + lineHeight
                // The width comes from the line's own text bounds, so rect.right differs per line
                // while left is shared.
                line.rect.right = line.rect.left + bounds.width()
            }
        }

        /**
         * 获取互动歌词一行高度
         * @param paint
         */
        fun getLineHeight(paint: TextPaint): Float {
            val bounds = Rect()
            // A fixed sample with Latin capitals, lowercase letters and CJK glyphs gives a height
            // that covers ascenders, descenders and CJK glyphs, whatever the actual lyric text.
            val lineTest = "abcdefghijklmnopqrstopqrstABCDEFGHIJKLMNOPQRSTUVWXYZ测试"
            paint.getTextBounds(lineTest, 0, lineTest.length, bounds)
            return bounds.height().toFloat()
        }

        /**
         * 互动歌词高度
         * @param paint 绘制paint
         * @param lineNumber 最大行数
         * @param lineSpace 行间距
         */
        fun getFaceHeight(paint: TextPaint, lineNumber: Int, lineSpace: Float): Float {
            // n lines with n - 1 gaps: 3 lines of height 60 with space 10 give 200.
            return lineNumber * getLineHeight(paint) + (lineNumber - 1) * (lineSpace)
        }
    }

    private var mTextSize: Float = SRFace.TEXT_SIZE         //文本尺寸
    private var mAlignment: Paint.Align = Paint.Align.LEFT  //水平方向对其
    var mText: String                                       //文本内容
    /**
     * Starts as the text bounds offset by leftTop; calPosition later overwrites all four edges.
     */
    private var rect: RectF                                 //绘制文本范围
    private val slidRect: RectF
    private var mAnimationStyle: Int                        //动画效果编号
    private val camera = Camera()
    private val emergenceDistance = 100F
    private val matrix = Matrix()

    init {
        this.mText = text

        this.mTextSize = paint.textSize
        this.mAlignment = paint.textAlign
        // Yields 0..5. Styles 1 and 2 both map to rotation, so rotation comes up twice as often as
        // each other effect.
        this.mAnimationStyle = Random.nextInt(6)
        val textBound = Rect()
        paint.getTextBounds(text, 0, text.length, textBound)
        this.rect = RectF(textBound)
        this.rect.offset(leftTop.x, leftTop.y)
        this.slidRect = RectF()
    }

    fun draw(canvas: Canvas, rate: Float, paint: Paint) {
        paint.textSize = mTextSize
        when (this.mAnimationStyle) {
            0 -> {  // 由远及近浮现
                this.drawEmergence(canvas, rate, paint)
            }
            1, 2 -> {
                this.drawRotation(canvas, rate, paint)
            }
            3 -> {
                this.drawCenterScaleX(canvas, rate, paint)
            }
            4 -> {
                this.drawSlidLeft2Right(canvas, rate, paint)
            }
            5 -> {
                this.drawSlidRight2Left(canvas, rate, paint)
            }
            else -> {
                this.drawEmergence(canvas, rate, paint)
            }
        }
    }

    fun completeDraw(canvas: Canvas, rate: Float, paint: Paint) {
        paint.textSize = mTextSize
        // rate is ignored here. The ascent is negative, so subtracting it moves the baseline down
        // until glyph tops meet rect.top.
        canvas.drawText(mText, this.rect.left, rect.top - paint.fontMetrics.ascent, paint)
    }

    private fun drawEmergence(canvas: Canvas, rate: Float, paint: Paint) {
        // Saving and restoring the camera keeps translations from piling up across frames.
        camera.save()
        // At rate 1 the text is shifted 100 on y and pushed 100 back on z, so it looks smaller.
        // Both offsets shrink to 0 as rate reaches 0.
        camera.translate(0F, -rate * this.emergenceDistance, rate * this.emergenceDistance)
        // 拿到Camera变换矩阵
        camera.getMatrix(matrix)
        canvas.save()

        // 图片沿左上角旋转，将矩阵原点移动至中心点（preTranslate在内部从中心点偏移，postTranslate在外部从原点偏移）
        this.matrix.preTranslate(-this.rect.centerX(), -this.rect.centerY())
        this.matrix.postTranslate(this.rect.centerX(), this.rect.centerY())
        canvas.concat(matrix)
        canvas.drawText(mText, this.rect.left, rect.top - paint.fontMetrics.ascent, paint)
        canvas.restore()
        camera.restore()
    }

    private fun drawRotation(canvas: Canvas, rate: Float, paint: Paint) {
        canvas.save()
        if (this.mAnimationStyle == 1) {
            // Style 1 swings around the top-left corner: rate 1 gives 90°, 0.5 gives 45° and 0
            // leaves the line upright. Style 2 mirrors this around the top-right corner.
            canvas.rotate(rate * 90f, this.rect.left, this.rect.top)
            canvas.drawText(mText, this.rect.left, rect.top - paint.fontMetrics.ascent, paint)
        } else if (this.mAnimationStyle == 2) {
            canvas.rotate(-rate * 90f, this.rect.right, this.rect.top)
            canvas.drawText(mText, this.rect.left, rect.top - paint.fontMetrics.ascent, paint)
        }
        canvas.restore()
    }

    private fun drawCenterScaleX(canvas: Canvas, rate: Float, paint: Paint) {
        canvas.save()
        // Scales horizontally by 1 - rate about the center: rate 1 collapses the line to zero
        // width, and 0.25 shows it at 75 %.
        canvas.scale(1 - rate, 1f, this.rect.centerX(), this.rect.centerY())
        canvas.drawText(mText, this.rect.left, rect.top - paint.fontMetrics.ascent, paint)
        canvas.restore()
    }

    private fun drawSlidRight2Left(canvas: Canvas, rate: Float, paint: Paint) {
        canvas.save()
        // The 5-pixel margin widens the clip past the measured bounds, so glyph pixels lying just
        // outside them are not cut off.
        val offset = 5f
        slidRect.right = this.rect.right + offset
        slidRect.top = this.rect.top - offset
        slidRect.bottom = this.rect.bottom + offset
        // 绘制从右到左，对影响x轴
        slidRect.left = this.rect.right - this.rect.width() * (1 - rate) - offset
        canvas.clipRect(slidRect)
        canvas.drawText(mText, this.rect.left, rect.top - paint.fontMetrics.ascent, paint)
        canvas.restore()
    }

    private fun drawSlidLeft2Right(canvas: Canvas, rate: Float, paint: Paint) {
        canvas.save()
        val offset = 5f
        // 绘制从左到右，对影响x轴
        slidRect.right = this.rect.left + this.rect.width() * (1 - rate) + offset
        slidRect.top = this.rect.top - offset
        slidRect.bottom = this.rect.bottom + offset
        slidRect.left = this.rect.left - offset
        canvas.clipRect(slidRect)
        canvas.drawText(mText, this.rect.left, rect.top - paint.fontMetrics.ascent, paint)
        canvas.restore()
    }

    override fun toString(): String {
        return "Line(mTextSize=$mTextSize, mAnimationStyle=$mAnimationStyle, rect=$rect, mText='$mText')"
    }
}
