/*
 * Draws four bitmaps: a blinking dot at the top-start corner, two icons that drift in mirrored
 * directions around their resting spots, and a pulsing caption centred near the bottom. init reads
 * the content margins from attributes and decodes the bitmaps, then onMeasure fixes the remaining
 * positions once from the first measured size, and onDraw paints using the current offsets and
 * paint alphas. Three animators drive the motion. The float animator is only a per-frame tick
 * whose callback recomputes the drift from wall-clock time, while the two alpha animators write
 * straight into their paints. startAnimate and stopAnimate run or cancel all three together.
 */
package com.ralroza.lyricmusic.view.album.rec

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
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
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.LinearInterpolator
import com.ralroza.lyricmusic.R
import java.util.Random

class FloatView : View, ValueAnimator.AnimatorUpdateListener {

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?)
            : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        init(attrs)
    }

    private var mContentMarginTop: Float = 0f
    private var mContentMarginBottom: Float = 0f

    private var mContentMarginStart: Float = 0f
    private var mContentMarginEnd: Float = 0f

    private lateinit var menuBitmap: Bitmap
    private lateinit var recTxBitmap: Bitmap
    private lateinit var recBitmap: Bitmap
    private lateinit var dotBitmap: Bitmap

    /**
     * Assigned only on the first onMeasure; once it is initialized, later measure passes keep the
     * positions computed then.
     */
    private lateinit var screenRect: Rect
    private var recTxMarginTop: Float = 0f

    private var recTxMarginStart: Float = 0f
    /**
     * Left x of the rec icon, set in init to sit just right of the dot.
     */
    private var recMarginStart: Float = 0f // rec margin start
    /**
     * Left x of the menu bitmap, chosen so its right edge ends mContentMarginEnd from the view's
     * right edge.
     */
    private var menuMarginEnd: Float = 0f // menu  需要摆放上去的位置 left

    private val mDotPaint = Paint()
    private val mTxPaint = Paint()
    private val mPaint = Paint()

    /**
     * Its animated value is never read; it only supplies update callbacks, and the very long
     * duration with infinite repeats keeps them coming.
     */
    private val mFloatAnimator = ValueAnimator.ofFloat(0f, 1f)

    /**
     * Starting below zero keeps the dot fully transparent for part of each sweep, because the
     * listener clamps negatives to 0. Over a linear 990 ms run across 285 units, about 104 ms at
     * the low end sits at alpha 0.
     */
    private val mDotAlphaAnimator = ValueAnimator.ofFloat(-30f, 255f)
    private val mTxAlphaAnimator = ValueAnimator.ofFloat(0f, 255f)

    /**
     * Wall-clock time of the float animator's start, from which onAnimationUpdate measures elapsed
     * time.
     */
    private var startTime: Long = -1

    private val random = Random()
    private var lastPhaseInt = -1


    /**
     * frequency is the number of new drift targets per second; amplitude bounds each target to the
     * range -3 to 3 pixels on each axis.
     */
    private var frequency = 3f
    private var amplitude = 3f


    private var lastOffsetX: Float = 0f //x轴偏移
    private var lastOffsetY: Float = 0f //y轴偏移
    private var nextOffsetX: Float = 0f //x轴偏移
    private var nextOffsetY: Float = 0f //y轴偏移
    private var currentOffsetX: Float = 0f //x轴偏移
    private var currentOffsetY: Float = 0f //y轴偏移


    private val interpolator = AccelerateDecelerateInterpolator()

    fun init(attrs: AttributeSet?) {
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.FloatView)
        mContentMarginTop = typedArray.getDimension(R.styleable.FloatView_contentMarginTop, 0f)
        mContentMarginBottom =
            typedArray.getDimension(R.styleable.FloatView_contentMarginBottom, 0f)
        mContentMarginStart = typedArray.getDimension(R.styleable.FloatView_contentMarginStart, 0f)
        mContentMarginEnd = typedArray.getDimension(R.styleable.FloatView_contentMarginEnd, 0f)
        typedArray.recycle()

        menuBitmap = BitmapFactory.decodeResource(resources, R.drawable.rec_menu)
        recTxBitmap = BitmapFactory.decodeResource(resources, R.drawable.rec_tx)
        recBitmap = BitmapFactory.decodeResource(resources, R.drawable.rec_ic)
        dotBitmap = BitmapFactory.decodeResource(resources, R.drawable.rec_red_dot)


        mDotPaint.isAntiAlias = true
        mDotPaint.color = Color.BLACK
        mPaint.isAntiAlias = true
        mPaint.color = Color.BLACK
        mTxPaint.isAntiAlias = true
        mTxPaint.color = Color.BLACK


        // 计时器
        mFloatAnimator.duration = 10000000L
        mFloatAnimator.repeatCount = ValueAnimator.INFINITE
        mFloatAnimator.repeatMode = ValueAnimator.REVERSE
        mFloatAnimator.interpolator = interpolator
        mFloatAnimator.addUpdateListener(this)
        mFloatAnimator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationStart(animation: Animator) {
                // Resetting lastPhaseInt to 0 means the first tick, at phase 0, keeps this freshly
                // drawn target instead of rolling another one; the segment starts from whatever
                // last offsets remain.
                startTime = System.currentTimeMillis()
                nextOffsetX = (random.nextFloat() * 2 - 1) * amplitude
                nextOffsetY = (random.nextFloat() * 2 - 1) * amplitude
                lastPhaseInt = 0
            }
        })



        mDotAlphaAnimator.duration = 990
        mDotAlphaAnimator.repeatCount = ValueAnimator.INFINITE
        mDotAlphaAnimator.repeatMode = ValueAnimator.REVERSE
        mDotAlphaAnimator.interpolator = LinearInterpolator()
        mDotAlphaAnimator.addUpdateListener { va ->
            mDotPaint.alpha = (mDotAlphaAnimator.animatedValue as Float).toInt().coerceAtLeast(0)
        }

        mTxAlphaAnimator.duration = 1330
        mTxAlphaAnimator.repeatCount = ValueAnimator.INFINITE
        mTxAlphaAnimator.repeatMode = ValueAnimator.REVERSE
        mTxAlphaAnimator.interpolator = LinearInterpolator()
        mTxAlphaAnimator.addUpdateListener { va ->
            mTxPaint.alpha = (mTxAlphaAnimator.animatedValue as Float).toInt()
        }


        // Leaves a 7 px gap between the dot and the rec icon.
        recMarginStart = mContentMarginStart + dotBitmap.width + 7


    }

    override fun onAnimationUpdate(animation: ValueAnimator) {

        // Elapsed time becomes a phase. For example, 1.5 s at frequency 3 gives phase 4.5, so
        // segment 4 with frac 0.5, which the eased curve keeps at 0.5, placing the icon halfway
        // between the last and next targets.
        val currentTime = System.currentTimeMillis() - startTime
        // 计算当前时间相位，每秒完成 frequency 个 cycle
        val phase = (currentTime / 1000.0f) * frequency

        val currentPhaseInt =
            phase.toInt()            // 2️⃣ 当前所处的整数相位
        val frac = phase - currentPhaseInt // 3️⃣ 得到片段长度（距离下一个点的进度 0~1）

        // On entering a new segment, the old target becomes the start and a new random target is
        // drawn. If a frame skips several segments, only one new target is drawn.
        if (currentPhaseInt != lastPhaseInt) {

            /* =======  相位发生了 +1（刚开始下一段）  ======= */
            lastOffsetX = nextOffsetX                 // 上一段目标变成起点
            nextOffsetX = (random.nextFloat() * 2 - 1) * amplitude   // 新段随机目标

            lastOffsetY = nextOffsetY
            nextOffsetY = (random.nextFloat() * 2 - 1) * amplitude

            lastPhaseInt = currentPhaseInt
        }


        // 4️⃣ 按缓动函数计算插值系数
        val easeFrac = interpolator.getInterpolation(frac)  // 0~1 eased


        // 5️⃣ 计算当前偏移
        currentOffsetX = lastOffsetX + (nextOffsetX - lastOffsetX) * easeFrac
        currentOffsetY = lastOffsetY + (nextOffsetY - lastOffsetY) * easeFrac

        // Drawing happens in onDraw, which reads the offsets computed here.
        postInvalidate()
    }

    fun startAnimate() {
        mFloatAnimator.start()
        mDotAlphaAnimator.start()
        mTxAlphaAnimator.start()
    }

    /**
     * Cancelling leaves the offsets and paint alphas at their last values, so the next draw keeps
     * the last pose.
     */
    fun stopAnimate() {
        mDotAlphaAnimator.cancel()
        mTxAlphaAnimator.cancel()
        mFloatAnimator.cancel()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        if (!::screenRect.isInitialized) {
            screenRect = Rect(0, 0, measuredWidth, measuredHeight)
            menuMarginEnd = screenRect.width() - menuBitmap.width - mContentMarginEnd
            recTxMarginTop = screenRect.height() - recTxBitmap.height - mContentMarginBottom
            // Integer division centres the caption horizontally, for example (1080 - 300) / 2 =
            // 390.
            recTxMarginStart = ((screenRect.width() - recTxBitmap.width) / 2).toFloat()
        }
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        if (canvas != null) {

            // The dot does not drift; only its paint alpha changes.
            canvas.drawBitmap(dotBitmap, mContentMarginStart, mContentMarginTop, mDotPaint)
            canvas.drawBitmap(
                recBitmap,
                recMarginStart + currentOffsetX,
                mContentMarginTop + currentOffsetY,
                mPaint
            )
            // The menu uses the negated offsets, so it moves opposite to the rec icon.
            canvas.drawBitmap(
                menuBitmap,
                menuMarginEnd - currentOffsetX,
                mContentMarginTop - currentOffsetY,
                mPaint
            )
            canvas.drawBitmap(recTxBitmap, recTxMarginStart, recTxMarginTop, mTxPaint)
        }
    }
}
