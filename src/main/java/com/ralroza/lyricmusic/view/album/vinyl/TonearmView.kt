/*
 * Draws a tonearm bitmap rotated about a fixed pivot and animates its angle between a rest angle
 * (minAngle) and a play angle (maxAngle). startPlay and endPlay each cancel the opposite swing and
 * build a linear ValueAnimator that starts from the current angle. Each swing's duration is scaled
 * by the distance left, so a partial swing moves at the same speed as a full one. Every frame
 * writes curAngle and requests a redraw. The listener's startPlay fires only when a swing to
 * maxAngle ends without being cancelled, while its endPlay fires as soon as the return swing
 * begins.
 */
package com.ralroza.lyricmusic.view.album.vinyl

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator

import com.ralroza.lyricmusic.R

/**
 * 唱片机上的拾音臂
 */
class TonearmView : View, ValueAnimator.AnimatorUpdateListener {

    /**
     * Covers the whole bitmap; it is set once in init.
     */
    private lateinit var mTonearmSrc: Rect
    /**
     * Stays null until the first measure, and onDraw relies on it being set by then.
     */
    private var mTonearmDst: Rect? = null
    private lateinit var mTonearmBitmap: Bitmap
    private lateinit var mPaint: Paint

    private var minAngle = 0f //旋转的角度
    private var maxAngle = 50f

    private var floatAngle = 20f   // 旋转临界点角度
    /**
     * The full sweep, used to scale animation durations; with the defaults it is 50.
     */
    private var changeAngle = maxAngle - minAngle  //角度差

    /**
     * The pivot in view pixels passed to canvas.rotate; the whole bitmap turns around this point.
     */
    private var rotateX = 68  //指定旋转的坐标
    private var rotateY = 100

    /**
     * Every animation starts from this value, so reversing mid-swing continues from wherever the
     * arm is drawn.
     */
    private var curAngle = minAngle //当前角度
    private lateinit var mInterpolator: LinearInterpolator

    private var mEndAnimator: ValueAnimator? = null
    private var mStartAnimator: ValueAnimator? = null
    
    //设置一个监听器
    var mTonearmListener: TonearmListener? = null

    companion object {
        /**
         * Duration in milliseconds of a full sweep from minAngle to maxAngle.
         */
        const val PREPARE_TIME = 2000
    }

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context, attrs, defStyleAttr
    ) {
        mInterpolator = LinearInterpolator()
        init(attrs)
    }

    fun init(attrs: AttributeSet?) {
        //解析xml中的自定义属性
        val array = context.obtainStyledAttributes(attrs, R.styleable.VinylTonearmView)
        // Styleable entries are read by index (0 floatAngle, 1 maxAngle, 2 minAngle, 3 rotateX, 4
        // rotateY); any missing attribute keeps the default above.
        maxAngle = array.getFloat(1, maxAngle)
        minAngle = array.getFloat(2, minAngle)
        floatAngle = array.getFloat(0, floatAngle)
        rotateX = array.getInt(3, rotateX)
        rotateY = array.getInt(4, rotateY)
        array.recycle()
        // These are recomputed here so the starting angle and the sweep follow the attribute
        // values rather than the field defaults.
        curAngle = minAngle
        changeAngle = maxAngle - minAngle

        mTonearmBitmap = BitmapFactory.decodeResource(resources, R.drawable.vinyl_tonearm)
        val width = mTonearmBitmap.width
        val heigh = mTonearmBitmap.height
        mTonearmSrc = Rect(0, 0, width, heigh)

        //设置画笔的抗锯齿
        mPaint = Paint()
        mPaint.isAntiAlias = true
        mPaint.color = Color.BLACK
    }

    fun startPlay() {
        // A start swing that is already running is left alone, so repeated calls do not restart
        // it.
        if (mStartAnimator?.isRunning == true) {
            return
        }

        if (mEndAnimator != null) {
            mEndAnimator?.cancel()
        }
        val startAnimator = ValueAnimator.ofFloat(curAngle, maxAngle)
        // Example: with a 0 to 50 range and curAngle at 20, the duration is 2000 * (30 / 50) =
        // 1200 ms. If the arm is already at maxAngle, the duration is 0.
        startAnimator.duration =
            (PREPARE_TIME * ((maxAngle - curAngle) / changeAngle)).toLong()
        startAnimator.repeatCount = 0
        startAnimator.interpolator = mInterpolator
        startAnimator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
            }

            // The flag belongs to this one animator's listener, so each new swing starts
            // uncancelled.
            private var cancelled = false

            // cancel() also reports an end, so a swing cancelled by endPlay or stopAnimation is
            // skipped here.
            override fun onAnimationEnd(animator: Animator) {
                if (mTonearmListener != null && !cancelled) {
                    mTonearmListener?.startPlay()
                }
            }

            override fun onAnimationCancel(animation: Animator) {
                cancelled = true
            }
            override fun onAnimationRepeat(animation: Animator) {}

        })
        // Each frame goes through onAnimationUpdate, which stores the angle and redraws.
        startAnimator.addUpdateListener(this)
        mStartAnimator = startAnimator
        startAnimator.start()
    }

    fun endPlay() {
        if (mEndAnimator?.isRunning == true) {
            return
        }
        if (mStartAnimator != null) {
            mStartAnimator?.cancel()
        }
        val endAnimator = ValueAnimator.ofFloat(curAngle, minAngle)
        endAnimator.interpolator = mInterpolator
        // Example: from curAngle 50 back to 0, the duration is 2000 * (50 / 50) = 2000 ms.
        endAnimator.duration = (PREPARE_TIME * ((curAngle - minAngle) / changeAngle)).toLong()
        endAnimator.repeatCount = 0
        endAnimator.addUpdateListener(this)
        endAnimator.addListener(object : Animator.AnimatorListener {
            // Unlike the start swing, the listener here is told at the beginning of the return
            // swing, not at its end.
            override fun onAnimationStart(animation: Animator) {
                if (mTonearmListener != null) {
                    mTonearmListener?.endPlay()
                }
            }

            override fun onAnimationCancel(animator: Animator) {}
            override fun onAnimationEnd(animator: Animator) {}
            override fun onAnimationRepeat(animation: Animator) {}
        })
        mEndAnimator = endAnimator
        endAnimator.start()
    }

    /**
     * The arm stays at whatever angle it had reached. A cancelled start swing does not notify the
     * listener, so the disc is not started.
     */
    fun stopAnimation() {
        if (mStartAnimator != null) {
            mStartAnimator?.cancel()
        }
        if (mEndAnimator != null) {
            mEndAnimator?.cancel()
        }
    }

    /**
     * When visible, the arm animates toward the target angle, or only redraws if it is already
     * there.
     */
    fun setPlayState(mMainViewVisible: Boolean, isPlay: Boolean) {
        if (mMainViewVisible) {
            if (isPlay) {
                // 播放状态，并且视角不在最大值画面中，就播放动画
                if (curAngle != maxAngle) {
                    startPlay()
                } else {
                    postInvalidate()
                }
            } else {
                // 停止状态，并且视角不在最小值画面中，就停止动画
                if (curAngle != minAngle) {
                    endPlay()
                } else {
                    postInvalidate()
                }
            }
        } else {
            // While hidden, the angle is snapped without animation or redraw, so the next time the
            // view is shown the arm is already in the right pose.
            curAngle = if (isPlay) {
                maxAngle
            } else {
                minAngle
            }
        }
    }

    override fun onAnimationUpdate(animation: ValueAnimator) {
        // The value is a Float because both animators are built with ofFloat.
        curAngle = animation.animatedValue as Float
        postInvalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // The rectangle is computed only once, so later size changes keep the first placement.
        if (mTonearmDst == null) {
            // The bitmap is placed against the right edge and centred vertically. Example: a
            // 300x400 view with a 100x200 bitmap gives the rect (200, 100, 300, 300).
            val l = measuredWidth - mTonearmSrc.width()
            val t = (measuredHeight - mTonearmSrc.height()) / 2
            val b = (measuredHeight + mTonearmSrc.height()) / 2

            mTonearmDst = Rect(l, t, measuredWidth, b)
        }
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        // The rotation is applied to the canvas before drawing, so the bitmap is drawn already
        // turned by curAngle.
        canvas?.rotate(curAngle, rotateX.toFloat(), rotateY.toFloat())
        canvas?.drawBitmap(mTonearmBitmap, mTonearmSrc, mTonearmDst!!, mPaint)
    }

}
