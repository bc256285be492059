package com.ralroza.lyricmusic.view.album.vinyl

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import com.ralroza.lyricmusic.R
import com.ralroza.lyricmusic.view.album.AlbumInterface
import kotlin.math.min

/**
 * The black record of the vinyl style: a disc of radius vinylMaskR with the album cut to a circle
 * of radius vinylAlbumR (tinted with vinylMaskColor) as its label. It turns while the tonearm
 * rests on it.
 */
class DiscView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private var mAlbumR = 200f
    private var mMaskR = 400f
    private var mMaskColor = Color.parseColor("#26000000")

    private val mPaint = Paint().apply { isAntiAlias = true }
    private val mGroovePaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.STROKE
        strokeWidth = 2f
        color = Color.parseColor("#FF2A2A2A")
    }
    private var mAlbumBitmap: Bitmap? = null

    private val mAnimator = ValueAnimator.ofFloat(0f, 360f).apply {
        duration = 12000
        repeatCount = ValueAnimator.INFINITE
        interpolator = LinearInterpolator()
        addUpdateListener { postInvalidate() }
    }

    init {
        val array = context.obtainStyledAttributes(attrs, R.styleable.VinylDiscView)
        mAlbumR = array.getDimension(R.styleable.VinylDiscView_vinylAlbumR, mAlbumR)
        mMaskColor = array.getColor(R.styleable.VinylDiscView_vinylMaskColor, mMaskColor)
        mMaskR = array.getDimension(R.styleable.VinylDiscView_vinylMaskR, mMaskR)
        array.recycle()
    }

    /**
     * Cuts the album to the round label and redraws.
     */
    fun generateCircle(bitmap: Bitmap) {
        mAlbumBitmap = AlbumInterface.getArtDisc(
            bitmap, mAlbumR.toInt(), Color.BLACK, mAlbumR / 8, Color.TRANSPARENT, 0f, mMaskColor
        )
        postInvalidate()
    }

    fun startAnimator() {
        if (mAnimator.isPaused) mAnimator.resume() else if (!mAnimator.isStarted) mAnimator.start()
    }

    /**
     * Stops the turn where it is; the next start goes on from that angle.
     */
    fun endAnimator() {
        mAnimator.pause()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val cx = width / 2f
        val cy = height / 2f
        val discR = min(mMaskR, min(cx, cy))
        mPaint.color = Color.BLACK
        canvas.drawCircle(cx, cy, discR, mPaint)
        var r = mAlbumR + 12f
        while (r < discR - 6f) {
            canvas.drawCircle(cx, cy, r, mGroovePaint)
            r += 14f
        }
        val album = mAlbumBitmap ?: return
        canvas.save()
        canvas.rotate(mAnimator.animatedValue as Float, cx, cy)
        val dst = Rect((cx - mAlbumR).toInt(), (cy - mAlbumR).toInt(), (cx + mAlbumR).toInt(), (cy + mAlbumR).toInt())
        canvas.drawBitmap(album, null, dst, mPaint)
        canvas.restore()
    }
}
