/*
 * Draws song lyrics as a strip of lines that drifts leftward: each setLyric call appends a
 * CRLLine, and onDraw shifts the whole canvas left by an offset built from two animators. The
 * repeating global animator adds a slow, continuous drift based on its elapsed play time. The
 * line-in animator's value grows by LINE_DURATION for each new line, adding an eased jump. Both
 * animators only trigger redraws; mClearFlag blanks the view between stop and the next setLyric,
 * and a font change replays the current lyric while briefly ignoring later ones.
 */
package com.ralroza.lyricmusic.view.lyric.rtl

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PointF
import android.text.TextPaint
import android.util.AttributeSet
import android.view.View
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator
import com.ralroza.lyricmusic.manager.LyricFontManager
import com.ralroza.lyricmusic.view.lyric.LyricUtils

class LyricRightToLeftView : View, ValueAnimator.AnimatorUpdateListener {

    constructor(context: Context) : super(context) {
        init(null, 0)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        init(attrs, defStyle)
    }

    /**
     * 全局的动画
     */
    private lateinit var mGlobalAxisXAnimator: ValueAnimator

    /**
     * 每一句歌词进场的动画
     */
    private lateinit var mLineInAnimator: ValueAnimator

    /**
     * Anchor passed to each line; while it is still (0, 0), the first setLyric derives it from the
     * view size.
     */
    private var mCenterPoint = PointF(0f, 0f)

    private var mLineList = ArrayList<CRLLine>()

    private var mTextPaint: TextPaint = TextPaint()

    private var mClearFlag = false

    private var mLyric: String = ""

    /**
     * Chooses drawCompletedOptimize instead of drawCompleted for lines whose entry has finished.
     */
    private var optimizeFlag = false

    /**
     * Starts at -1 so the first setFontIdx call with a real index applies its typeface.
     */
    private var fontIdx: Int = -1

    private fun init(attrs: AttributeSet?, defStyle: Int) {
        mTextPaint.color = Color.WHITE

        mGlobalAxisXAnimator = ValueAnimator.ofFloat(0F, 1F)
        mGlobalAxisXAnimator.repeatCount = ValueAnimator.INFINITE
        mGlobalAxisXAnimator.repeatMode = ValueAnimator.RESTART
        mGlobalAxisXAnimator.duration = LINE_X_DURATION.toLong()
        mGlobalAxisXAnimator.addUpdateListener(this)

        // Its value accumulates across lines instead of resetting, because setLyric moves the
        // range from the current value to that value plus LINE_DURATION.
        mLineInAnimator = ValueAnimator.ofFloat(0f, LINE_DURATION.toFloat())
        mLineInAnimator.interpolator = LinearOutSlowInInterpolator()
        mLineInAnimator.duration = LINE_DURATION.toLong()
        mLineInAnimator.addUpdateListener(this)
    }

    fun setCenter(x: Float, y: Float) {
        this.mCenterPoint.x = x
        this.mCenterPoint.y = y
    }

    fun setShadow(shadow: Boolean) {
        LyricUtils.setShadow(shadow, mTextPaint)
    }

    fun setOptimize(optimize: Boolean) {
        optimizeFlag = optimize
    }

    fun setFontIdx(idx: Int, replay: Boolean) {
        if (idx != fontIdx) {
            fontIdx = idx
            val typeface = LyricFontManager.getTypeface(idx)
            typeface?.let {
                mTextPaint.typeface = typeface
            }
            // Rebuilds the current lyric with the new typeface, then marks a replay so that a
            // setLyric arriving within REPLAY_DURATION ms is dropped. setLyric runs before the
            // flag is set, so the replay itself goes through. Skipped while the view is stopped.
            if (replay && !mClearFlag) {
                stop()
                setLyric(mLyric)
                replayFlag = true
                replayTime = System.currentTimeMillis()
            }
        }
    }

    private fun setFontColor(color: Int) {
        mTextPaint.color = color
    }

    fun setColorIdx(idx: Int) {
        // Index 2 selects white; every other index, including unknown ones, selects black.
        val color = if (idx == 2) Color.WHITE else Color.BLACK
        setFontColor(color)
    }

    /**
     * 判断是否是重复的调用
     */
    private var replayFlag = false

    /**
     * 收到的最近的一次调用的时间
     */
    private var replayTime = 0L

    fun stop() {
        // The flag stays set, keeping onDraw blank, until the next setLyric completes.
        mClearFlag = true
        mGlobalAxisXAnimator.cancel()
        mLineInAnimator.cancel()
        for (line in mLineList) line.stop()
        postInvalidate()
    }

    /**
     * 设置一句新的歌词，重放后短时间内的调用无效
     *
     * @param text 一句歌词
     */
    fun setLyric(text: String) {
        // Only the first call after a replay is checked; the flag is cleared whether or not that
        // call is dropped.
        if (replayFlag) {
            replayFlag = false
            if (System.currentTimeMillis() - replayTime < REPLAY_DURATION) return
        }
        mClearFlag = true
        mLyric = text
        // Example: with a width of 1000, the default x is 500 + 0.04 * 700 + 1.5 * 700 = 1578.
        if (mCenterPoint.equals(0f, 0f)) {
            mCenterPoint.x = (width / 2.0f) + G_RATE * LINE_DURATION + IN_RATE * LINE_DURATION
            mCenterPoint.y = height / 2.0f
        }
        // Removing before adding keeps at most MAX_LINE + 1 lines, which is six with the defaults.
        if (mLineList.size > MAX_LINE) {
            mLineList.removeFirst()
        }
        // The start offset equals the canvas shift onDraw applies at this moment: G_RATE times
        // elapsed ms plus IN_RATE times the line-in value.
        val line = CRLLine(
            text,
            mTextPaint,
            (G_RATE * mGlobalAxisXAnimator.currentPlayTime) + IN_RATE * (mLineInAnimator.animatedValue as Float),
            width + 0f,
            mCenterPoint
        )
        mLineList.add(line)
        if (!mGlobalAxisXAnimator.isRunning) mGlobalAxisXAnimator.start()

        // Continuing from the current value keeps the shift from jumping back. Each line adds 700
        // to the value, so IN_RATE moves the strip 1050 px further left, eased by the
        // interpolator.
        val fromValue = mLineInAnimator.animatedValue as Float
        mLineInAnimator.setFloatValues(fromValue, fromValue + LINE_DURATION)
        mLineInAnimator.cancel()
        mLineInAnimator.start()
        mClearFlag = false
    }

    override fun onAnimationUpdate(animation: ValueAnimator) {
        postInvalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Skips drawing while stopped or while setLyric is rebuilding the list.
        if (mClearFlag) return
        canvas.save()
        canvas.translate(
            -G_RATE * mGlobalAxisXAnimator.currentPlayTime - IN_RATE * (mLineInAnimator.animatedValue as Float),
            0f
        )
        for (i in 0 until mLineList.size) {
            val line = mLineList[i]
            // Only the newest line animates, with progress falling from 1 to 0 over LINE_DURATION
            // ms; older lines draw in their finished form.
            if (i == mLineList.size - 1 && mLineInAnimator.isRunning) {
                line.draw(
                    canvas,
                    1 - mLineInAnimator.currentPlayTime / LINE_DURATION.toFloat(),
                    mTextPaint
                )
            } else {
                if (optimizeFlag) {
                    line.drawCompletedOptimize(canvas, mTextPaint)
                } else {
                    line.drawCompleted(canvas, mTextPaint)
                }
            }
        }
        canvas.restore()
    }

    companion object {
        private const val REPLAY_DURATION = 400L
        /**
         * G_RATE is pixels of drift per elapsed millisecond, and IN_RATE is pixels per unit of the
         * line-in value.
         */
        private var G_RATE = 0.04f
        private var IN_RATE = 1.5f
        private var MAX_LINE = 5
        private var LINE_DURATION = 700
        private var LINE_X_DURATION = 1000
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Pausing on detach and resuming here stops the drift animator's redraw callbacks while
        // the view is off a window.
        mGlobalAxisXAnimator.resume()
    }

    override fun onDetachedFromWindow() {
        mGlobalAxisXAnimator.pause()
        super.onDetachedFromWindow()
    }
}
