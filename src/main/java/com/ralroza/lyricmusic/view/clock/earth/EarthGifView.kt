/*
 * Draws a planet bitmap spinning about the view centre, with a tilted, flattened ring drawn over
 * it. initView reads the sizes, loads the planet and builds the ring bitmap once, and
 * onSizeChanged fixes where the planet is placed. One 30-second animator drives both parts: each
 * update requests a redraw, and onDraw turns the current value into rotation angles.
 */
package com.ralroza.lyricmusic.view.clock.earth

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import com.ralroza.lyricmusic.R
import kotlin.math.max

class EarthGifView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr), ValueAnimator.AnimatorUpdateListener {

    /**
     * 行星
     */
    private lateinit var mPaint: Paint

    /**
     * Side length in pixels of the square the planet bitmap is scaled into, read from attribute
     * index 2.
     */
    private var mPlaneR = 100f
    private lateinit var mPlanetBitmap: Bitmap
    private lateinit var mOldPlanetRect: Rect
    private lateinit var mCirclePaint: Paint
    private lateinit var mNewPlanetRect: Rect
    /**
     * Makes onSizeChanged compute the planet rect only once, so later size changes keep the first
     * centring.
     */
    private var isInitNewRect = false

    private var mBeltsR = 100f
    val mMatrix = Matrix()
    private var mBeltsArcWidth = 100f
    private lateinit var mRawBeltsBitmap: Bitmap
    /**
     * Vertical squash factor that turns the ring's circle into a flat ellipse.
     */
    private var mScaleY = 1f / 5
    private lateinit var mValueAnimator: ValueAnimator

    init {
        initView(context, attrs)
    }

    /**
     * 初始化数据
     */
    fun initView(context: Context, attrs: AttributeSet?) {
        // Attributes are read by position within the EarthGifView styleable, and mBeltsArcWidth
        // must be set here before drawBeltsBitmap reads it below.
        val ta = context.obtainStyledAttributes(attrs, R.styleable.EarthGifView)
        mPlaneR = ta.getDimension(2, 339f)
        mBeltsR = ta.getDimension(1, 494f)
        mBeltsArcWidth = ta.getDimension(0, 2f)
        mScaleY = ta.getFloat(3, 1f / 5)
        ta.recycle()

        mPlanetBitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_clock_planet)

        val planetWidth = mPlanetBitmap.width
        val planetHeight = mPlanetBitmap.height
        mOldPlanetRect = Rect(0, 0, planetWidth, planetHeight)

        mPaint = Paint().apply {
            style = Paint.Style.FILL
            color = Color.BLACK
            isAntiAlias = true
        };
        mCirclePaint = Paint().apply {
            style = Paint.Style.FILL
            color = Color.BLACK
            isAntiAlias = true
        };
        // Runs from 0 to 1 linearly every 30 seconds, without end; both draw steps multiply the
        // value by 360, so planet and ring each make one full turn per 30 seconds.
        mValueAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 30 * 1000L
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            addUpdateListener(this@EarthGifView)
        }

        mRawBeltsBitmap = drawBeltsBitmap(mBeltsR, mBeltsR, R.color.fd9d9d9, R.color.f262626)
    }


    /**
     * 开始动画
     */
    fun startAnimator() {
        // Skipping start while running keeps a repeated visible event from restarting the spin at
        // 0.
        if (!mValueAnimator.isStarted) {
            mValueAnimator.start()
        }
    }

    /**
     * 停止
     */
    fun stopAnimator() {
        mValueAnimator.cancel()
    }

    fun drawBeltsBitmap(
        width: Float, height: Float, resId: Int, resId2: Int
    ): Bitmap {
        val padding = max(width, height).toInt()
        val rawBitmap = Bitmap.createBitmap(padding, padding, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(rawBitmap)
        val paint = Paint()
        paint.style = Paint.Style.FILL
        paint.color = resources.getColor(resId)
        paint.isAntiAlias = true
        canvas.drawCircle(
            (padding / 2).toFloat(), (padding / 2).toFloat(), (padding / 2).toFloat(), paint
        )
        //混合模式
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_OUT)
        // SRC_OUT clears the area under the new circle, so with the default 494 bitmap the inner
        // circle of radius 247 minus the arc width (245) is removed, leaving a ring 2 pixels wide.
        canvas.drawCircle(
            padding / 2f, padding / 2f, padding / 2f - mBeltsArcWidth, paint
        )

        // SRC_IN paints only where the ring remains, so a circle centred on the left edge with
        // radius padding/2.5 (197.6 for 494) recolours the ring's left part.
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        paint.color = resources.getColor(resId2)
        canvas.drawCircle(
            0f, padding / 2f, (padding / 2.5).toFloat(), paint
        )
        return rawBitmap
    }

    fun getRotateBitmap(source: Bitmap, angle: Float): Bitmap {
        val retBitmap = Bitmap.createBitmap(
            source.width, source.height, Bitmap.Config.ARGB_8888
        )
        val matrix = Matrix()
        val pCanvas = Canvas(retBitmap)
        matrix.setRotate(angle, source.width / 2f, source.height / 2f)
        pCanvas.drawBitmap(source, matrix, mCirclePaint)
        return retBitmap
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        val width = measuredWidth
        val height = measuredHeight
        if (!isInitNewRect) {
            isInitNewRect = true
            // For a 600 by 600 view and the default 339, left and top are (600-339)/2 = 130.5,
            // truncated to 130, while right and bottom come to 469.
            mNewPlanetRect = Rect(
                ((width - mPlaneR) / 2).toInt(),
                ((height - mPlaneR) / 2).toInt(),
                ((width + mPlaneR) / 2).toInt(),
                ((height + mPlaneR) / 2).toInt(),
            )
        }
    }

    override fun onAnimationUpdate(animation: ValueAnimator) {
        // Each frame requests a redraw, and onDraw then reads the current animatedValue.
        postInvalidate()
    }

    private fun drawBelts(canvas: Canvas) {
        canvas.save()
        mMatrix.reset()
        //画光带
        canvas.rotate(16.23f, width / 2f, height / 2f)
        val currentAnimationValue = mValueAnimator.animatedValue as Float
        // Rotating before the squash spins the ring within its own circle, so the recoloured arc
        // travels around the flattened ellipse while the ellipse keeps its shape.
        mMatrix.postRotate(
            currentAnimationValue * 360f, mRawBeltsBitmap.width / 2f, mRawBeltsBitmap.height / 2f
        )
        //垂直压缩
        mMatrix.postScale(1f, mScaleY)
        // Centres the squashed bitmap vertically: for height 600, a 494 bitmap and scale 0.2, it
        // moves down (600-98.8)/2 = 250.6, with no horizontal shift.
        mMatrix.postTranslate(
            0f, (height - mScaleY * mRawBeltsBitmap.height) / 2
        )
        canvas.drawBitmap(mRawBeltsBitmap, mMatrix, mCirclePaint)
        canvas.restore()
    }

    private fun drawPlanet(canvas: Canvas) {
        canvas.save()
        val currentAnimationValue = mValueAnimator.animatedValue as Float
        //画地球
        canvas.rotate(
            currentAnimationValue * 360f, width / 2f, height / 2f
        )
        canvas.drawBitmap(mPlanetBitmap, mOldPlanetRect, mNewPlanetRect, mPaint)
        canvas.restore()
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        canvas?.run {
            // The planet is drawn first so the ring is painted over it.
            drawPlanet(this)
            drawBelts(this)
        }

    }


}
