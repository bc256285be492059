/*
 * Draws one word of a lyric line inside a fixed box, scaling it up from its centre once its turn
 * in the shared stagger has come. The timing values come from the companion object of
 * LyricCircleView.
 */
package com.ralroza.lyricmusic.view.lyric.circle

import android.animation.TimeInterpolator
import android.graphics.Canvas
import android.graphics.RectF
import android.text.TextPaint

class CWord(rectF: RectF, private var word: String, private var timeInterpolator: TimeInterpolator) {

    /**
     * The constructor copies the four edges, so a caller can keep moving its own RectF to lay out
     * the next word without shifting this one.
     */
    private val mRectF = RectF()

    init {
        mRectF.top = rectF.top
        mRectF.left = rectF.left
        mRectF.right = rectF.right
        mRectF.bottom = rectF.bottom
    }

    fun draw(canvas: Canvas, paint: TextPaint, index: Int, animationTime: Long) {
        if (animationTime <= LyricCircleView.nextWordAnimationStartDuration * index) {
            return
        }
        // Example: with index 2, a stagger of 137 ms and a time of 624 ms, the result is (624 -
        // 274) / 700 = 0.5. The word is then drawn at half scale, capped at 1 once its 700 ms are
        // over.
        var percent = (animationTime - (LyricCircleView.nextWordAnimationStartDuration * index)).toFloat() / LyricCircleView.CONST_WORD_ANIMATION_DURATION
        if (percent > 1F) {
            percent = 1F
        }
        val wordWidth = mRectF.width()
        val wordHeight = mRectF.height()
        val percentFloat = timeInterpolator.getInterpolation(percent)

        canvas.save()
        canvas.translate(mRectF.left, mRectF.top)
        canvas.scale(percentFloat, percentFloat, wordWidth / 2, wordHeight / 2)
        // Using the negated ascent as the baseline puts the top of the glyphs at the top of the
        // box.
        val baseline = (-paint.fontMetrics.ascent)
        canvas.drawText(word, 0f, baseline, paint)
        canvas.restore()
    }
}
