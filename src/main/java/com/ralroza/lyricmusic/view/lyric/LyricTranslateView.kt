/*
 * Shows a lyric that slides into place from one of four random sides while fading up, driven by a
 * 1.2 second decelerating animator that runs from 1 to 0. setLyric wraps the text with LyricUtils,
 * measures each line and fixes its rectangle once, then restarts the animator. Each tick only
 * invalidates, and drawText offsets the stored rectangles by the current value so they reach their
 * resting place at 0. The font, colour and shadow setters change the one paint that both measuring
 * and drawing use. stop clears the lines and keeps drawing suppressed until the next setLyric.
 */
package com.ralroza.lyricmusic.view.lyric

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.text.TextPaint
import android.util.AttributeSet
import android.view.View
import android.view.animation.DecelerateInterpolator
import com.ralroza.lyricmusic.ConstData
import com.ralroza.lyricmusic.manager.LyricFontManager
import kotlin.math.abs
import kotlin.random.Random

class LyricTranslateView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr), ValueAnimator.AnimatorUpdateListener {

    private lateinit var mTextPaint: TextPaint
    /**
     * While true, onDraw draws nothing; stop leaves it set, so a cleared view stays empty.
     */
    private var mClearFlag: Boolean = false
    private var mDirection: Int = 0
    private var mTextHeightTotal: Float = 0f
    private var mTextMaxWidth: Float = 0f
    private var mFontSize: Float = 90f
    private var mFontColor: Int = Color.WHITE
    private var mLines: ArrayList<String> = ArrayList()
    private var mLinesRect: ArrayList<RectF> = ArrayList()
    private var mLinesMinRect: ArrayList<Rect> = ArrayList()
    private var mTextTopSpacing: Float = 400f
    private var mTextBottomSpacing: Float = 400f
    private var mTextLeftSpacing: Float = 400f
    private var mTextRightSpacing: Float = 400f
    private var mInitAlpha: Int = 60
    private var mLimitWidth: Float = 0f // 单行文字宽度
    private var mLineSpace: Float = 0f // 行间距
    private lateinit var mValueAnimator: ValueAnimator

    private var fontIdx : Int = 0

    /**
     * Picks device-specific sizes from the ConstData checks; when neither matches, the field
     * defaults apply.
     */
    init {
        if (ConstData.isHuaxv()) {
            mLimitWidth = 800f
            mTextLeftSpacing = 500f
            mTextRightSpacing = 500f
            mTextTopSpacing = 350f
            mTextBottomSpacing = 350f
            mFontSize = 80f
            mInitAlpha = 80
            mLineSpace = 3f
        } else if (ConstData.isSanSui()) {
            mLimitWidth = 1260f
            mTextLeftSpacing = 600f
            mTextRightSpacing = 600f
            mTextTopSpacing = 380f
            mTextBottomSpacing = 380f
            mFontSize = 120f
            mInitAlpha = 125
            mLineSpace = 15f
        }

        mTextPaint = TextPaint().apply {
            style = Paint.Style.FILL
            color = mFontColor
            textSize = mFontSize
        }
        mValueAnimator = ValueAnimator.ofFloat(1f, 0f).apply {
            duration = 1200
            interpolator = DecelerateInterpolator()
            addUpdateListener(this@LyricTranslateView)
        }

        // Starts at -1 so that the first setFontIdx call with any real index is not skipped as a
        // repeat.
        this.fontIdx = -1
    }

    fun setFontIdx(fontIdx: Int) {
        if (fontIdx == this.fontIdx) {
            return
        }

        this.fontIdx = fontIdx
        // A null typeface leaves the paint's current one in place.
        val typeface = LyricFontManager.getTypeface(fontIdx)
        typeface?.let {
            this.mTextPaint.setTypeface(it)
        }

        postInvalidate()
    }

    private fun setFontColor(fontColor: Int) {
        this.mFontColor = fontColor

        mTextPaint.color = mFontColor

        postInvalidate()
    }

    fun setColorIdx(colorIdx: Int) {
        // Index 2 selects white; every other index, including unknown ones, selects black.
        val fontColor : Int = if (colorIdx == 2) {
            Color.WHITE
        } else {
            Color.BLACK
        }
        setFontColor(fontColor)
    }

    fun setShadow(shadow: Boolean) {
        LyricUtils.setShadow(shadow, mTextPaint)
    }


    override fun onAnimationUpdate(animation: ValueAnimator) {
        postInvalidate()
    }

    fun setLyric(text: String) {
        mClearFlag = true
        invalidateTextPaintAndMeasurements(text)
        // Picks a value from 0 to 3 after measuring; drawText enters the text from below for 0,
        // from the right for 1, from above for 2 and from the left for 3.
        mDirection = Random.nextInt(4)
        // Cancelling before start makes a new lyric begin from the full offset instead of
        // continuing the previous run.
        mValueAnimator.cancel()
        mClearFlag = false
        mValueAnimator.start()
    }

    private fun invalidateTextPaintAndMeasurements(content: String) {
        mLines.clear()
        mLinesRect.clear()
        mLinesMinRect.clear()

        val lines = LyricUtils.splitLyricToMultiline(content, mLimitWidth, mTextPaint)

        mTextHeightTotal = 0f
        for (line in lines) {
            val lineStr = LyricUtils.arrToString(line)
            mLines.add(lineStr)
            mLinesRect.add(RectF())
            val rect = Rect()
            mLinesMinRect.add(rect)
            mTextPaint.getTextBounds(lineStr, 0, lineStr.length, rect)
            mTextHeightTotal += rect.height()
        }

        mTextHeightTotal += (mLineSpace * (mLines.size - 1))

        // Lines are centred vertically in a fixed 800-pixel band and lifted by 20, so a total
        // height of 200 puts the first line's top at 280.
        var heightEachLine = (800 - mTextHeightTotal) / 2 - 20f

        mTextMaxWidth = 0f
        mLines.indices.forEach { index ->
            val currentTextWidth = mLinesMinRect[index].width().toFloat()
            val currentTextHeight = mLinesMinRect[index].height().toFloat()

            if (currentTextWidth > mTextMaxWidth) {
                mTextMaxWidth = currentTextWidth
            }

            val r = mLinesRect[index]
            // Horizontal centring uses the view width at the moment setLyric runs; the rectangles
            // are not recomputed later.
            val hspan = (width - currentTextWidth) / 2
            r.left = hspan
            r.right = r.left + currentTextWidth
            r.top = heightEachLine
            // Each line's rectangle ends one line space below its glyphs, so the next line starts
            // there.
            r.bottom = r.top + currentTextHeight + mLineSpace
            heightEachLine = r.bottom
        }
    }

    fun stop() {
        mClearFlag = true
        mValueAnimator.cancel()
        mLines.clear()
        mLinesRect.clear()
        mLinesMinRect.clear()
        postInvalidate()
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        if (mClearFlag) {
            return
        }
        if (canvas != null) {
            canvas.save()
            drawText(canvas)
            canvas.restore()
        }
    }

    fun drawText(canvas: Canvas) {
        // The animator value runs from 1 down to 0 and scales both the slide and the fade; with
        // mInitAlpha 60 and a value of 0.5, the paint alpha is 60 + 82 = 142.
        val params = mValueAnimator.animatedValue as Float
        var translateX = 0f
        var translateY = 0f
        when (mDirection) {
            0 -> {
                // The offset is the side's spacing plus half the text extent, scaled by the
                // animator value; with spacing 400 and a text height of 100, the text starts 450
                // pixels down and ends at 0.
                translateY = params * (mTextTopSpacing + (mTextHeightTotal / 2))
            }

            1 -> {
                translateX = params * (mTextRightSpacing + (mTextMaxWidth / 2))
            }

            2 -> {
                translateY = -params * (mTextBottomSpacing + (mTextHeightTotal / 2))
            }

            3 -> {
                translateX = -params * (mTextLeftSpacing + (mTextMaxWidth / 2))
            }
        }
        /**
         * 透明度随动画从 mInitAlpha 渐变到 225
         */
        mTextPaint.alpha = mInitAlpha + ((225 - mInitAlpha) * (1 - params)).toInt()
        // getTextBounds reports top relative to the baseline, normally as a negative value, so
        // adding its absolute value puts the glyph tops on the rectangle's top.
        mLines.forEachIndexed { index, line ->
            canvas.drawText(
                line,
                mLinesRect[index].left + translateX,
                mLinesRect[index].top + abs(mLinesMinRect[index].top) + translateY,
                mTextPaint
            )
        }
    }
}
