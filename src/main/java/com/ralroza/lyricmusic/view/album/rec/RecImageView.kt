package com.ralroza.lyricmusic.view.album.rec

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import com.ralroza.lyricmusic.R
import kotlin.math.min

/**
 * The album picture of the REC style, centred under the REC bar at defaultMarginTop. A picture
 * replaced while shown rises to minMarginTop fading out, and the new one comes back down fading
 * in; otherwise it is swapped at once.
 */
class RecImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private var mDefaultMarginTop = 0f
    private var mMinMarginTop = 0f
    private var mCurMarginTop = 0f

    private val mPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private var mBitmap: Bitmap? = null
    private var mNextBitmap: Bitmap? = null

    /** 0 to 1 takes the old picture up and out, 1 to 2 brings the new one down and in. */
    private val mSwitchAnimator = ValueAnimator.ofFloat(0f, 2f).apply {
        duration = 1600
        interpolator = AccelerateDecelerateInterpolator()
        addUpdateListener {
            val value = it.animatedValue as Float
            if (value >= 1f) showNext()
            val rise = if (value < 1f) value else 2f - value
            mCurMarginTop = mDefaultMarginTop + (mMinMarginTop - mDefaultMarginTop) * rise
            mPaint.alpha = (255 * (1f - rise)).toInt()
            postInvalidate()
        }
        addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                showNext()
                mCurMarginTop = mDefaultMarginTop
                mPaint.alpha = 255
                postInvalidate()
            }
        })
    }

    init {
        val array = context.obtainStyledAttributes(attrs, R.styleable.RecImageView)
        mDefaultMarginTop = array.getDimension(R.styleable.RecImageView_defaultMarginTop, 0f)
        mMinMarginTop = array.getDimension(R.styleable.RecImageView_minMarginTop, 0f)
        array.recycle()
        mCurMarginTop = mDefaultMarginTop
    }

    /**
     * May be called from any thread (album results arrive on IO); the work is posted to the view.
     */
    fun replaceAlbumBitmap(bitmap: Bitmap, isAnimate: Boolean) {
        post {
            if (!isAnimate || mBitmap == null) {
                mSwitchAnimator.cancel()
                mBitmap = bitmap
                invalidate()
            } else {
                mNextBitmap = bitmap
                if (!mSwitchAnimator.isRunning) mSwitchAnimator.start()
            }
        }
    }

    fun stopAnimator() {
        mSwitchAnimator.cancel()
    }

    private fun showNext() {
        mNextBitmap?.let {
            mBitmap = it
            mNextBitmap = null
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val bitmap = mBitmap ?: return
        val side = min(width.toFloat(), height - mDefaultMarginTop).toInt()
        if (side <= 0) return
        val left = (width - side) / 2
        val top = mCurMarginTop.toInt()
        canvas.drawBitmap(bitmap, null, Rect(left, top, left + side, top + side), mPaint)
    }
}
