/*
 * Draws a lyric string as wrapped, centered lines that are revealed character by character behind
 * an animated square cursor. setLyric splits the text with LyricUtils and gives each line a RectF.
 * It then builds three animators per line: a short intro that shuffles quarter squares of the
 * cursor, and, once that ends, a sweep across the line plus an endless drift. Every animator
 * reports to onAnimationUpdate, which rebuilds cursor paths, advances the revealed-character
 * counts and posts a redraw that onDraw paints from the shared per-line lists. Those lists are
 * index-aligned: setLyric rebuilds them all together and stop clears them all.
 */
package com.ralroza.lyricmusic.view.lyric

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.text.TextPaint
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator
import com.ralroza.lyricmusic.common.LyricOffsetType
import com.ralroza.lyricmusic.common.LyricTypeSize
import com.ralroza.lyricmusic.manager.LyricFontManager
import java.util.TreeSet
import timber.log.Timber

/**
 * Registers itself as the update listener of every animator made in setLyric, so each frame of any
 * line's animators runs onAnimationUpdate.
 */
class LyricTypeView : View, ValueAnimator.AnimatorUpdateListener {

    companion object {
        private const val sFontSize = 60.0f
        private const val sFontColor = Color.WHITE

        private const val sLineSpace = 10.0f

        /**
         * Shared by all instances; layout adds it to the top of the text block when it is greater
         * than zero.
         */
        private var sMarginTop = 0

        /**
         * Shared by all instances; layout adds it to the centering numerator, so the lines move
         * right by half of this value.
         */
        private var sMarginLeft = 0

        /**
         * Maximum line width passed to the line splitter; because it is shared, a setLyricOffset
         * call affects every instance laid out afterwards.
         */
        private var limitWidth = 768.0f

        /**
         * These margins and limitWidth are shared by all instances. Each constructor resets
         * limitWidth to LyricTypeSize.limitWidth only while no offset margins are set. Other
         * offset types leave the current values unchanged.
         */
        fun setLyricOffset(type: LyricOffsetType) {
            when (type) {
                LyricOffsetType.NONE -> {
                    sMarginTop = 0
                    sMarginLeft = 0
                    limitWidth = LyricTypeSize.limitWidth
                }
                LyricOffsetType.DOWN -> {
                    sMarginTop = LyricTypeSize.offsetDown
                    sMarginLeft = 0
                    limitWidth = LyricTypeSize.offsetLimitWidth
                }
                LyricOffsetType.RIGHT -> {
                    sMarginTop = 0
                    sMarginLeft = 280
                    limitWidth = 600.0f
                }
                else -> {}
            }
        }
    }

    /**
     * Created in init; it draws the text and, with cursorColor, the cursor paths, so drawText
     * resets its color each frame.
     */
    private lateinit var textPaint: TextPaint

    private lateinit var shadowPaint: TextPaint
    private var mShadowFlag = false

    private var fontColor = sFontColor

    /**
     * Refreshed from LyricUtils in init and in setShadow.
     */
    private var shadowColor = LyricUtils.getShadowColor()

    private var fontSize = sFontSize

    private var lineSpace = sLineSpace

    /**
     * Set during layout to descent minus ascent; also used as the step between lines.
     */
    private var textHeight: Float = 0f

    private var cursorColor = Color.parseColor("#FFFF0000")

    private var shadowCursor = LyricUtils.getShadowColor()

    /**
     * Side of the square cursor, set to fontSize during layout; half of it is the side of each
     * quarter square in the intro animation.
     */
    private var cursorWHeight: Float = 0f

    /**
     * The lists below hold one entry per line with matching indexes; stop clears them all and
     * setLyric refills them all.
     */
    private var lines = ArrayList<String>()
    /**
     * 0 while the line's intro animator runs, 1 once it has ended; lines still at 0 draw no text.
     */
    private var linesSteps = ArrayList<Int>()
    /**
     * Number of leading characters of the line drawn so far; textUpdate never lets it exceed the
     * line length.
     */
    private var linesWordIndex = ArrayList<Int>()
    /**
     * Line bounds from layout; the minimum-gap pass may push right past the text's measured end.
     */
    private var linesRectFs = ArrayList<RectF>()

    private var cursorStep1Animators = ArrayList<ValueAnimator>()
    private var cursorStep2Animators = ArrayList<ValueAnimator>()

    private var motionAnimators = ArrayList<ValueAnimator>()

    private var cursorPaths = ArrayList<Path>()
    private var mLyric: String = ""

    /**
     * Integer right edges already placed in the current layout, searched with floor and ceiling to
     * keep them apart.
     */
    private var rightSet = TreeSet<Int>()

    /**
     * Pixel distance that right edges must keep from one another; 0 skips the spacing pass.
     */
    private var minGap: Int = 200

    /**
     * While true, onDraw paints nothing; stop sets it and setLyric clears it.
     */
    private var clearFlag = false

    /**
     * Starts at -1, so the first call with any other index applies a typeface.
     */
    private var fontIdx = -1

    fun setFontIdx(idx: Int) {
        if (idx != fontIdx) {
            fontIdx = idx
            Timber.d("NOVA fontIdx[$fontIdx]")

            // Lines already laid out keep the widths measured with the old typeface until the next
            // setLyric.
            textPaint.typeface = LyricFontManager.getTypeface(idx)
            shadowPaint.typeface = LyricFontManager.getTypeface(idx)
        }
    }

    private fun setFontColor(color: Int) {
        fontColor = color
        // Masking keeps the RGB and caps alpha at 0x88; white 0xFFFFFFFF becomes 0x88FFFFFF, about
        // 53% opacity.
        cursorColor = color and 0x88ffffff.toInt()
    }

    fun setColorIdx(idx: Int) {
        // Index 2 selects white and every other index black; drawText applies the new color on the
        // next frame.
        setFontColor(
            when (idx) {
                2 -> Color.WHITE
                else -> Color.BLACK
            }
        )
    }

    fun setShadow(shadow: Boolean) {
        mShadowFlag = shadow
        // The mask caps the shadow cursor alpha at 0x55, so an opaque shadow color draws its
        // cursor at about 33% opacity.
        shadowCursor = LyricUtils.getShadowColor() and 0x55ffffff
        shadowColor = LyricUtils.getShadowColor()
    }

    constructor(context: Context) : super(context) {
        // Font size and minGap are read before init so both paints are built at that size.
        fontSize = LyricTypeSize.fontSize
        if (sMarginTop == 0 && sMarginLeft == 0)
            limitWidth = LyricTypeSize.limitWidth
        minGap = LyricTypeSize.minGap
        init(null, 0)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        fontSize = LyricTypeSize.fontSize
        if (sMarginTop == 0 && sMarginLeft == 0)
            limitWidth = LyricTypeSize.limitWidth
        minGap = LyricTypeSize.minGap
        init(attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        fontSize = LyricTypeSize.fontSize
        if (sMarginTop == 0 && sMarginLeft == 0)
            limitWidth = LyricTypeSize.limitWidth
        minGap = LyricTypeSize.minGap
        init(attrs, defStyle)
    }

    /**
     * Builds both paints at the size read in the constructor; the shadow colors are fetched from
     * LyricUtils here.
     */
    private fun init(attrs: AttributeSet?, defStyle: Int) {
        cursorColor = fontColor and 0x88ffffff.toInt()
        textPaint = TextPaint().apply {
            color = fontColor
            textSize = fontSize
        }

        shadowColor = LyricUtils.getShadowColor()
        shadowCursor = shadowColor and 0x55ffffff
        shadowPaint = TextPaint().apply {
            color = shadowColor
            textSize = fontSize
        }
    }

    fun stop() {
        // Step-1 animators are cancelled first: cancelling a running animator also calls its end
        // listener, which starts that line's sweep and drift, and the next two loops then cancel
        // those.
        for (a in cursorStep1Animators) a.cancel()
        for (a in cursorStep2Animators) a.cancel()
        for (a in motionAnimators) a.cancel()
        lines.clear()
        linesSteps.clear()
        linesWordIndex.clear()
        cursorPaths.clear()
        linesRectFs.clear()
        cursorStep1Animators.clear()
        cursorStep2Animators.clear()
        motionAnimators.clear()
        clearFlag = true
        // The flag set above makes the next draw blank.
        postInvalidate()
    }

    fun setLyric(content: String) {
        // Layout appends to the line lists, so stop must empty them first.
        stop()
        mLyric = content
        invalidateTextPaintAndMeasurements(content)
        for (i in 0 until lines.size) {
            val cursorAnimator =
                ValueAnimator.ofFloat(0f, 3 * cursorWHeight / 2)
            cursorAnimator.duration = 350
            cursorAnimator.addUpdateListener(this)
            cursorAnimator.interpolator = LinearInterpolator()
            cursorAnimator.repeatCount = 0

            val motionRectF = linesRectFs[i]

            // Sweeps across the line's rect; if the spacing pass widened the rect, the sweep runs
            // past the last character.
            val cursorAnimator2 =
                ValueAnimator.ofFloat(
                    motionRectF.left,
                    motionRectF.left + motionRectF.width()
                )
            cursorAnimator2.interpolator = FastOutSlowInInterpolator()
            cursorAnimator2.duration = 1000
            cursorAnimator2.addUpdateListener(this)

            // Drifts 0 to 700 px over 70 s and jumps back to 0 on each repeat; the value is added
            // to the cursor x and subtracted from the text x.
            val motionAnimator =
                ValueAnimator.ofFloat(0f, 700f)
            motionAnimator.addUpdateListener(this)
            motionAnimator.duration = 70000
            motionAnimator.interpolator = LinearOutSlowInInterpolator()
            motionAnimator.repeatCount = ValueAnimator.INFINITE
            motionAnimator.repeatMode = ValueAnimator.RESTART

            cursorStep1Animators.add(cursorAnimator)
            cursorStep2Animators.add(cursorAnimator2)
            motionAnimators.add(motionAnimator)

            cursorAnimator.addListener(object : Animator.AnimatorListener {

                override fun onAnimationStart(animation: Animator) {
                }

                // The line switches to step 1 before the sweep and drift start, so cursorUpdate
                // and drawText switch to their step-1 behavior.
                override fun onAnimationEnd(animation: Animator) {
                    linesSteps[i] = 1
                    cursorAnimator2.start()
                    motionAnimator.start()
                }

                override fun onAnimationCancel(animation: Animator) {
                }

                override fun onAnimationRepeat(animation: Animator) {
                }
            })
        }

        // These entries must exist before the animators start at the next loop, since the update
        // callbacks index them.
        for (i in 0 until lines.size) {
            linesSteps.add(0)
            linesWordIndex.add(0)
        }

        for (a in cursorStep1Animators) a.start()

        // Cleared only after the lists are filled and the intro animators started.
        clearFlag = false
    }

    /**
     * For a line in step 0 the path is rebuilt only when the calling animator is that line's intro
     * animator. The call then returns, so later lines are refreshed by their own animators'
     * callbacks.
     */
    private fun cursorUpdate(animation: ValueAnimator) {
        for (i in 0 until lines.size) {
            val cursorPath = cursorPaths[i]
            // Side of each quarter square; with cursorWHeight 60 it is 30.
            val curOBound = cursorWHeight / 2

            val motionRectF = linesRectFs[i]

            if (linesSteps[i] == 0) {
                if (animation.equals(cursorStep1Animators[i])) {
                    val distance = (animation.animatedValue as Float)

                    cursorPath.reset()

                    val curRectF = RectF()
                    curRectF.left = motionRectF.left
                    curRectF.top = motionRectF.top

                    curRectF.bottom = curRectF.top + cursorWHeight
                    curRectF.right = curRectF.left + cursorWHeight

                    val cursorRectF = RectF()
                    // Phase 1, with curOBound 30 and distance 0 to 30: one quarter rises in the
                    // left column from top+30 to top, while the other drops in the right column
                    // from top to top+30.
                    if (distance < curOBound) {
                        cursorRectF.top = curRectF.top + curOBound - distance
                        cursorRectF.left = curRectF.left
                        cursorRectF.bottom = cursorRectF.top + curOBound
                        cursorRectF.right = cursorRectF.left + curOBound
                        cursorPath.addRect(
                            cursorRectF,
                            Path.Direction.CW
                        )

                        cursorRectF.top = curRectF.top + curOBound - distance
                        cursorRectF.left = curRectF.left
                        cursorRectF.bottom = cursorRectF.top + curOBound
                        cursorRectF.right = cursorRectF.left + curOBound
                        cursorPath.addRect(
                            cursorRectF,
                            Path.Direction.CW
                        )

                        cursorRectF.top = curRectF.top + distance
                        cursorRectF.left = curRectF.left + curOBound
                        cursorRectF.bottom = cursorRectF.top + curOBound
                        cursorRectF.right = cursorRectF.left + curOBound
                        cursorPath.addRect(
                            cursorRectF,
                            Path.Direction.CW
                        )

                        cursorRectF.top = curRectF.top + distance
                        cursorRectF.left = curRectF.left + curOBound
                        cursorRectF.bottom = cursorRectF.top + curOBound
                        cursorRectF.right = cursorRectF.left + curOBound
                        cursorPath.addRect(
                            cursorRectF,
                            Path.Direction.CW
                        )
                    } else if (distance < 2 * curOBound) {

                        cursorRectF.top = curRectF.top
                        cursorRectF.left =
                            (curRectF.left + distance - curOBound)
                        cursorRectF.bottom = cursorRectF.top + curOBound
                        cursorRectF.right = cursorRectF.left + curOBound
                        cursorPath.addRect(
                            cursorRectF,
                            Path.Direction.CW
                        )

                        cursorRectF.top = curRectF.top
                        cursorRectF.left =
                            (curRectF.left + distance - curOBound)
                        cursorRectF.bottom = cursorRectF.top + curOBound
                        cursorRectF.right = cursorRectF.left + curOBound
                        cursorPath.addRect(
                            cursorRectF,
                            Path.Direction.CW
                        )

                        cursorRectF.top = curRectF.top + curOBound
                        cursorRectF.left =
                            (curRectF.left + curOBound - (distance - curOBound))
                        cursorRectF.bottom = cursorRectF.top + curOBound
                        cursorRectF.right = cursorRectF.left + curOBound
                        cursorPath.addRect(
                            cursorRectF,
                            Path.Direction.CW
                        )

                        cursorRectF.top = curRectF.top + curOBound
                        cursorRectF.left =
                            (curRectF.left + curOBound - (distance - curOBound))
                        cursorRectF.bottom = cursorRectF.top + curOBound
                        cursorRectF.right = cursorRectF.left + curOBound
                        cursorPath.addRect(
                            cursorRectF,
                            Path.Direction.CW
                        )
                    } else if (distance < 3 * curOBound) {
                        cursorRectF.top =
                            (curRectF.top + distance - 2 * curOBound)
                        cursorRectF.left = curRectF.left + curOBound
                        cursorRectF.bottom = cursorRectF.top + curOBound
                        cursorRectF.right = cursorRectF.left + curOBound
                        cursorPath.addRect(
                            cursorRectF,
                            Path.Direction.CW
                        )

                        cursorRectF.top =
                            (curRectF.top + curOBound - (distance - 2 * curOBound))
                        cursorRectF.left = curRectF.left
                        cursorRectF.bottom = cursorRectF.top + curOBound
                        cursorRectF.right = cursorRectF.left + curOBound
                        cursorPath.addRect(
                            cursorRectF,
                            Path.Direction.CW
                        )

                        cursorRectF.top = curRectF.top
                        cursorRectF.left = curRectF.left + curOBound
                        cursorRectF.bottom = cursorRectF.top + curOBound
                        cursorRectF.right = cursorRectF.left + curOBound
                        cursorPath.addRect(
                            cursorRectF,
                            Path.Direction.CW
                        )

                        cursorRectF.top = curRectF.top + curOBound
                        cursorRectF.left = curRectF.left
                        cursorRectF.bottom = cursorRectF.top + curOBound
                        cursorRectF.right = cursorRectF.left + curOBound
                        cursorPath.addRect(
                            cursorRectF,
                            Path.Direction.CW
                        )
                    }
                    return
                }
            } else if (linesSteps[i] == 1) {

                // Step 1 draws one full square at the sweep position plus the drift.
                cursorPath.reset()

                val cursorRectF = RectF()
                val distance = (cursorStep2Animators[i].animatedValue as Float)

                val distanceH = (motionAnimators[i].animatedValue as Float)
                val cursorSetX = distance + distanceH

                cursorRectF.left = cursorSetX
                cursorRectF.top = motionRectF.top
                cursorRectF.bottom = cursorRectF.top + cursorWHeight
                cursorRectF.right = cursorRectF.left + cursorWHeight
                cursorPath.addRect(
                    cursorRectF,
                    Path.Direction.CW
                )
            }
        }

    }

    /**
     * Reveals at most one more character per call for each line in step 1. It compares the cursor
     * x with the width of the next prefix.
     */
    private fun textUpdate(animation: ValueAnimator) {
        for (i in 0 until lines.size) {
            if (linesSteps[i] == 1) {
                val distanceH = (motionAnimators[i].animatedValue as Float)
                val distance = (cursorStep2Animators[i].animatedValue as Float)
                val posAimX = distance + distanceH

                val line = lines[i]
                if (linesWordIndex[i] + 1 <= line.length) {
                    val subStr = line.substring(0, linesWordIndex[i] + 1)
                    val width = textPaint.measureText(subStr)

                    // The next character shows once the cursor reaches left + prefix width - half
                    // the cursor - drift. With left 100, prefix 40, cursor 60 and drift 0 the
                    // threshold is 70, so the sweep, which starts at 100, passes it on its first
                    // frame.
                    if (posAimX >= linesRectFs[i].left + width - cursorWHeight / 2 - distanceH) {
                        linesWordIndex[i] = linesWordIndex[i] + 1
                    }
                }
            }
        }
    }

    /**
     * The cursor path is rebuilt before the text count so both reflect the same animator values,
     * then a redraw is posted.
     */
    override fun onAnimationUpdate(animation: ValueAnimator) {
        cursorUpdate(animation)
        textUpdate(animation)
        postInvalidate()
    }

    private fun invalidateTextPaintAndMeasurements(content: String) {
        val newLines = LyricUtils.splitLyricToMultiline(content, limitWidth, textPaint)
        for (line in newLines) {
            lines.add(LyricUtils.arrToString(line))
        }

        textHeight = (textPaint.fontMetrics.descent - textPaint.fontMetrics.ascent)
        for (i in 0 until lines.size) {
            val cursorPath = Path()
            val motionRectF = RectF()

            cursorPaths.add(cursorPath)
            linesRectFs.add(motionRectF)
        }

        // Two lines with textHeight 70 and lineSpace 10 give 150.
        val allHeight = lines.size * textHeight + (lines.size - 1) * lineSpace
        // Uses the view height at the time of the call; the block is centered vertically.
        var contentTop = (height - allHeight) / 2

        // With a top margin and content that fits, the block starts at the margin, or lower when
        // less room is left, then moves up 10 px. Height 400, block 150, margin 100 gives 100,
        // then 90.
        if (sMarginTop > 0) {
            if (allHeight < height) {
                contentTop = if ((height - allHeight) > sMarginTop) {
                    sMarginTop.toFloat()
                } else {
                    height - allHeight
                }
                contentTop -= 10
            }
        }

        cursorWHeight = fontSize

        for (i in 0 until lines.size) {
            val width = textPaint.measureText(lines[i])
            val motionRectF = linesRectFs[i]
            // Centers the line horizontally, then moves it right by half of sMarginLeft; uses the
            // view width at the time of the call.
            motionRectF.left = (this.width - width + sMarginLeft) / 2
            motionRectF.right = motionRectF.left + width
            // Line i starts i steps of textHeight + lineSpace below contentTop.
            motionRectF.top = (i * (textHeight + lineSpace)) + contentTop
            motionRectF.bottom = motionRectF.top + textHeight
        }

        // 间距最小设置
        if (minGap != 0) {
            // Each right edge moves right by half of minGap until its nearest placed neighbors on
            // both sides are more than minGap away. With minGap 200, a placed 500 and a new 560,
            // it goes to 660, then 760, and stops because 260 > 200.
            rightSet.clear()
            for (rect in linesRectFs) {

                var tempX = rect.right

                while (rightSet.isNotEmpty()) {
                    val floor = rightSet.floor(tempX.toInt())
                    val ceil = rightSet.ceiling(tempX.toInt())
                    if ((floor === null || tempX - floor > minGap) &&
                        (ceil === null || ceil - tempX > minGap)
                    ) break

                    tempX += (minGap / 2)
                }

                rightSet.add(tempX.toInt())
                rect.right = tempX
            }
        }
    }

    private fun drawCursor(canvas: Canvas) {
        if (mShadowFlag) {
            shadowPaint.color = shadowCursor

            // The shadow pass is offset by (2, 2) inside save and restore, so the main pass draws
            // unshifted.
            canvas.save()
            canvas.translate(2.0f, 2.0f)

            for (i in 0 until lines.size) {
                cursorPaths[i].let {
                    canvas.drawPath(it, shadowPaint as Paint)
                }
            }

            canvas.restore()
        }

        // Changing textPaint's color here is safe because drawText sets it back to fontColor
        // before drawing text.
        textPaint.color = cursorColor
        for (i in 0 until lines.size) {
            cursorPaths[i].let {
                canvas.drawPath(it, textPaint as Paint)
            }
        }
    }

    private fun drawText(canvas: Canvas) {
        textPaint.color = fontColor
        shadowPaint.color = shadowColor
        for (i in 0 until lines.size) {
            // Only lines whose intro has ended draw their revealed prefix, shifted left by the
            // drift.
            if (linesSteps[i] == 1) {
                val distanceH = (motionAnimators[i].animatedValue as Float)
                if (mShadowFlag)
                    canvas.drawText(
                        lines[i].substring(0, linesWordIndex[i]),
                        linesRectFs[i].left - distanceH + 2f,
                        linesRectFs[i].bottom - (textHeight - fontSize) + 2f,
                        shadowPaint as Paint
                    )
                // The baseline sits textHeight - fontSize above the rect bottom; with textHeight
                // 70 and fontSize 60 that is 10 px.
                canvas.drawText(
                    lines[i].substring(0, linesWordIndex[i]),
                    linesRectFs[i].left - distanceH,
                    linesRectFs[i].bottom - (textHeight - fontSize),
                    textPaint as Paint
                )
            }
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Set by stop, so nothing is drawn between stop and the next setLyric.
        if (clearFlag) return

        drawText(canvas)
        // The cursor is drawn after the text, so it covers the characters it overlaps.
        drawCursor(canvas)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Resumes the animators paused on detach.
        for (a in cursorStep1Animators) a.resume()
        for (a in cursorStep2Animators) a.resume()
        for (a in motionAnimators) a.resume()
    }

    override fun onDetachedFromWindow() {
        // Pauses all animators while off-window; reattaching resumes them.
        for (a in cursorStep1Animators) a.pause()
        for (a in cursorStep2Animators) a.pause()
        for (a in motionAnimators) a.pause()
        super.onDetachedFromWindow()
    }
}
