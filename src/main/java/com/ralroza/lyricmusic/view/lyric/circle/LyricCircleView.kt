/*
 * Shows short lyric groups as text inside a rotating, fading arc, animated by two ValueAnimators
 * that both feed onAnimationUpdate. setLyric breaks the text into groups of at most two lines and
 * queues them. playLyric takes the head of the queue, lays out each word as a CWord and starts
 * both animators. Each update tick derives the arc angles, the fade and the line offsets, and
 * decides when to move on to the next group. onDraw only renders those fields. mClearFlag,
 * mPlaying and mLineExitFlag are shared across these steps and gate rendering and phase changes;
 * the companion's mutable word stagger is also read by CWord.
 */
package com.ralroza.lyricmusic.view.lyric.circle

import android.animation.TimeInterpolator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.text.TextPaint
import android.util.AttributeSet
import android.view.View
import android.view.animation.AnticipateOvershootInterpolator
import android.view.animation.LinearInterpolator

import androidx.interpolator.view.animation.FastOutSlowInInterpolator

import com.ralroza.lyricmusic.ConstData
import com.ralroza.lyricmusic.manager.LyricFontManager
import com.ralroza.lyricmusic.view.lyric.LyricUtils

import timber.log.Timber

class LyricCircleView : View, ValueAnimator.AnimatorUpdateListener {
    private lateinit var mCirclePaint: TextPaint
    private lateinit var mLineTextPaint: TextPaint
    private var mCircleAnimationTime = 0L
    private var mLineAnimationTime = 0L

    //圆环动画持续时间
    private val mCircleAnimationDuration: Long = 1250
    /**
     * The arc's start angle is the circle animator's current value. The sweep grows to
     * mCircleSweepMaxDegree by the time the start reaches mCircleSweepIncreaseEndDegree.
     */
    private var mCircleDegreeStart = 0F
    private var mCircleSweepDegree = 0F
    private var mPlaying = false
    private val mRect = RectF()
    /**
     * While this is true, both onDraw and onAnimationUpdate do nothing. It is set by stop and held
     * during the rebuild in playLyric.
     */
    private var mClearFlag = false
    private var mLyric = ""
    private val mLineArr = ArrayList<ArrayList<CWord>>()

    //最大的歌词行数
    private val mLineCountMax = 2
    /**
     * The play time at which every word of the current group has fully appeared.
     * getCompletedPlayTimer sets it to mCircleAnimationDuration.
     */
    private var mLineShowCompletedTime: Long = 0L
    private lateinit var mWordAnimationTimeInterpolator: TimeInterpolator
    private lateinit var mLineExitAnimationTimeInterpolator: TimeInterpolator
    private var mLineStage2TranslateDistance = 0F
    private var mLineStage2ExitDistance = 0F
    private var mLineExitFlag = false
    private var mLineStage2ExitStartTime = 0L
    private lateinit var mCircleAnimation: ValueAnimator
    private lateinit var mLineAnimation: ValueAnimator
    private val mLyricQueue = mutableListOf<String>()
    private var fontIdx = -1
    private var mCircleColor = -1
    private var mCircleSweepIncreaseEndDegree = 145F
    private var mCircleSweepMaxDegree = 90F

    /**
     * For each of the two vendor values this sets a fixed square drawing area: 728 or 700 units on
     * a side. For any other vendor mRect stays all zero. The circle animator runs once, linearly,
     * from 0 to 360 over 1250 ms. The line animator repeats without end and serves as a running
     * clock for the per-line timing.
     */
    constructor(context: Context) : super(context) {
        if (ConstData.getVendor() == ConstData.Vendor.HUAXV) {
            mRect.top = 20.toFloat()
            mRect.bottom = mRect.top + 728
            mRect.left = 296.toFloat() / 2
            mRect.right = mRect.left + 728
        } else if (ConstData.getVendor() == ConstData.Vendor.SANSUI) {
            mRect.top = 50.toFloat()
            mRect.bottom = mRect.top + 700
            mRect.left = (1280 - 700).toFloat() / 2
            mRect.right = mRect.left + 700
        }
        mCircleAnimation = ValueAnimator.ofFloat(0F, 360F)
        mCircleAnimation.duration = mCircleAnimationDuration
        mCircleAnimation.interpolator = LinearInterpolator()
        mCircleAnimation.addUpdateListener(this)
        mCirclePaint = TextPaint()
        mCirclePaint.strokeCap = Paint.Cap.ROUND
        mCirclePaint.style = Paint.Style.STROKE
        mCirclePaint.color = Color.WHITE
        mCirclePaint.strokeWidth = 10F
        mLineAnimation = ValueAnimator.ofFloat(0F, 1F)
        mLineAnimation.duration = CONST_LINE_EXIT_ANIMATION_DURATION.toLong()
        mLineAnimation.repeatCount = ValueAnimator.INFINITE
        mLineAnimation.interpolator = FastOutSlowInInterpolator()
        mLineAnimation.addUpdateListener(this)
        mLineTextPaint = TextPaint()
        mLineTextPaint.style = Paint.Style.FILL
        mLineTextPaint.color = Color.WHITE
        //默认两行歌词
        mLineTextPaint.textSize = 80F
        mWordAnimationTimeInterpolator = LinearInterpolator()
        mLineExitAnimationTimeInterpolator = AnticipateOvershootInterpolator()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        if (ConstData.getVendor() == ConstData.Vendor.HUAXV) {
            mRect.top = 20.toFloat()
            mRect.bottom = mRect.top + 728
            mRect.left = 296.toFloat() / 2
            mRect.right = mRect.left + 728
        } else if (ConstData.getVendor() == ConstData.Vendor.SANSUI) {
            mRect.top = 50.toFloat()
            mRect.bottom = mRect.top + 700
            mRect.left = (1280 - 700).toFloat() / 2
            mRect.right = mRect.left + 700
        }
        mCircleAnimation = ValueAnimator.ofFloat(0F, 360F)
        mCircleAnimation.duration = mCircleAnimationDuration
        mCircleAnimation.interpolator = LinearInterpolator()
        mCircleAnimation.addUpdateListener(this)
        mCirclePaint = TextPaint()
        mCirclePaint.strokeCap = Paint.Cap.ROUND
        mCirclePaint.style = Paint.Style.STROKE
        mCirclePaint.color = Color.WHITE
        mCirclePaint.strokeWidth = 10F
        mLineAnimation = ValueAnimator.ofFloat(0F, 1F)
        mLineAnimation.duration = CONST_LINE_EXIT_ANIMATION_DURATION.toLong()
        mLineAnimation.repeatCount = ValueAnimator.INFINITE
        mLineAnimation.interpolator = FastOutSlowInInterpolator()
        mLineAnimation.addUpdateListener(this)
        mLineTextPaint = TextPaint()
        mLineTextPaint.style = Paint.Style.FILL
        mLineTextPaint.color = Color.WHITE
        //默认两行歌词
        mLineTextPaint.textSize = 80F
        mWordAnimationTimeInterpolator = LinearInterpolator()
        mLineExitAnimationTimeInterpolator = AnticipateOvershootInterpolator()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs,
        defStyleAttr) {
        if (ConstData.getVendor() == ConstData.Vendor.HUAXV) {
            mRect.top = 20.toFloat()
            mRect.bottom = mRect.top + 728
            mRect.left = 296.toFloat() / 2
            mRect.right = mRect.left + 728
        } else if (ConstData.getVendor() == ConstData.Vendor.SANSUI) {
            mRect.top = 50.toFloat()
            mRect.bottom = mRect.top + 700
            mRect.left = (1280 - 700).toFloat() / 2
            mRect.right = mRect.left + 700
        }
        mCircleAnimation = ValueAnimator.ofFloat(0F, 360F)
        mCircleAnimation.duration = mCircleAnimationDuration
        mCircleAnimation.interpolator = LinearInterpolator()
        mCircleAnimation.addUpdateListener(this)

        mCirclePaint = TextPaint()
        mCirclePaint.strokeCap = Paint.Cap.ROUND
        mCirclePaint.style = Paint.Style.STROKE
        mCirclePaint.color = Color.WHITE
        mCirclePaint.strokeWidth = 10F

        mLineAnimation = ValueAnimator.ofFloat(0F, 1F)
        mLineAnimation.duration = CONST_LINE_EXIT_ANIMATION_DURATION.toLong()
        mLineAnimation.repeatCount = ValueAnimator.INFINITE
        mLineAnimation.interpolator = FastOutSlowInInterpolator()
        mLineAnimation.addUpdateListener(this)

        mLineTextPaint = TextPaint()
        mLineTextPaint.style = Paint.Style.FILL
        mLineTextPaint.color = Color.WHITE
        //默认两行歌词
        mLineTextPaint.textSize = 80F

        mWordAnimationTimeInterpolator = LinearInterpolator()
        mLineExitAnimationTimeInterpolator = AnticipateOvershootInterpolator()

    }

    /**
     * Changing to a new index applies the typeface only when LyricFontManager returns one. With
     * replay, except on the SANSUI vendor value, stop empties the queue and only the current group
     * is queued again. Any groups still waiting are dropped.
     */
    fun setFontIdx(idx: Int, replay: Boolean) {
        if (idx == fontIdx) {
            return
        }
        fontIdx = idx

        val fontWrapper = LyricFontManager.getTypeface(fontIdx)
        if (null != fontWrapper) {
            mLineTextPaint.typeface = fontWrapper
            postInvalidate()
        }

        if (ConstData.getVendor() != ConstData.Vendor.SANSUI) {
            if (replay) {
                stop()
                addLyric(mLyric)
            }
        }
    }

    private fun setFontColor(color: Int) {
        mLineTextPaint.color = color
        mCirclePaint.color = color
        postInvalidate()
    }

    fun setColorIdx(idx: Int) {
        // Index 2 selects white; every other index selects black.
        setFontColor(if (2 == idx) Color.WHITE else Color.BLACK)
    }

    /**
     * Resets every phase field and empties the queue. mLineArr is kept, but mClearFlag hides it
     * until the next playLyric.
     */
    fun stop() {
        mPlaying = false
        mClearFlag = true
        mLineExitFlag = false
        mLineAnimationTime = 0
        mCircleAnimationTime = 0
        mLineStage2TranslateDistance = 0F
        mLineStage2ExitDistance = 0F
        mLineStage2ExitStartTime = 0L
        mLineAnimation.cancel()
        mCircleAnimation.cancel()
        mLyricQueue.clear()
        postInvalidate()
    }

    /**
     * This does nothing while a group is playing or when nothing is queued, so addLyric can call
     * it freely. mClearFlag stays true while the animators are cancelled and mLineArr is rebuilt,
     * so no tick or draw sees a half-built layout.
     */
    private fun playLyric() {
        if (mPlaying || mLyricQueue.isEmpty()) {
            return
        }
        mClearFlag = true
        mPlaying = true
        mLineExitFlag = false
        mLineAnimationTime = 0
        mCircleAnimationTime = 0
        mLineStage2TranslateDistance = 0F
        mLineStage2ExitDistance = 0F
        mLineStage2ExitStartTime = 0L
        mCircleAnimation.cancel()
        mLineAnimation.cancel()
        mLineArr.clear()
        val lyric = mLyricQueue.removeAt(0)
        mLyric = lyric
        val lines = lyric.split("###")
        val faceHeight = LyricUtils.faceHeight(mLineTextPaint, lines.size, CONST_LINE_SPACE)
        val lineHeight = LyricUtils.lineHeight(mLineTextPaint)

        for ((idx, line) in lines.withIndex()) {
            val arrCWord = ArrayList<CWord>()
            // The block of lines is offset down by half the height left over after faceHeight.
            // Each following line sits one lineHeight plus CONST_LINE_SPACE lower.
            val lineTop = (mRect.height() - faceHeight) / 2 + (idx * (lineHeight + CONST_LINE_SPACE))
            val lineLeft = (mRect.width() - LyricUtils.lineWidth(line, mLineTextPaint)) / 2
            //先按照字符串划分每一个字
            val arrs = LyricUtils.splitString(line)
            val rect = RectF()
            rect.left = lineLeft
            rect.right = lineLeft
            rect.top = lineTop
            rect.bottom = lineTop + lineHeight
            for (word in arrs) {
                val wordWidth = LyricUtils.lineWidth(word, mLineTextPaint)
                // Each word starts where the previous one ended, beginning with a zero-width box.
                // For example, widths 40 and 50 give boxes [x, x+40] and [x+40, x+90].
                rect.left += rect.width()
                rect.right = rect.left + wordWidth
                arrCWord.add(CWord(rect, word, mWordAnimationTimeInterpolator))
            }
            mLineArr.add(arrCWord)
            mLineShowCompletedTime = getCompletedPlayTimer(mLineArr)
        }
        mCircleAnimation.start()
        mLineAnimation.start()
        mClearFlag = false
    }

    private fun getCompletedPlayTimer(lineArr: ArrayList<ArrayList<CWord>>): Long {
        var maxWordCount = 0
        for (lineList in lineArr) {
            if (lineList.size > maxWordCount) {
                maxWordCount = lineList.size
            }
        }
        // The stagger is chosen so that the last word of the longest line finishes within the
        // circle's duration. Example: 5 words gives (1250 - 700) / 4 = 137 ms, so word 4 starts at
        // 548 ms and ends at 1248 ms. With one word or none, every word starts at once.
        nextWordAnimationStartDuration = if (maxWordCount > 1) {
            ((mCircleAnimationDuration - CONST_WORD_ANIMATION_DURATION) / (maxWordCount - 1))
        } else {
            0L
        }
        return mCircleAnimationDuration
    }

    private fun addLyric(lyric: String) {
        mLyricQueue.add(lyric)
        if (!mPlaying) {
            playLyric()
        }
    }

    /**
     * Example: five wrapped lines are queued as the groups (1,2), (3,4) and (5), each group joined
     * with "###" as playLyric expects. When the last group already holds two lines, tempStr has
     * been emptied, so nothing is queued twice. Empty input queues nothing.
     */
    fun setLyric(text: String) {
        val arrs = LyricUtils.splitLyricToMultiline(text, mRect.width(), mLineTextPaint)
        Timber.d("[setLyric]${text}|arrs.size[${arrs.size}]")
        var count = 0
        var tempStr = ""
        for (idx in arrs.indices) {
            count++
            tempStr += LyricUtils.arrToString(arrs[idx]) + "###"
            if (count == mLineCountMax) {
                addLyric(tempStr.removeSuffix("###"))
                count = 0
                tempStr = ""
            }
            if (idx == arrs.size - 1 && tempStr.isNotEmpty()) {
                addLyric(tempStr.removeSuffix("###"))
            }
        }
    }

    /**
     * This runs for ticks of both animators, so both play times are refreshed on every tick. Only
     * circle ticks change the arc.
     */
    override fun onAnimationUpdate(animation: ValueAnimator) {
        if (mClearFlag) {
            return
        }
        mCircleAnimationTime = mCircleAnimation.currentPlayTime
        mLineAnimationTime = mLineAnimation.currentPlayTime
        if (animation == mCircleAnimation) {
            val value = animation.animatedValue as Float
            mCircleDegreeStart = value
            // Example: at a value of 252.5 the sweep is already held at 90 degrees, and colorSlow
            // is (252.5 - 145) / 215 = 0.5. The arc colour therefore gets alpha factor 0.5,
            // reaching 0 at 360.
            val percent = value / mCircleSweepIncreaseEndDegree
            val percentFloat = if (percent > 1) 1F else percent
            var colorSlow = (value - mCircleSweepIncreaseEndDegree) / (360 - mCircleSweepIncreaseEndDegree)
            if (colorSlow < 0) {
                colorSlow = 0F
            }
            val maxRadian = mCircleSweepMaxDegree
            mCircleSweepDegree = maxRadian * percentFloat
            mCircleColor = LyricUtils.applyAlpha(1 - colorSlow, mCirclePaint.color)
        }

        if (mPlaying) {
            // With nothing left to play, the lines keep drifting at 0.02 px per ms since
            // completion, and no exit starts.
            if (mLyricQueue.isEmpty()) {
                //如果歌词播放完毕,按照一定规则移动
                mLineStage2ExitDistance = 0F
                mLineStage2TranslateDistance = 0.02F * (mLineAnimationTime - mLineShowCompletedTime)
            } else if (mLineExitFlag) {
                // Once 1000 ms have passed since the exit began, the next queued group replaces
                // the current one.
                if (mLineAnimationTime - mLineStage2ExitStartTime > CONST_LINE_EXIT_ANIMATION_DURATION) {
                    mPlaying = false
                    playLyric()
                    return
                }
                val percent = (mLineAnimationTime - mLineStage2ExitStartTime) / CONST_LINE_EXIT_ANIMATION_DURATION
                mLineStage2ExitDistance = mLineExitAnimationTimeInterpolator.getInterpolation(percent) * width
            } else {
                val translateTime = mLineAnimationTime - mLineShowCompletedTime
                mLineStage2TranslateDistance = translateTime * 0.02F
                // The drift is capped at half the area width, for example 364 for a 728-unit area.
                if (mLineStage2TranslateDistance > mRect.width() / 2) {
                    mLineStage2TranslateDistance = mRect.width() / 2F
                }
                // 距离歌词展示完成不足100ms时直接播放下一句
                if (translateTime < 0L && translateTime > -100L) {
                    mPlaying = false
                    playLyric()
                    return
                }
                // Once the lines have finished appearing, the exit starts from this tick's play time.
                if (translateTime >= 0L) {
                    mLineExitFlag = true
                    mLineStage2ExitStartTime = mLineAnimationTime
                }
            }
        }
        postInvalidate()
    }

    //第一行向左移动,第二行向右移动
    private fun drawLine(canvas: Canvas?, line: ArrayList<CWord>, direction: Int, animationTime: Long) {
        if (null == canvas) {
            return
        }
        canvas.save()
        // Direction 0 (even line indices) gives -1; odd indices give +1.
        val translateDirection = if (direction == 0) -1 else 1
        // The time is measured from completion. A negative value means the words are still
        // appearing, so the line is rotated instead of shifted.
        if (animationTime >= 0) {
            canvas.translate(translateDirection * (mLineStage2TranslateDistance - mLineStage2ExitDistance), 0F)
            for (idx in line.indices) {
                val word = line[idx]
                word.draw(canvas, mLineTextPaint, idx, mLineAnimationTime)
            }
        } else {
            //歌词内容还在展示的时候，设置返回角度展示
            val duration = mCircleAnimationDuration - mCircleAnimationTime
            val degree = -translateDirection * (duration.toFloat() / mCircleAnimationDuration * 30)
            canvas.rotate(degree, mRect.width() * 3 / 4F, mRect.height() / 2F)
            for (idx in line.indices) {
                val word = line[idx]
                word.draw(canvas, mLineTextPaint, idx, mLineAnimationTime)
            }
        }
        canvas.restore()
    }

    //绘制歌词
    private fun drawLines(canvas: Canvas?) {
        if (null == canvas) {
            return
        }
        canvas.save()
        canvas.translate(mRect.left, mRect.top)
        for ((idx, line) in mLineArr.withIndex()) {
            // Even and odd line indices get opposite directions.
            drawLine(canvas, line, idx % 2, mLineAnimationTime - mLineShowCompletedTime)
        }
        canvas.restore()
    }

    //绘制圆圈
    private fun drawCircle(canvas: Canvas?) {
        if (null == canvas) {
            return
        }

        if (mCircleSweepDegree == 360F) {
            return
        }
        // The paint colour is overwritten with the faded colour from the latest circle tick.
        mCirclePaint.color = mCircleColor
        // Subtracting 90 degrees makes an angle of 0 start at the top of the circle.
        canvas.drawArc(mRect, mCircleDegreeStart - 90F, mCircleSweepDegree, false, mCirclePaint)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (mClearFlag) {
            return
        }
        drawCircle(canvas)
        drawLines(canvas)
    }

    companion object {
        /**
         * This is mutable and shared by every instance. Each playLyric overwrites it, and CWord
         * reads it when drawing.
         */
        var nextWordAnimationStartDuration = 200L
        //歌词单个字符下出现的动画时间
        const val CONST_WORD_ANIMATION_DURATION: Long = 700
        const val CONST_LINE_EXIT_ANIMATION_DURATION = 1000F
        const val CONST_LINE_SPACE = 10F
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Only the line animator is paused and resumed with the window; the circle animator keeps
        // its own state.
        mLineAnimation.resume()
    }

    override fun onDetachedFromWindow() {
        mLineAnimation.pause()
        super.onDetachedFromWindow()
    }
}
