/*
 * Queues lyric lines into a stacked block of at most FACE_MAX_LINE lines and reveals them one
 * after another with a single ValueAnimator. play() resizes the block after a reset, builds an
 * SRLine for the text, lets SRLine.calPosition stack every queued line inside rectF, and then asks
 * playNext() to animate. Each animator frame invalidates the host view, whose drawing reaches
 * draw(). Lines before mPlayIndex are shown finished, the line at mPlayIndex is drawn at the
 * current rate, and later lines are hidden. When an animation ends, playNext() moves to the next
 * queued line, and reset() empties the block so the next play() starts again at index 0.
 */
package com.ralroza.lyricmusic.view.lyric.squareRotation

import android.animation.Animator
import android.animation.ValueAnimator
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PointF
import android.graphics.RectF
import android.graphics.Typeface
import android.text.TextPaint
import android.view.View
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator
import com.ralroza.lyricmusic.view.lyric.LyricUtils
import timber.log.Timber

class SRFace(view: View, rectF: RectF) : ValueAnimator.AnimatorUpdateListener {

    private var mPlayIndex = 0
    private var mFace = this
    private var mTextPaint: TextPaint = TextPaint()       //绘制paint
    private var mMeasurePaint: TextPaint = TextPaint()    //测量paint

    /**
     * Runs from 1 down to -0.3, where 1 is a line's start pose and 0 its finished pose. The
     * stretch below 0 holds the finished line before onAnimationEnd moves on. With interpolated
     * fraction f the value is 1 - 1.3f, which turns negative once f passes about 0.77.
     */
    private val mAnimator: ValueAnimator = ValueAnimator.ofFloat(1f, -0.3f)
    private val mLines: ArrayList<SRLine> = ArrayList()

    private var rectF: RectF
    private var mAnimationView: View?
    private var mReset = true

    init {
        mTextPaint.textSize = TEXT_SIZE
        mTextPaint.color = COLOR
        mTextPaint.isAntiAlias = true

        mAnimator.repeatMode = ValueAnimator.RESTART
        mAnimator.repeatCount = 0
        mAnimator.interpolator = LinearOutSlowInInterpolator()
        mAnimator.duration = LINE_DURATION.toLong()
        mAnimator.addUpdateListener(mFace)
        mAnimator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animator: Animator) {
            }

            override fun onAnimationEnd(animator: Animator) {
                // Chains the lines: when one line's animation finishes, the next queued line
                // starts, if there is one.
                playNext()
            }

            override fun onAnimationCancel(animator: Animator) {
            }

            override fun onAnimationStart(animator: Animator) {

            }

        })

        this.rectF = RectF(rectF)
        this.mAnimationView = view
    }

    /**
     * 重置状态下，重新计算Face大小
     */
    private fun updateFace() {
        // Runs only after reset(), so a block that is already playing keeps its position while
        // lines are added.
        if (this.mReset) {
            val oldCenter = this.rectF.centerY()

            // Writes the shared companion fields, so every SRFace sees the heights computed last.
            faceHeight = SRLine.getFaceHeight(mTextPaint, FACE_MAX_LINE, LINE_SPACE)
            lineHeight = SRLine.getLineHeight(this.mTextPaint)
            // Keeps the old vertical center: center 300 and faceHeight 180 give top 210 and bottom
            // 390.
            this.rectF.top = oldCenter - faceHeight / 2
            this.rectF.bottom = oldCenter + faceHeight / 2
            this.rectF.left = faceHeight + paddingLeft
            this.rectF.right = mAnimationView?.width?.toFloat() ?: FACE_WIDTH
        }
    }

    private fun playNext() {
        // Goes ahead after a reset or when a line exists beyond mPlayIndex. A running animator is
        // left alone, because its onAnimationEnd calls back here.
        if (mReset || mPlayIndex < mLines.size - 1) {
            if (!mAnimator.isRunning) {
                if (mReset) {
                    mReset = false
                    mPlayIndex = 0
                }else{
                    mPlayIndex += 1
                }
                mAnimator.cancel()
                mAnimator.start()
            }
        }
    }

    /**
     * reset can start next animator
     */
    fun reset() {
        mAnimator.cancel()
        mLines.clear()
        mPlayIndex = 0
        mReset = true
    }


    fun setColor(color: Int) {
        this.mTextPaint.color = color
    }

    fun setAlpha(alpha: Float){
        // Expects alpha in 0..1: 0.5 gives 127 shl 24, which is 0x7F000000. Only the top byte is
        // replaced, so the RGB of the current color stays.
        val realAlpha = (alpha * 0xFF).toInt() shl 24
        mTextPaint.color = (mTextPaint.color and 0x00FFFFFF) or realAlpha
    }

    fun setFont(typeface: Typeface){
        this.mTextPaint.typeface = typeface
    }

    fun setShadow(shadow: Boolean){
        LyricUtils.setShadow(shadow, mTextPaint)
    }

    /**
     * Returns false if the face already holds FACE_MAX_LINE lines
     */
    fun play(text: String): Boolean {
        updateFace()
        if (mLines.size >= FACE_MAX_LINE) {
            return false
        }
        val leftTop = PointF(0F, 0F)
        val rightBottom = FACE_WIDTH
        // The measuring paint copies size, color and typeface, so the new line records the same
        // metrics as the drawing paint.
        this.mMeasurePaint.textSize = TEXT_SIZE
        this.mMeasurePaint.color = this.mTextPaint.color
        this.mMeasurePaint.typeface = this.mTextPaint.typeface
        val result = SRLine.lineInRect(text, leftTop, rightBottom, this.mMeasurePaint)
        result?.let {
            mLines.add(it)
        }

        for (line in 0..(mLines.size - 1)) {
            Timber.v("line [$line] ${mLines[line].mText}")
        }

        // Recomputes the rect of every queued line, not just the new one, stacking them from
        // rectF.top.
        SRLine.calPosition(mLines, this.rectF, this.mMeasurePaint.typeface)

        playNext()
        return true
    }

    fun draw(canvas: Canvas) {
        canvas.save()
        for (i in 0..(mLines.size - 1)) {
            val line = mLines[i]
            if (i < mPlayIndex) {
                line.completeDraw(canvas, 1f, this.mTextPaint)
            } else if (mPlayIndex == i) {
                // A value below zero means the animation is in its hold tail, so the line is drawn
                // in its final pose. In both branches the loop stops here, so lines after
                // mPlayIndex are not drawn yet.
                if((this.mAnimator.animatedValue as Float) < 0){
                    line.completeDraw(canvas, 0f, this.mTextPaint)
                    break
                }
                else line.draw(canvas, this.mAnimator.animatedValue as Float, this.mTextPaint)
                break
            }
        }
        canvas.restore()
    }

    override fun onAnimationUpdate(animation: ValueAnimator) {
        mAnimationView?.postInvalidate()
    }

    companion object {
        public var COLOR: Int = Color.WHITE
        public var TEXT_SIZE: Float = 80F
        public var LINE_SPACE: Float = 0F         //Line space
        public var FACE_WIDTH: Float = 600F
        /**
         * Computed once from the initial TEXT_SIZE (80 × 4 = 320) and not updated when TEXT_SIZE
         * changes; paddingLeft below is set the same way.
         */
        public var FACE_HEIGHT = TEXT_SIZE * 4
        public var FACE_MAX_LINE = 3
        public var LINE_DURATION = 500
        public var lineHeight: Float = 0F                   // one line height
        public var paddingLeft = TEXT_SIZE          // padding left
        public var faceHeight: Float = 0F           //  Face height, including LINE_SPACE
        public var marginRight = 20F                // 内容与右边缘间距
    }
}
