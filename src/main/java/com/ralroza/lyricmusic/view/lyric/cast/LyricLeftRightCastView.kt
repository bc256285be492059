/*
 * A lyric view that stacks up to four lines, slides each new one up into place, drifts the whole
 * stack slowly upward and then tilts it to a new random Z angle. Three ValueAnimators drive it,
 * and each update simply calls postInvalidate. The global animator's play time gives the steady
 * drift. The line-in animator builds up a per-line slide offset, and when it ends it starts the
 * rotation animator, which picks the new angle as it starts. onDraw turns these values into a
 * camera rotation plus a vertical translate, and mClearFlag stops drawing while stop and setLyric
 * change the list.
 */
package com.ralroza.lyricmusic.view.lyric.cast

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Camera
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.PointF
import android.text.TextPaint
import android.util.AttributeSet
import android.view.View
import android.view.animation.OvershootInterpolator

import androidx.interpolator.view.animation.LinearOutSlowInInterpolator

import com.example.lyricanimation.view.CLRLine
import com.ralroza.lyricmusic.manager.LyricFontManager
import com.ralroza.lyricmusic.view.lyric.LyricUtils

import kotlin.random.Random

import timber.log.Timber

class LyricLeftRightCastView : View, ValueAnimator.AnimatorUpdateListener {

    companion object {
        /**
         * Drift in pixels per millisecond of global play time: 0.04 × 700 ms gives 28 px.
         */
        private var G_RATE = 0.04f //下移动画速度
        /**
         * Slide in pixels per unit of line-in value; each line adds 700 units, so 350 px, which is
         * one line step.
         */
        private var IN_RATE = 0.5f //歌词出来时偏移的行
        private var MAX_LINE = 3 //最多显示的多少行歌词
        private var LINE_DURATION = 700//歌词出现的动画时间
        private var ROT_DURATION = 1000  //歌词间切换的动画时间
    }

    /**
     * True from stop until the next setLyric finishes; while it is set, onDraw returns without
     * drawing.
     */
    private var mClearFlag = false

    // 最新的角度
    private var mRotationZ = 0f
    /**
     * New angle minus the previous one; onDraw scales it by the rotation animator's 1→0 value to
     * ease from the old angle to the new.
     */
    private var mDRotZ = 0f

    // 全局的偏移动画
    private lateinit var mGlobalAxisYAnimator: ValueAnimator

    private lateinit var mLineInAnimator: ValueAnimator
    private lateinit var mRotationAnimator: ValueAnimator

    private var mRotationX = 10f

    private val mCamera = Camera()
    private val mMatrix = Matrix()
    private val mCenterPoint = PointF()
    private val mLineList = mutableListOf<CLRLine>()
    private val mTextPaint = TextPaint()
    private val mShadowPaint = TextPaint()

    private var fontIdx = -1
    private var mColorIdx = -1

    private var rotationIndex = 0
    private var mOptimizeFlag = false
    private var mShadowFlag = false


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

    private fun init(attrs: AttributeSet?, defStyle: Int) {
        mTextPaint.color = Color.WHITE

        mShadowPaint.color = LyricUtils.getShadowColor()


        mGlobalAxisYAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
            this.repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.RESTART
            duration = ROT_DURATION.toLong()
            addUpdateListener(this@LyricLeftRightCastView)
        }

        mLineInAnimator = ValueAnimator.ofFloat(
            0f,
            LINE_DURATION.toFloat()
        ).apply {
            interpolator = LinearOutSlowInInterpolator()
            duration = LINE_DURATION.toLong()
            addUpdateListener(this@LyricLeftRightCastView)
        }

        mRotationAnimator = ValueAnimator.ofFloat(1f, 0f).apply {
            interpolator = OvershootInterpolator()
            duration = 700
            addUpdateListener(this@LyricLeftRightCastView)
            startDelay = 200

            addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator) {
                }

                override fun onAnimationEnd(animation: Animator) {
                }

                override fun onAnimationCancel(animation: Animator) {
                }

                override fun onAnimationStart(animation: Animator) {
                    nextRot()
                }
            })
        }

        mLineInAnimator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {

            }

            override fun onAnimationEnd(animation: Animator) {
                mRotationAnimator.start()
            }

            override fun onAnimationCancel(animation: Animator) {

            }

            override fun onAnimationStart(animation: Animator) {
            }

        })
        // Completed lines use drawCompletedOptimize unless setOptimize(false) is called.
        setOptimize(true)
    }


    fun setShadow(shadow: Boolean) {
        mShadowFlag = shadow
    }

    fun setOptimize(optimize: Boolean) {
        mOptimizeFlag = optimize
    }

    /**
     * Chooses the next tilt at the start of each rotation animation.
     */
    private fun nextRot() {
        var index = Random.nextInt(3)
        //避免重复的情况
        while (index == rotationIndex) {
            index = Random.nextInt(3)
        }
        rotationIndex = index

        val dd = when (index) {
            1 -> {
                // Random.nextInt() can be negative, so the remainder lies in (-10, 10) and this
                // angle falls in (-30, -10); case 2 mirrors it to (10, 30).
                mRotationX = 10f
                -20f + Random.nextInt() % 10f
            }
            2 -> {
                mRotationX = 10f
                20f + Random.nextInt() % 10f
            }
            else -> {
                mRotationX = 0f
                0f
            }
        }
        // The delta must be taken before mRotationZ is overwritten.
        mDRotZ = dd - mRotationZ
        mRotationZ = dd
    }

    /**设置字体样式**/
    fun setFontIdx(idx: Int, replay: Boolean) {
        if (idx != fontIdx) {
            fontIdx = idx
            LyricFontManager.getTypeface(fontIdx)?.let {
                mTextPaint.typeface = it
                mShadowPaint.typeface = it
            }
            Timber.v("mOnCallBack?.isEmptyLyricCache() === ${mOnCallBack?.isEmptyLyricCache()}")
            // Replays only while not cleared and when the callback reports an empty cache; stop
            // empties the list, then the last lyric is added again with the new typeface.
            if (replay && !mClearFlag && mOnCallBack?.isEmptyLyricCache() == true) {
                stop()
                setLyric(mLyric)
            }
        }
    }

    /**设置字体颜色**/
    private fun setFontColor(color: Int) {
        mTextPaint.color = color
    }

    private var mOnCallBack: OnCallBack? = null
    interface OnCallBack {
        fun isEmptyLyricCache(): Boolean
    }

    fun setOnCallBack(onCallBack: OnCallBack) {
        mOnCallBack = onCallBack
    }

    /**色彩变化**/
    fun setColorIdx(idx: Int) {
        if (idx != mColorIdx) {
            mColorIdx = idx
            // Only index 2 gives white text; every other index gives black.
            setFontColor(if (mColorIdx == 2) Color.WHITE else Color.BLACK)
        }
    }

    /**停止**/
    fun stop() {
        mClearFlag = true
        mGlobalAxisYAnimator.cancel()
        mLineInAnimator.cancel()
        mRotationAnimator.cancel()
        mRotationX = 0f
        mDRotZ = 0f

        mLineList.clear()
        postInvalidate()
    }

    private var mLyric = ""
    fun setLyric(text: String) {
        mLyric = text
        mClearFlag = true
        // The pivot is computed once, on the first lyric with a nonzero size, and later size
        // changes leave it as is. With height 1000 it becomes y = 500 + 28 + 350 = 878.
        if (mCenterPoint.equals(0f, 0f)) {
            mCenterPoint.x = width / 2f
            mCenterPoint.y = height / 2f + LINE_DURATION * G_RATE + LINE_DURATION * IN_RATE

        }
        // Checked before adding, so the list holds at most MAX_LINE + 1 = 4 lines.
        if (mLineList.size > MAX_LINE) {
            mLineList.removeFirst()
        }
        mLineList.add(
            CLRLine(
                text,
                mTextPaint,
                mGlobalAxisYAnimator.currentPlayTime * G_RATE + mLineInAnimator.animatedValue
                        as Float * IN_RATE,
                mCenterPoint
            )
        )

        if (!mGlobalAxisYAnimator.isRunning) {
            mGlobalAxisYAnimator.start()
        }

        val curAnimatorValue = mLineInAnimator.animatedValue as Float
        // Continues from the current value rather than 0, so offsets build up: 0→700 for the first
        // line, 700→1400 for the next. A slide that is cut off starts the next one mid-value.
        mLineInAnimator.setFloatValues(curAnimatorValue, curAnimatorValue + LINE_DURATION)

        mLineInAnimator.cancel()
        // Cancelling also keeps the rotation from starting, since only the line-in end listener
        // starts it.
        mRotationAnimator.cancel()
        mLineInAnimator.start()
        mClearFlag= false
    }

    override fun onAnimationUpdate(animation: ValueAnimator) {
        postInvalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        if (mClearFlag) {
            // 清理，不绘制
            return
        }

        canvas.save()

        mCamera.save()
        mCamera.rotateZ(
            mRotationZ - mDRotZ * (mRotationAnimator.animatedValue as Float)
        )
        mCamera.getMatrix(mMatrix)
        // Together with postTranslate, the camera rotation pivots about (cx, cy − 378), which is
        // the view center when the pivot was set.
        mMatrix.preTranslate(
            -mCenterPoint.x,
            -mCenterPoint.y + (LINE_DURATION * G_RATE + LINE_DURATION * IN_RATE)
        )
        mMatrix.postTranslate(
            mCenterPoint.x,
            mCenterPoint.y - (LINE_DURATION * G_RATE + LINE_DURATION * IN_RATE)
        )

        canvas.concat(mMatrix)

        // Scrolls all lines up by drift plus slide, so older lines move upward while the newest
        // one settles.
        canvas.translate(
            0f, -mGlobalAxisYAnimator.currentPlayTime
                    * G_RATE - (mLineInAnimator.animatedValue as Float)
                    * IN_RATE
        )

        val shadowPaint = if (mShadowFlag) mShadowPaint else null
        for (i in 0 until mLineList.size) {
            val line = mLineList[i]
            // Only the newest line animates in; its fraction runs from 1 down to 0 over
            // LINE_DURATION.
            if(i == mLineList.size-1 && mLineInAnimator.isRunning){
                line.draw(canvas, 1f - mLineInAnimator.currentPlayTime / (0.0f + LINE_DURATION), mTextPaint,shadowPaint)
            }else{
                if(mOptimizeFlag){
                    line.drawCompletedOptimize(canvas, mTextPaint,shadowPaint)
                }else{
                    line.drawCompleted(canvas, mTextPaint,shadowPaint)
                }

            }
        }


        mCamera.restore()

        canvas.restore()
    }


    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Only the global drift is paused and resumed with attachment; the other animators keep
        // their state.
        mGlobalAxisYAnimator.resume()
    }

    override fun onDetachedFromWindow() {
        mGlobalAxisYAnimator.pause()
        super.onDetachedFromWindow()
    }
}
