/*
 * Draws an analog clock face from four decoded drawables and keeps its hands moving with the
 * current time. While the layer is visible, a main-thread coroutine wakes about once a second and
 * recomputes three rotation angles from the calendar. It then calls postInvalidate so that onDraw
 * repaints each hand with those angles. The angles are the only state shared between the timer and
 * drawing, and they start at zero, so every hand points to twelve until the first tick.
 */
package com.ralroza.lyricmusic.view.clock

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import com.ralroza.lyricmusic.R
import com.ralroza.lyricmusic.ui.base.BaseView
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import timber.log.Timber

class LedClockView5 : BaseView {
    private lateinit var mFaceBitmap: Bitmap
    private lateinit var mHourBitmap: Bitmap
    private lateinit var mMinBitmap: Bitmap
    private lateinit var mSecondBitmap: Bitmap
    private lateinit var mHourBitmapRect: Rect
    private lateinit var mMinBitmapRect: Rect
    private lateinit var mSecondBitmapRect: Rect
    /**
     * Angles in degrees, measured clockwise from twelve, written by drawView and read by the draw
     * methods.
     */
    private var mRotationSecond = 0f
    private var mRotationMin = 0f
    private var mRotationHour = 0f
    private val mPaint = Paint()
    private val mPaintRound = Paint()

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    /**
     * The hand bitmaps must be decoded here before the first onDraw, because the lateinit fields
     * would throw if read earlier.
     */
    override fun initContent() {
        init()
    }

    private fun init() {
        mFaceBitmap = BitmapFactory.decodeResource(context.resources, R.drawable.led_clock_5_bg)
        mHourBitmap = BitmapFactory.decodeResource(context.resources, R.drawable.led_clock_5_bg_hours)
        mMinBitmap = BitmapFactory.decodeResource(context.resources, R.drawable.led_clock_5_bg_min)
        mSecondBitmap = BitmapFactory.decodeResource(context.resources, R.drawable.led_clock_5_bg_miao)
        mHourBitmapRect = Rect(0, 0, mHourBitmap.width, mHourBitmap.height)
        mMinBitmapRect = Rect(0, 0, mMinBitmap.width, mMinBitmap.height)
        mSecondBitmapRect = Rect(0, 0, mSecondBitmap.width, mSecondBitmap.height)
        mPaintRound.color = Color.WHITE
        mPaintRound.style = Paint.Style.FILL
        mPaintRound.isAntiAlias = true
    }

    /**
     * Later calls paint over earlier ones, so the hour hand sits above the minute and second hands
     * and the dot covers all three pivots.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        drawFace(canvas)
        drawSecond(canvas)
        drawMin(canvas)
        drawHour(canvas)
        drawRoundDot(canvas)
    }

    private fun drawRoundDot(canvas: Canvas) {
        canvas.save()
        // A white disc of radius 9 is drawn at the view center, which is the pivot point the hands
        // rotate about.
        canvas.drawCircle((width / 2).toFloat(), (height / 2).toFloat(), 9f, mPaintRound)
        canvas.restore()
    }


    private fun drawFace(canvas: Canvas) {
        canvas.save()
        // The face is drawn unscaled at the top-left corner, so it lines up with the hands only
        // when its size matches the view.
        canvas.drawBitmap(mFaceBitmap, 0f, 0f, mPaint)
        mPaint.color = Color.RED
        canvas.restore()
    }

    private fun drawHour(canvas: Canvas) {
        Timber.v("drawHour w[$width], h[$height]")
        canvas.save()
        // The canvas is rotated about the view center, and the bitmap is then placed horizontally
        // centered with its bottom edge just below that center, so the hand swings around the
        // pivot.
        canvas.rotate(mRotationHour, (width / 2.0).toFloat(), (height / 2.0).toFloat())
        canvas.drawBitmap(mHourBitmap, ((width - mHourBitmap.width) / 2.0 + 0.8).toFloat(), (height / 2.0 - mHourBitmap.height + 21).toFloat(), mPaint)
        canvas.restore()
    }

    private fun drawMin(canvas: Canvas) {
        canvas.save()
        canvas.rotate(mRotationMin, (width / 2.0).toFloat(), (height / 2.0).toFloat())
        canvas.drawBitmap(mMinBitmap, ((width - mMinBitmap.width) / 2.0).toFloat(), (height / 2.0 - mMinBitmap.height + 8.5).toFloat(), mPaint)
        canvas.restore()
    }

    private fun drawSecond(canvas: Canvas) {
        canvas.save()
        canvas.rotate(mRotationSecond, (width / 2.0).toFloat(), (height / 2.0).toFloat())
        canvas.drawBitmap(mSecondBitmap, ((width - mSecondBitmap.width) / 2.0).toFloat(), (height / 2.0 - mSecondBitmap.height + 8.5).toFloat(), mPaint)
        canvas.restore()
    }

    /**
     * 获取当前时分秒
     */
    private fun drawView() {
        // At 10:15:30 the second hand is at 180 degrees and the minute hand at 3 + 90 = 93
        // degrees. The hour hand is at 10*30 + 15*0.5 = 307.5 degrees. Seconds advance the minute
        // hand 0.1 degree each, and minutes advance the hour hand 0.5 degree each.
        val calendar = Calendar.getInstance()
        val second = calendar.get(Calendar.SECOND).toFloat()
        mRotationSecond = second * 360f / 60f
        val minute = calendar.get(Calendar.MINUTE).toFloat()
        mRotationMin = second * 6f / 60f + minute * 360f / 60f
        val hour = calendar.get(Calendar.HOUR_OF_DAY)
        mRotationHour = (hour % 12) * 360f / 12f + minute * 30f / 60f
        postInvalidate()
    }


    private var animatorJob: Job? = null

    private val ANIMATION_DELAY = 1000L

    private fun startAnimator() {
        // Returning early stops repeated visibility events from starting a second ticking loop.
        if (animatorJob?.isActive == true) return
        // The loop runs on the main dispatcher, and it checks isActive so that cancelling the job
        // ends it at the next delay.
        animatorJob = CoroutineScope(Dispatchers.Main).launch {
            while (isActive) {
                drawView()
                delay(ANIMATION_DELAY)
            }
        }
    }

    private fun endAnimator() {
        animatorJob?.cancel()
        // Clearing the reference lets the next visible event start a fresh job.
        animatorJob = null
    }


    override fun onLayerVisibilityWillChange(visibility: Int) {
        super.onLayerVisibilityWillChange(visibility)
        // Ticking starts as soon as the layer is about to show, and it stops only after the layer
        // has become hidden.
        if (visibility == VISIBLE) {
            startAnimator()
        }
    }

    override fun onLayerVisibilityChanged(visibility: Int) {
        super.onLayerVisibilityChanged(visibility)
        if (visibility != VISIBLE) {
            endAnimator()
        }
    }


}
