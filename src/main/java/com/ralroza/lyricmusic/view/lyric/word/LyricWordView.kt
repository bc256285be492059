/*
 * Lays out a lyric one character at a time and animates the characters flying in from the right
 * into a centred resting layout, one row for up to five characters and two rows beyond that. Three
 * parallel lists hold each character's start pose, resting pose and current drawn pose. setLyric
 * stops any running animation, builds the layout from the view's current width and height, then
 * starts two animators. The short decelerating one moves and untilts the current pose from start
 * to rest, and the long linear one makes the whole line drift left. onDraw paints only the current
 * poses and skips everything after stop.
 */
package com.ralroza.lyricmusic.view.lyric.word

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.text.TextPaint
import android.util.AttributeSet
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator

import com.ralroza.lyricmusic.manager.LyricFontManager
import com.ralroza.lyricmusic.view.lyric.LyricUtils

class LyricWordView : View, ValueAnimator.AnimatorUpdateListener {
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    /**
     * Gap added between the two rows in the two-row layout; nothing here changes it from zero, so
     * the rows touch.
     */
    private var spaceHeight = 0f

    // A TextPaint object for rendering text
    private lateinit var textPaint: TextPaint
    /**
     * Same index in all three lists is the same character: start pose, resting pose, and
     * interpolated pose that onDraw paints.
     */
    private var startLine = ArrayList<KWord>()
    private var midLine = ArrayList<KWord>()
    private var curLine = ArrayList<KWord>()

    private var animator: ValueAnimator? = null
    private var motionAnimator: ValueAnimator? = null
    private var motionDx = 0f

    private var clearFlag = false
    /**
     * Fixed at -1, so setFontIdx applies a typeface for any index except -1.
     */
    private val fontIdx = -1
    private var fontColor = Color.WHITE
    private var fontSize = sFontSize

    fun setFontIdx(idx: Int) {
        if (idx != fontIdx) {
            val tf = LyricFontManager.getTypeface(idx)
            textPaint.typeface = tf
        }
    }

    private fun setFontColor(color: Int) {
        this.fontColor = color
        textPaint.color = fontColor
    }

    fun setColorIdx(idx: Int) {
        // Only index 2 gives white; every other index gives black.
        val fontColor = if (idx == 2) {
            Color.WHITE
        } else {
            Color.BLACK
        }
        setFontColor(fontColor)
    }

    fun setShadow(shadow: Boolean) {
        LyricUtils.setShadow(shadow, textPaint)
    }

    init {
        val textPaint = TextPaint().apply {
            // Set the text color to white.
            color = fontColor
            // Starting size only; each KWord sets the paint to its own size before measuring or
            // drawing.
            textSize = fontSize
        }
        this.textPaint = textPaint
    }

    fun stop() {
        this.animator?.cancel()
        this.motionAnimator?.cancel()
        startLine.clear()
        midLine.clear()
        curLine.clear()
        // Makes onDraw skip drawing until setLyric clears it again.
        clearFlag = true
        postInvalidate()
    }

    fun setLyric(content: String) {
        stop()
        invalidateTextPaintAndMeasurements(content)

        // The drift range is half the view width, so before the view has a width the line does not
        // drift.
        motionAnimator = ValueAnimator.ofFloat(0f, 1f * width / 2).apply {
            repeatCount = 0
            duration = 40000
            interpolator = LinearInterpolator()
            addUpdateListener(this@LyricWordView)
            start()
        }
        animator = ValueAnimator.ofFloat(0f, 1000f).apply {
            repeatCount = 0
            duration = 1500
            interpolator = DecelerateInterpolator()
            addUpdateListener(this@LyricWordView)
            start()
        }
        clearFlag = false
    }

    private fun invalidateTextPaintAndMeasurements(content: String) {
        val mutilLine = content.length > 5
        // Example: "abcdefg" has length 7, so it is two rows, breakPoint is 4, characters 0 to 3
        // form row one and 4 to 6 row two, with the x cursor reset after index 3.
        val breakPoint = content.length / 2 + 1
        var cumulateX = 0f
        for (i in content.indices) {
            val wordMid = KWord(content.substring(i, i + 1))
            val wordStart = KWord(content.substring(i, i + 1))
            val word = KWord(content.substring(i, i + 1))
            // The three copies share wordMid's random size and tilt, and are measured after
            // copying so their boxes match that size.
            wordStart.fontSize = wordMid.fontSize
            wordStart.rotation = wordMid.rotation
            word.fontSize = wordMid.fontSize
            word.rotation = wordMid.rotation
            wordMid.updateRect(cumulateX, 0f, textPaint)
            wordStart.updateRect(cumulateX, 0f, textPaint)
            word.updateRect(cumulateX, 0f, textPaint)
            cumulateX += wordMid.rect.width()
            if (mutilLine && i == breakPoint - 1) {
                cumulateX = 0f
            }
            midLine.add(wordMid)
            startLine.add(wordStart)
            curLine.add(word)
        }
        var centerLineLength = 0f
        // For two rows this sums only row one, so horizontal centring uses row one's width for
        // both rows.
        for (i in midLine.indices) {
            centerLineLength += midLine[i].rect.width()
            if (mutilLine && i == breakPoint - 1) {
                break
            }
        }
        if (mutilLine) {
            var maxHeight1 = 0f
            var maxHeight2 = 0f
            for (i in midLine.indices) {
                if (i < breakPoint) {
                    if (maxHeight1 < midLine[i].rect.height()) {
                        maxHeight1 = midLine[i].rect.height()
                    }
                } else {
                    if (maxHeight2 < midLine[i].rect.height()) {
                        maxHeight2 = midLine[i].rect.height()
                    }
                }
            }
            // Centres vertically: the rows' tallest heights are subtracted from the view height
            // and half the rest goes above. Each row's characters share a bottom edge.
            val remainSpace = height - (maxHeight1 + maxHeight2)
            val top = remainSpace / 2f
            val left = ((width - centerLineLength) / 2f)
            for (i in midLine.indices) {
                val word = midLine[i]
                if (i < breakPoint) {
                    word.rect.bottom = top + maxHeight1
                    word.rect.top = word.rect.bottom - word.textHeight
                    word.rect.offset(left, 0f)
                } else {
                    word.rect.bottom = top + maxHeight1 + spaceHeight + maxHeight2
                    word.rect.top = word.rect.bottom - word.textHeight
                    word.rect.offset(left, 0f)
                }
            }
        } else {
            var maxHeight1 = 0f
            for (i in midLine.indices) {
                if (maxHeight1 < midLine[i].rect.height()) {
                    maxHeight1 = midLine[i].rect.height()
                }
            }
            val remainSpace = height - (maxHeight1)
            val top = remainSpace / 2f
            val left = width - centerLineLength
            for (i in midLine.indices) {
                val word = midLine[i]
                word.rect.bottom = top + maxHeight1
                word.rect.top = word.rect.bottom - word.textHeight
                word.rect.offset(left / 2, 0f)
            }
        }

        for (i in startLine.indices) {
            // curLine starts at the resting box and takes its tilt from midLine before midLine's
            // tilt is zeroed below.
            startLine[i].rect.set(midLine[i].rect)
            curLine[i].rect.set(midLine[i].rect)
            curLine[i].rotation = midLine[i].rotation
        }

        for (i in startLine.indices) {
            // Example: width 1000, resting left 200 gives dx 840 and a start left of 1040, just
            // past the right edge. Even indices start one text height higher and odd ones one
            // lower.
            val dx = width - midLine[i].rect.left * 0.8f
            val dy = if (i % 2 == 0) {
                -midLine[i].textHeight
            } else {
                midLine[i].textHeight
            }
            startLine[i].rect.offset(dx, dy)
        }
        for (i in midLine.indices) {
            // Resting poses are upright, so the fly-in rotates each character from its random tilt
            // to zero.
            midLine[i].rotation = 0f
        }
    }

    override fun onAnimationUpdate(animation: ValueAnimator) {
        if (animation == animator) {
            for (i in startLine.indices) {
                val time = animation.animatedValue as Float
                // animatedValue runs 0 to 1000, so per-unit steps are the difference divided by
                // 1000 and the current pose reaches rest at 1000. Example: start left 1040, rest
                // 200 gives -0.84 per unit, so x is 620 at 500.
                val deltaDegree = (midLine[i].rotation - startLine[i].rotation) / 1000f
                val deltaX = (midLine[i].rect.left - startLine[i].rect.left) / 1000f
                val deltaY = (midLine[i].rect.top - startLine[i].rect.top) / 1000f
                curLine[i].rotation = startLine[i].rotation + deltaDegree * time
                val x =
                    startLine[i].rect.left + deltaX * time
                val y = startLine[i].rect.top + deltaY * time
                curLine[i].rect.offsetTo(x, y)
            }
        } else if (animation == motionAnimator) {
            // Stored only; onDraw passes it negated, so the line slides left by up to half the
            // width over 40 seconds.
            motionDx = animation.animatedValue as Float
        }
        postInvalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (clearFlag) {
            return
        }
        // Draw the text.
        for (i in curLine.indices) {
            val word = curLine[i]
            word.draw(canvas, textPaint, -motionDx)
        }
    }

    companion object {
        private const val sFontSize = 60f
        private const val sLineSpace = 0f
    }
}
