/*
 * Shows a block of up to FACE_MAX_LINE lyric lines and reveals them one at a time. play() appends
 * a CubeLine, lays out every line inside rectF, and calls playNext(), which starts the shared
 * animator only when it is idle. Each animator end calls playNext() again, so lines added during
 * an animation are revealed in order. draw() turns the block by mRotation, paints finished lines
 * whole, and paints the current line using the animator's value.
 */
package com.ralroza.lyricmusic.view.lyric.cubeRotation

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

class CubeFace(view: View, rectF: RectF) : ValueAnimator.AnimatorUpdateListener {
    companion object {
        /**
         * Companion values are shared by every face. The paints copy TEXT_SIZE and COLOR once in
         * init, while play() and CubeLine.calPosition read the size values again on each call.
         */
        var faceHeight: Float = 0f
        var lineHeight: Float = 0f
        //歌词颜色
        var COLOR = Color.WHITE
        //歌词上下间隔
        var LINE_SPACE = 10f
        //歌词大小
        var TEXT_SIZE = 80f
        //歌词面宽度
        var FACE_WIDTH = 400f
        //歌词面高度
        var FACE_HEIGHT = 400f
        //歌词面显示最大行数
        var FACE_MAX_LINE = 5
        //一行歌词播放时长
        var LINE_DURATION = 500
        //歌词左边的空隙
        var paddingLeft = 200f
    }

    /**
     * Degrees, applied around the centre of rectF in draw(); reset() sets it back to 0.
     */
    var mRotation = 0f
    private var mAnimationView: View? = null
    private var mShadowFlag: Boolean = false
    /**
     * Needed by addUpdateListener inside the apply block, where this refers to the animator rather
     * than the face.
     */
    private var mFace = this
    private val mTextPaint: TextPaint
    private val mShadowPaint:TextPaint
    private val mMeasurePaint = TextPaint()
    private val mAnimator: ValueAnimator
    private val mLines = ArrayList<CubeLine>()
    /**
     * Lines below this index are drawn complete, the line at it is animated, and lines above it
     * are not drawn.
     */
    private var mPlayIndex: Int = 0
    private var mReset = true
    private var rectF = RectF()

    init {
        val mTextPaint = TextPaint()
        mTextPaint?.run {
            textSize = TEXT_SIZE
            color = COLOR
            isAntiAlias = true
        }
        this.mTextPaint = mTextPaint

        val mShadowPaint = TextPaint()
        mShadowPaint?.run {
            textSize = TEXT_SIZE
            color = LyricUtils.getShadowColor()
            isAntiAlias = true
        }
        this.mShadowPaint = mShadowPaint

        // Values from 1 down to 0 are the current line's progress. The stretch below 0 keeps the
        // line fully drawn for a moment before onAnimationEnd moves on.
        val mAnimator = ValueAnimator.ofFloat(1f, -0.3f).apply {
            repeatMode = ValueAnimator.RESTART
            repeatCount = 0
            interpolator = LinearOutSlowInInterpolator()
            duration = LINE_DURATION.toLong()
            addUpdateListener(mFace)
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationEnd(animation: Animator) {
                    playNext()
                }

                override fun onAnimationCancel(animation: Animator) {
                }

                override fun onAnimationRepeat(animation: Animator) {
                }

                override fun onAnimationStart(animation: Animator) {
                }
            })
        }
        this.mAnimator = mAnimator
        mReset = true
        this.rectF = RectF(rectF)
        mAnimationView = view
    }

    private fun updateFace() {
        if (mReset) {
            val offsetY = rectF.centerY()
            faceHeight =
                CubeLine.getFaceHeight(mTextPaint, FACE_MAX_LINE,
                    LINE_SPACE)
            lineHeight = CubeLine.getLineHeight(mTextPaint)
            rectF.also {
                it.top = offsetY - faceHeight / 2f
                it.bottom = offsetY + faceHeight / 2f
                it.left = faceHeight + paddingLeft
                it.right = mAnimationView?.width?.toFloat() ?: FACE_WIDTH
            }
        }
    }

    private fun playNext() {
        // Plays on the first call after a reset, or when a later line is waiting. If the animator
        // is still running, onAnimationEnd picks the new line up instead.
        if (mReset || mPlayIndex < mLines.size - 1) {
            if (!mAnimator.isRunning) {
                if (mReset) {
                    mReset = false
                    mPlayIndex = 0
                } else {
                    mPlayIndex += 1
                }
                mAnimator.cancel()
                mAnimator.start()
            }
        }
    }

    fun reset() {
        mAnimator.cancel()
        mLines.clear()
        mPlayIndex = 0
        mRotation = 0f
        mReset = true
    }

    fun setColor(color: Int) {
        mTextPaint.color = color
    }

    fun setAlpha(alpha: Float) {
        val originColor = mTextPaint.color
        // Replaces the top byte and keeps RGB: alpha 0.5 gives 127, so 0xFFFFFFFF becomes
        // 0x7FFFFFFF.
        val color = ((alpha * 255f).toInt() shl 24) or (originColor and 0x00ffffff)
        mTextPaint.color = color
    }

    fun setFont(typeface: Typeface) {
        this.mTextPaint.typeface = typeface
        this.mShadowPaint.typeface = typeface
    }

    fun play(text: String): Boolean {
        //生成line
        if (mLines.size >= FACE_MAX_LINE) {
            return false
        }
        val line = CubeLine.lineInRect(
        text,
        PointF(0f, 0f),
        FACE_WIDTH,
        mMeasurePaint.let {
            it.textSize = TEXT_SIZE
            it.color = mTextPaint.color
            it.typeface = mTextPaint.typeface
            it
        })
        if (line != null) {
            mLines.add(line)
        }
        for (i in 0 until mLines.size) {
            Timber.d("line [${i}] ${mLines[i].mText}")
        }
        //设置位置
        CubeLine.calPosition(mLines, this.rectF, mMeasurePaint.typeface)
        //立即播放
        playNext()
        return true
    }

    fun draw(canvas: Canvas, isCurrentPlay:Boolean) {
        canvas.save()
        canvas.rotate(mRotation, rectF.centerX(), rectF.centerY())
        // Set on every frame: 255 for the face being played, 155 otherwise.
        if (isCurrentPlay){
            mTextPaint.alpha = 255
            mShadowPaint.alpha = 255
        }else{
            mTextPaint.alpha = 155
            mShadowPaint.alpha = 155
        }
        val shadowPaint:TextPaint? = if (mShadowFlag){mShadowPaint}else{null}
        //绘制行
        for (i in 0 until mLines.size) {
            val line = mLines[i]
            if (i < mPlayIndex) {
                line.completeDraw(canvas, 1f, mTextPaint, shadowPaint)
            } else if (mPlayIndex == i) {
                // Below 0 is the hold stretch, so the line is drawn finished. A value such as 0.4
                // is passed to the line as its progress.
                if ((mAnimator.animatedValue as Float) < 0) {
                    line.completeDraw(canvas, 0f, mTextPaint, shadowPaint)
                } else {
                    line.draw(
                        canvas,
                        mAnimator.animatedValue as Float,
                        mTextPaint,
                        shadowPaint
                    )
                }
                break
            }
        }
        canvas.restore()
    }

    override fun onAnimationUpdate(animator: ValueAnimator) {
        mAnimationView?.postInvalidate()
    }

    fun setShadow(showShadow: Boolean) {
        mShadowFlag = showShadow
    }

}
