/*
 * Holds one lyric line's text, size, bounds and a randomly chosen entrance effect, and paints it
 * on a Canvas. CubeFace builds lines through lineInRect and calls calPosition after each add,
 * which rewrites every line's bounds in face coordinates. draw() takes a rate where 1 is the start
 * of the effect and 0 its finished pose, and completeDraw() paints the final text. Each paint path
 * draws the optional shadow 2 pixels right and down before the main text.
 */
package com.ralroza.lyricmusic.view.lyric.cubeRotation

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

class CubeLine(text:String,point:PointF,paint:Paint) {
    companion object{
        fun lineInRect(text:String ,point: PointF ,width: Float ,paint: Paint):CubeLine?{
            // width is not used; the bounds come from measuring the whole text with the given
            // paint.
            return CubeLine(text,point, paint)
        }

        fun calPosition(lines:ArrayList<CubeLine>, rectF: RectF, typeface: Typeface? = null){
            val rect = Rect()
            val paint = TextPaint()
            if (typeface != null){
                paint.typeface = typeface
            }
            for (i in 0 until lines.size){
                val line = lines[i]
                // Each line is measured at its own stored size, using the face's typeface when one
                // is given.
                paint.textSize = line.mTextSize
                val lineHeight = getLineHeight(paint)
                paint.getTextBounds(line.mText,0,line.mText.length,rect)
                val f = line.rect
                // Centres the line in a FACE_WIDTH band starting at rectF.left: text width 300,
                // FACE_WIDTH 400 and left 200 give 250.
                f.left = (CubeFace.FACE_WIDTH - rect.width()) /2f + rectF.left
                f.top = rectF.top + (lineHeight + CubeFace.LINE_SPACE) * i
                f.bottom = f.top + lineHeight
                f.right = f.left + rect.width()
            }
        }

        fun getLineHeight(paint:TextPaint):Float{
            val r = Rect()
            // Measures the whole 54-character sample, which mixes lower-case and upper-case Latin
            // letters with CJK characters, so the height covers ascenders, descenders and
            // ideographs.
            paint.getTextBounds("abcdefghijklmnopqrstopqrstABCDEFGHIJKLMNOPQRSTUVWXYZ测试",0,54,r)
            return r.height().toFloat()
        }

        fun getFaceHeight(paint:TextPaint,maxLine:Int,lineSpace:Float): Float{
            val lineHeight = getLineHeight(paint)
            // maxLine rows and maxLine - 1 gaps: 5 rows of 60 with gaps of 10 give 340.
            return (maxLine - 1) * lineSpace + lineHeight * maxLine
        }
    }

    /**
     * Replaced in init by the creating paint's size. Both draw paths copy it onto the paints they
     * are given.
     */
    private var mTextSize = CubeFace.TEXT_SIZE
    private var mAlignment = Paint.Align.LEFT
    private val camera = Camera()
    private val emergenceDistance = 100f
    private val matrix = Matrix()
    private var mAnimationStyle = 0
    private var rect: RectF
    private val slidRect = RectF()
    var mText = ""
    init {
        mText = text
        mTextSize = paint.textSize
        mAlignment = paint.textAlign
        // Picks one of six styles, 0 to 5, for each line.
        mAnimationStyle = Random.nextInt(6)
        val r = Rect()
        // Bounds are relative to the baseline, so top is negative; calPosition later replaces
        // them.
        paint.getTextBounds(text,0,text.length,r)
        val f = RectF(r)
        f.offset(point.x,point.y)
        rect = f
    }

    fun draw(canvas: Canvas, rate : Float , paint: Paint , shadowPaint : Paint?){

        paint.run {
            textSize = mTextSize
        }
        shadowPaint?.run {
            textSize = mTextSize
        }
        // Styles 1 and 2 share drawRotation, which reads the style again to choose the pivot
        // corner.
        when(mAnimationStyle){
            0 -> {
                drawEmergence(canvas,rate,paint ,shadowPaint)
            }
            1 -> {
                drawRotation(canvas, rate, paint ,shadowPaint)
            }
            2 -> {
                drawRotation(canvas, rate, paint , shadowPaint)
            }
            3 -> {
                drawCenterScaleX(canvas, rate, paint ,shadowPaint)
            }
            4 -> {
                drawSlidLeft2Right(canvas, rate, paint ,shadowPaint)
            }
            5 -> {
                drawSlidRight2Left(canvas, rate, paint ,shadowPaint)
            }
            else -> {
                drawEmergence(canvas, rate, paint , shadowPaint)
            }
        }
    }

    /**
     * rate is not used; the text is always drawn at its final place.
     */
    fun completeDraw(canvas: Canvas, rate: Float, paint: Paint , shadowPaint: Paint?){
        shadowPaint?.run {
            textSize = mTextSize
            canvas.drawText(
                mText, rect.left + 2, rect.top - shadowPaint.fontMetrics.ascent + 2, shadowPaint
            )
        }
        paint.run {
            textSize = mTextSize
            // The baseline is rect.top minus the negative ascent, so the tops of the glyphs line
            // up with rect.top.
            canvas.drawText(mText, rect.left, rect.top - paint.fontMetrics.ascent, paint)
        }
    }

    private fun drawEmergence(canvas: Canvas, rate: Float, paint: Paint , shadowPaint: Paint?) {
        camera.save()
        // Shifts the line by rate × 100 on the camera's y axis and pushes it rate × 100 away in
        // depth; at rate 0 the matrix is the identity.
        camera.translate(0f, -rate * emergenceDistance , rate * emergenceDistance)
        camera.getMatrix(matrix)
        canvas.save()
        // Moving to the line's centre before the camera matrix and back after it makes the
        // projection act about that centre, not the canvas origin.
        matrix.preTranslate(-rect.centerX(),-rect.centerY())
        matrix.postTranslate(rect.centerX(),rect.centerY())
        canvas.concat(matrix)
        shadowPaint?.run {
            canvas.drawText(
                mText, rect.left + 2, rect.top - shadowPaint.fontMetrics.ascent + 2, shadowPaint
            )
        }
        paint.run{
            canvas.drawText(mText, rect.left, rect.top - paint.fontMetrics.ascent, paint)
        }
        canvas.restore()
        // Pairs with camera.save, so the translation does not pile up from frame to frame.
        camera.restore()
    }

    private fun drawRotation(canvas: Canvas, rate: Float, paint: Paint , shadowPaint: Paint?) {
        canvas.save()
        when (mAnimationStyle) {
            1 -> {
                canvas.rotate(rate * 90f, rect.left, rect.top)
            }
            2 -> {
                canvas.rotate(-rate * 90f, rect.right, rect.top)
            }
            else -> {}
        }
        shadowPaint?.run {
            canvas.drawText(
                mText, rect.left + 2, rect.top - shadowPaint.fontMetrics.ascent + 2, shadowPaint
            )
        }
        paint.run{
            canvas.drawText(mText, rect.left, rect.top - paint.fontMetrics.ascent, paint)
        }
        canvas.restore()
    }

    private fun drawCenterScaleX(canvas: Canvas, rate: Float, paint: Paint , shadowPaint: Paint?){
        canvas.save()
        // Horizontal scale of 1 - rate about the centre: rate 1 has zero width and 0.25 gives 75%.
        canvas.scale(1-rate,1f, rect.centerX(), rect.centerY())
        shadowPaint?.run {
            canvas.drawText(
                mText, rect.left + 2, rect.top - shadowPaint.fontMetrics.ascent + 2, shadowPaint
            )
        }
        paint.run{
            canvas.drawText(mText, rect.left, rect.top - paint.fontMetrics.ascent, paint)
        }
        canvas.restore()
    }

    private fun drawSlidLeft2Right(canvas: Canvas, rate: Float, paint: Paint , shadowPaint: Paint?){
        canvas.save()
        slidRect.let{
            // The clip grows from the left edge as rate falls: width 300 at rate 0.6 shows 120
            // pixels. The 5-pixel margin leaves room for the shadow's 2-pixel offset.
            it.right = rect.left + rect.width()*(1-rate) + 5
            it.top = rect.top - 5
            it.bottom = rect.bottom + 5
            it.left = rect.left - 5
        }
        canvas.clipRect(slidRect)
        shadowPaint?.run {
            canvas.drawText(
                mText, rect.left + 2, rect.top - shadowPaint.fontMetrics.ascent + 2, shadowPaint
            )
        }
        paint.run{
            canvas.drawText(mText, rect.left, rect.top - paint.fontMetrics.ascent, paint)
        }
        canvas.restore()
    }

    private fun drawSlidRight2Left(canvas: Canvas, rate: Float, paint: Paint , shadowPaint: Paint?){
        canvas.save()
        slidRect.let{
            it.right = rect.right + 5
            it.top = rect.top - 5
            it.bottom = rect.bottom + 5
            // Mirrors the left-to-right reveal: the clip's left edge starts at rect.right and
            // moves left as rate falls toward 0.
            it.left = rect.right - rect.width()*(1-rate) - 5
        }
        canvas.clipRect(slidRect)
        shadowPaint?.run {
            canvas.drawText(
                mText, rect.left + 2, rect.top - shadowPaint.fontMetrics.ascent + 2, shadowPaint
            )
        }
        paint.run{
            canvas.drawText(mText, rect.left, rect.top - paint.fontMetrics.ascent, paint)
        }
        canvas.restore()
    }

    override fun toString(): String {
        return "Line(mTextSize=$mTextSize, mAnimationStyle=$mAnimationStyle, rect=$rect, mText='$mText')"
    }
}
