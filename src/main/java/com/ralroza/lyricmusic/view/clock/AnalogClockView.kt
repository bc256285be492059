/*
 * Draws an analog clock from four bitmaps (face, hour, minute and second hands), all scaled by one
 * device-dependent ratio. A coroutine on the main thread reads the current time about once a
 * second, turns it into hand angles, and requests a redraw. onDraw then paints the face and
 * rotates each hand by its stored angle. The loop starts when the layer is about to become visible
 * and is cancelled once it is no longer visible. initContent must load the bitmaps before the
 * first draw.
 */
package com.ralroza.lyricmusic.view.clock

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import com.ralroza.lyricmusic.R
import com.ralroza.lyricmusic.common.DevModel
import com.ralroza.lyricmusic.common.DeviceValueMap
import com.ralroza.lyricmusic.ui.base.BaseView
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class AnalogClockView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyle: Int = 0
) : BaseView(context, attrs, defStyle) {
    /**
     * Picked per device model through DevModel. Every destination rect scales a 360-unit square
     * design by it, so the default 2.1333334 gives a face 768 px square.
     */
    private var mRatio: Float =
        DevModel.getDeviceValue(
            DeviceValueMap(
                a1 = CONST_Ratio,
                a2 = CONST_Ratio,
                a3 = CONST_A3_Ratio,
                a5 = CONST_A3_Ratio,
                a6 = CONST_A6_Ratio,
                a8 = CONST_A6_Ratio,
                m1 = CONST_M1_Ratio,
                r1 = CONST_R1_Ratio,
                sansui = CONST_A3_Ratio,
                default = CONST_Ratio
            )
        )
    private val mFaceRect = RectF(0f, 0f, 360f * mRatio, 360f * mRatio)
    /**
     * Each hand rect spans x from 167 to 193 design units and the full height, so its center is
     * (180, 180) times the ratio, the face center. Rotating about the rect center therefore pivots
     * every hand at the middle of the face.
     */
    private val mHourRect = RectF(
            334f * mRatio / 2, 0f, 386f * mRatio / 2,
            360f * mRatio
    )
    private val mMinRect = RectF(
            334f * mRatio / 2, 0f, 386f * mRatio / 2,
            360f * mRatio
    )
    private val mSecondRect = RectF(
            334f * mRatio / 2, 0f, 386f * mRatio / 2,
            360f * mRatio
    )
    /**
     * Assigned only in initContent. Drawing before that would throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var mFaceBitmap: Bitmap
    private lateinit var mHourBitmap: Bitmap
    private lateinit var mMinBitmap: Bitmap
    private lateinit var mSecondBitmap: Bitmap
    private lateinit var mFaceBitmapRect: Rect
    private lateinit var mHourBitmapRect: Rect
    private lateinit var mMinBitmapRect: Rect
    private lateinit var mSecondBitmapRect: Rect
    /**
     * Angles in degrees, clockwise from twelve o'clock. drawView writes them and the draw methods
     * read them.
     */
    private var mRotationSecond = 0f
    private var mRotationHour = 0f
    private var mRotationMin = 0f

    private val mPaint = Paint()
    private val ANIMATION_DELAY = 1000L
    private var animatorJob: Job? = null

    init {
        initContent()
    }


    override fun initContent() {
        // Keeps repeated calls from decoding the bitmaps again.
        if (isInit) {
            return
        }
        if (DevModel.isWhiteWindowStyle()) {
            mFaceBitmap =
                BitmapFactory.decodeResource(context!!.resources, R.drawable.clock_face_x2_white)
            mHourBitmap =
                BitmapFactory.decodeResource(context!!.resources, R.drawable.clock_hour_x2_white)
            mMinBitmap =
                BitmapFactory.decodeResource(context!!.resources, R.drawable.clock_min_x2_white)
            mSecondBitmap =
                BitmapFactory.decodeResource(context!!.resources, R.drawable.clock_second_x2_white)
        } else {
            mFaceBitmap = BitmapFactory.decodeResource(context!!.resources, R.drawable.clock_face_x2)
            mHourBitmap = BitmapFactory.decodeResource(context!!.resources, R.drawable.clock_hour_x2)
            mMinBitmap = BitmapFactory.decodeResource(context!!.resources, R.drawable.clock_min_x2)
            mSecondBitmap =
                BitmapFactory.decodeResource(context!!.resources, R.drawable.clock_second_x2)
        }

        // Source rects cover each whole bitmap, so drawBitmap scales the full image into its
        // destination rect.
        mFaceBitmapRect = Rect(0, 0, mFaceBitmap.width, mFaceBitmap.height)
        mHourBitmapRect = Rect(0, 0, mHourBitmap.width, mHourBitmap.height)
        mMinBitmapRect = Rect(0, 0, mMinBitmap.width, mMinBitmap.height)
        mSecondBitmapRect = Rect(0, 0, mSecondBitmap.width, mSecondBitmap.height)
        isInit = true
    }

    /**
     * Drawing order sets stacking: the face goes underneath and the second hand on top.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        drawFace(canvas)
        drawHour(canvas)
        drawMin(canvas)
        drawSecond(canvas)
    }

    private fun drawFace(canvas: Canvas) {
        canvas.save()
        canvas.drawBitmap(mFaceBitmap, mFaceBitmapRect, mFaceRect, mPaint)
        mPaint.color = Color.RED
        canvas.restore()
    }

    private fun drawHour(canvas: Canvas) {
        canvas.save()
        // The rotation applies only until restore, so the next hand starts from an unrotated
        // canvas.
        canvas.rotate(mRotationHour, mHourRect.centerX(), mHourRect.centerY())
        canvas.drawBitmap(mHourBitmap, mHourBitmapRect, mHourRect, mPaint)
        canvas.restore()
    }

    private fun drawMin(canvas: Canvas) {
        canvas.save()
        canvas.rotate(mRotationMin, mMinRect.centerX(), mMinRect.centerY())
        canvas.drawBitmap(mMinBitmap, mMinBitmapRect, mMinRect, mPaint)
        canvas.restore()
    }

    private fun drawSecond(canvas: Canvas) {
        canvas.save()
        canvas.rotate(mRotationSecond, mSecondRect.centerX(), mSecondRect.centerY())
        canvas.drawBitmap(mSecondBitmap, mSecondBitmapRect, mSecondRect, mPaint)
        canvas.restore()
    }

    private fun drawView() {
        val mCalendar: Calendar = Calendar.getInstance()
        val second: Float = mCalendar.get(Calendar.SECOND).toFloat()
        val minute: Float = mCalendar.get(Calendar.MINUTE).toFloat()
        val hour: Float = mCalendar.get(Calendar.HOUR_OF_DAY).toFloat()
        // Each second is 6 degrees, and the minute hand creeps 0.1 degree per second. At 3:30:15
        // this gives second 90, minute 181.5 and hour 105.
        mRotationSecond = second * 360 / 60
        mRotationMin = minute * 360 / 60 + second * 6 / 60
        // hour % 12 folds 24-hour time, so 15 becomes 3 (90 degrees). Each minute then adds 0.5
        // degree.
        mRotationHour = (hour % 12) * 360 / 12 + minute * 30 / 60
        // Posts a redraw so onDraw runs with the new angles.
        postInvalidate()
    }

    override fun onLayerVisibilityWillChange(visibility: Int) {
        super.onLayerVisibilityWillChange(visibility)
        // Starting before the change lands means the hands already show the current time when the
        // layer appears.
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

    private fun startAnimator() {
        // Prevents a second loop from running alongside an active one.
        if (animatorJob?.isActive == true) return
        // A fresh scope on the main thread runs the loop, which repeats until endAnimator cancels
        // the job.
        animatorJob = CoroutineScope(Dispatchers.Main).launch {
            while (isActive) {
                drawView()
                delay(ANIMATION_DELAY)
            }
        }
    }

    private fun endAnimator() {
        // Cancelling stops the loop at its next delay. Clearing the field lets startAnimator
        // launch a new one.
        animatorJob?.cancel()
        animatorJob = null
    }

    companion object {
        private const val CONST_A3_Ratio = 1.9444444f
        private const val CONST_A6_Ratio = 2.75f
        private const val CONST_M1_Ratio = 3.3333333f
        private const val CONST_R1_Ratio = 3.0f
        private const val CONST_Ratio = 2.1333334f
    }
}
