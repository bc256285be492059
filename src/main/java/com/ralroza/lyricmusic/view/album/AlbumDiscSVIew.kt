/*
 * Draws a disc bitmap that spins without stopping. The constructor decodes the image on an IO
 * coroutine and builds a ValueAnimator that loops from 0 to 360. Each animation frame calls
 * postInvalidate. onDraw rotates the canvas about the view centre by the current value and
 * stretches the bitmap over the view. Nothing is drawn until both bitmap fields are set, and
 * startAnimation/stopAnimation control the spin.
 */
package com.ralroza.lyricmusic.view.album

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
import androidx.annotation.DrawableRes
import com.ralroza.lyricmusic.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AlbumDiscSVIew : View, ValueAnimator.AnimatorUpdateListener {

    private val mValueAnimator: ValueAnimator
    private lateinit var mDiscBitmap: Bitmap
    private lateinit var mDiscRect:Rect
    private var mViewRect:Rect?=null
    private val scope = CoroutineScope(Job() + Dispatchers.IO)


    constructor(ctx: Context) : this(ctx, null)
    constructor(ctx: Context, attrs: AttributeSet?) : this(ctx, attrs, 0)
    constructor(ctx: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        ctx,
        attrs,
        defStyleAttr
    ) {
        // isDraw defaults to false here, so the first image shows on the next draw that happens.
        loadDisc(R.drawable.ss_album2_disc)
        mPaint = Paint().apply {
            style = Paint.Style.FILL
            color = Color.BLUE
            isAntiAlias = true
        }
        // 设置旋转动画
        mValueAnimator = ValueAnimator.ofFloat(0f, 360f).apply {
            repeatCount = ValueAnimator.INFINITE
            // One turn per 5.2 s is about 69 degrees per second.
            duration = 5200
            interpolator = LinearInterpolator()
            addUpdateListener(this@AlbumDiscSVIew)
        }
    }

    /**
     * Decoding and both field writes happen on the IO thread. onDraw checks both fields, so a draw
     * that runs while mDiscBitmap is set but mDiscRect is not is skipped.
     */
    fun loadDisc(@DrawableRes resId:Int,isDraw:Boolean=false) {
        scope.launch {
            mDiscBitmap = BitmapFactory.decodeResource(resources, resId)
            mDiscRect = Rect(0,0,mDiscBitmap.width,mDiscBitmap.height)
            withContext(Dispatchers.Main){
                if (isDraw) postInvalidate()
            }
        }
    }

    private var mPaint: Paint? = null
    fun startAnimation() {
        mValueAnimator.start()
    }

    fun stopAnimation() {
        // Cancelling ends the update callbacks, so no more redraws are requested from the
        // animator.
        mValueAnimator.cancel()
    }

    override fun onAnimationUpdate(animation: ValueAnimator?) {
        postInvalidate()
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        if (canvas != null && ::mDiscBitmap.isInitialized && ::mDiscRect.isInitialized) {
            val degree = mValueAnimator.animatedValue as Float
            // The rectangle is built from the size at the first draw that has a bitmap, and the
            // whole bitmap is scaled into it.
            if (mViewRect == null) {
                mViewRect = Rect(0,0,width,height)
            }
            // save/restore keeps the rotation from affecting later drawing on the same canvas.
            canvas.save()
            canvas.rotate(degree, (width / 2).toFloat(), (height / 2).toFloat())
            canvas.drawBitmap(mDiscBitmap,mDiscRect,mViewRect!!,mPaint)
            canvas.restore()
        }
    }

}
