/*
 * One character of lyric text that picks a random font size and tilt when built, measures its box
 * with a shared TextPaint, and draws itself rotated about the box centre; updateRect must run
 * before draw, which reads the rect it sets.
 */
package com.ralroza.lyricmusic.view.lyric.word

import android.graphics.Canvas
import android.graphics.RectF
import android.text.TextPaint

import java.util.Random

class KWord(text: String) {
    var text = ""

    var fontSize = randomFontSize()
    var rotation = randomDegree()
    var textWidth = 0f
    var textHeight = 0f
    var rect = RectF()
    private val rectTemp = RectF()

    /**
     * Sets the paint to this word's size first, so width and height (descent minus ascent) are
     * measured at that size; the box is anchored at the given top-left.
     */
    fun updateRect(xLeft: Float, yTop: Float, textPaint: TextPaint) {
        textPaint.textSize = fontSize
        textHeight = textPaint.fontMetrics.descent - textPaint.fontMetrics.ascent
        textWidth = textPaint.measureText(this.text)
        rect.left = xLeft
        rect.top = yTop
        rect.bottom = rect.top + textHeight
        rect.right = rect.left + textWidth
    }

    fun draw(canvas: Canvas, textPaint: TextPaint, motionDx: Float) {
        canvas.save()
        textPaint.textSize = fontSize
        // Works on a copy so the horizontal drift never changes the stored layout; the box bottom
        // serves as the text baseline.
        rectTemp.set(rect)
        rectTemp.offset(motionDx, 0f)
        canvas.rotate(rotation, rectTemp.centerX(), rectTemp.centerY())
        canvas.drawText(text, rectTemp.left, rectTemp.bottom, textPaint)
        canvas.restore()
    }

    private fun randomDegree(): Float {
        // Gives 50 to 59 degrees when the random int is even, and -50 to -59 otherwise.
        val mode = if (Random().nextInt() % 2 == 0) {
            Random().nextInt(10) + 50f
        } else {
            -(Random().nextInt(10) + 50f)
        }
        return mode
    }

    private fun randomFontSize(): Float {
        val idx = Random().nextInt(sFontSizeArr.size)
        return sFontSizeArr[idx]
    }

    companion object {
        private val sFontSizeArr = arrayOf(160f, 160f, 160f, 200f, 160f)
    }

    init {
        this.text = text
    }
}
