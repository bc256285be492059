/*
 * Shows up to FACE_MAX_LINE lyric lines in a panel and plays an entrance animation for them one
 * line at a time. play() builds an RBLine for each text, has RBLine.calPosition stack all lines
 * inside rectF, and calls playNext(). One ValueAnimator drives the current line, and its end
 * callback calls playNext() again, so lines added while one is animating start in order. Each
 * animator frame posts an invalidate on the host view, whose redraw is expected to call draw().
 * reset() clears the queue so the next play() starts again from index 0.
 */
package com.ralroza.lyricmusic.view.lyric.rotationBeat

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

/**
 * 歌词摇摆弹出的歌词显示面板
 */
class RBFace(view: View, rectF: RectF) : ValueAnimator.AnimatorUpdateListener {

    /**
     * These are mutable globals shared by every face: the TEXT_SIZE_* values are read once, when
     * an instance builds its size list and paints, while FACE_WIDTH and FACE_MAX_LINE are read
     * again on every play().
     */
    companion object {
        var TEXT_SIZE = 50f
        var TEXT_SIZE_LARGE = 45f
        var TEXT_SIZE_THIN = 35f
        var FACE_WIDTH = 400f
        var FACE_HEIGHT = 300f
        var FACE_MAX_LINE = 4
        var MARGIN_TOP = 0f

        const val COLOR = 0xff_ff_ff_ff.toInt()
        const val LINE_DURATION = 500
        const val LINE_SPACE = 10f
    }

    /**
     * 面板的宽高
     */
    private var rectF = RectF()

    /**
     * 需要重绘的View
     */
    private var mAnimationView: View? = null

    /**
     * 字体大小列表
     */
    private val mTextSizeList = ArrayList<Float>().also {
        // Five sizes are shuffled per instance, so each face gets its own order of large and thin
        // lines.
        it.add(TEXT_SIZE_LARGE)
        it.add(TEXT_SIZE_LARGE)
        it.add(TEXT_SIZE_THIN)
        it.add(TEXT_SIZE_THIN)
        it.add(TEXT_SIZE_THIN)
        it.shuffle()
    }

    private val mTextPaint = TextPaint().also {
        it.textSize = TEXT_SIZE
        it.color = COLOR
    }

    private val mShadowPaint = TextPaint().also {
        it.textSize = TEXT_SIZE
        it.color = LyricUtils.getShadowColor()
    }

    /**
     * 显示阴影
     */
    private var mShadowFlag = false

    /**
     * 测量字体宽度看的Paint
     */
    private val mMeasurePaint = TextPaint()

    /**
     * The value runs from 1 down to -0.3, and RBLine.draw treats 1 as the start of the entrance
     * and 0 as the line at rest. Below 0, draw() paints the line complete, so it holds still for
     * the last part of the run (progress past 1/1.3 ≈ 0.77).
     */
    private val mAnimator = ValueAnimator.ofFloat(1f, -0.3f).also {
        it.repeatMode = ValueAnimator.RESTART
        it.repeatCount = 0
        it.interpolator = LinearOutSlowInInterpolator()
        it.duration = LINE_DURATION.toLong()
        it.addUpdateListener(this)
        it.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
                playNext()
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationStart(animation: Animator) {
            }
        })
    }

    /**
     * 当前播放的第一行歌词obj数组下标
     */
    private var mPlayIndex = 0

    /**
     * line的队列
     */
    private val mLines = ArrayList<RBLine>()

    /**
     * 是否要重置
     */
    private var mReset = true

    /**
     * 播放下个line
     */
    private fun playNext() {
        // A line is started only after a reset or while a later line is waiting; once the last
        // line has played, this does nothing until play() adds another.
        if (mReset || mPlayIndex < mLines.size - 1) {
            // A call from play() while a line is still animating returns here; the end callback
            // picks up the new line later.
            if (mAnimator.isRunning) {
                return
            }
            mReset = if (mReset) {
                mPlayIndex = 0
                false
            } else {
                mPlayIndex++
                false
            }
            mAnimator.cancel()
            mAnimator.start()
        }
    }

    private var mFace: RBFace? = this

    init {
        this.rectF = RectF(rectF)
        mAnimationView = view
    }

    /**
     * 内容和动画复位
     */
    fun reset() {
        mAnimator.cancel()
        mLines.clear()
        mPlayIndex = 0
        mReset = true
    }

    /**
     * 修改 文字颜色
     */
    fun setColor(color: Int) {
        mTextPaint.color = color
    }

    /**
     * 修改 字体
     */
    fun setFont(typeface: Typeface) {
        mTextPaint.typeface = typeface
        mShadowPaint.typeface = typeface
    }

    /**
     * 初始化数据之后, 马上开始播放
     */
    fun play(text: String): Boolean {
        if (mLines.size >= FACE_MAX_LINE) {
            return false
        }

        val position = PointF(0f, 0f)
        val width = FACE_WIDTH
        // With FACE_MAX_LINE at 4, the first to fourth lines take list entries 1, 2, 3 and 0.
        val size = mTextSizeList[(mLines.size + 1) % FACE_MAX_LINE]

        // 计算字体大小
        mMeasurePaint.textSize = size
        mMeasurePaint.color = Color.WHITE
        mMeasurePaint.typeface = mTextPaint.typeface
        var mRBLine = RBLine.lineInRect(text, position, width, mMeasurePaint)

        if (mRBLine != null) {
            mLines.add(mRBLine)
        }
        // Positions are recomputed for the whole list, so each new line is stacked under the
        // earlier ones from rectF.top.
        RBLine.calPosition(mLines, rectF, mMeasurePaint.typeface)

        playNext()

        return true
    }

    /**
     * 被外层重绘的时候调用
     */
    fun draw(canvas: Canvas) {
        canvas.save()
        val style: TextPaint? = if (mShadowFlag) {
            mShadowPaint
        } else {
            null
        }
        mLines.forEachIndexed { index, line ->
            when {
                index < mPlayIndex -> {
                    line.completeDraw(canvas, 1f, mTextPaint, style)
                }
                mPlayIndex == index -> {
                    // The interpolator keeps the value between 1 and -0.3, so a negative value
                    // means the entrance has finished and the line is drawn at rest.
                    if ((mAnimator.animatedValue as Float) < 0) {
                        line.completeDraw(canvas, 0f, mTextPaint, style)
                    } else {
                        line.draw(canvas, mAnimator.animatedValue as Float, mTextPaint, style)
                    }
                    // return@forEachIndexed only skips to the next index, and every line after
                    // mPlayIndex is left undrawn until its turn.
                    return@forEachIndexed
                }
                else -> return@forEachIndexed
            }
        }
        canvas.restore()
    }

    /**
     * postInvalidate is used so the redraw request is queued on the view's UI thread.
     */
    override fun onAnimationUpdate(animation: ValueAnimator) {
        mAnimationView?.postInvalidate()
    }

    fun setShadow(shadow: Boolean) {
        this.mShadowFlag = shadow
    }
}
