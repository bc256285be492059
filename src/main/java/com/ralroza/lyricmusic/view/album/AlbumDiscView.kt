/*
 * Draws a spinning record from an album image, prepared off the main thread, and three fixed
 * layers decoded from drawables, painted in a set order on each frame. An endless linear
 * ValueAnimator sweeping 0 to 360 drives the motion. Each update only posts an invalidate, and
 * onDraw reads the animator's current value to turn the album and aperture layers and to get the
 * needle angle. updateAlbumImg replaces the album bitmap from an IO coroutine, so onDraw skips
 * that layer until the first one exists.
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
import com.ralroza.lyricmusic.R
import com.ralroza.lyricmusic.common.AlbumType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

class AlbumDiscView : View, ValueAnimator.AnimatorUpdateListener {

    val TAG = "AlbumDiscView"
    /**
     * Album area size in pixels; it sets the centred mViewRect and is passed to album processing,
     * so init must read it before the first updateAlbumImg.
     */
    var mImgWidth = 0
    var mImgHeight = 0
    private val mPaint = Paint()
    private val mPaint2 = Paint()
    private var mCircle1R = 20 //专辑图片的内圆半径
    private var mCircle2R = 10 //专辑图片的外圆半径

    private lateinit var scope: CoroutineScope
    lateinit var mValueAnimator: ValueAnimator

    //1-bitmap
    lateinit var mRubberB: Bitmap //唱片底图
    lateinit var mAlbumB: Bitmap //专辑图片
    lateinit var mApertureB: Bitmap //光圈图片
    lateinit var mJitterB: Bitmap //指针图片
    //2-rect
    private lateinit var mViewRect: Rect
    /**
     * Full-view target for the base, needle and aperture layers, set once in onMeasure.
     */
    private lateinit var screenRect: Rect
    lateinit var mAlbumBRect: Rect
    lateinit var mRubberBRect: Rect
    lateinit var mApertureBRect: Rect
    lateinit var mJitterBRect: Rect


    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    /**
     * Both shorter constructors lead here, so init runs once per view, with null attrs when the
     * view is built from code.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        init(attrs)
    }

    fun init(attrs: AttributeSet?) {
        val array = context.obtainStyledAttributes(attrs, R.styleable.AlbumDiscView)
        // styleable indices: 0 inner radius, 1 outer radius, 2 height, 3 width
        mImgWidth = array.getDimension(3, 88f).toInt()
        mImgHeight = array.getDimension(2, 88f).toInt()
        mCircle1R = array.getDimension(0, 20f).toInt()
        mCircle2R = array.getDimension(1, 10f).toInt()

        array.recycle()

        mRubberB = BitmapFactory.decodeResource(resources, R.drawable.bg_album)
        // Each source rect covers the whole bitmap, so drawBitmap stretches the full image into
        // its target.
        mRubberBRect = Rect(0, 0, mRubberB.width, mRubberB.height)
        mApertureB = BitmapFactory.decodeResource(resources, R.drawable.bg_album_hh)
        mApertureBRect = Rect(0, 0, mApertureB.width, mApertureB.height)
        mJitterB = BitmapFactory.decodeResource(resources, R.drawable.bg_album_dd)
        mJitterBRect = Rect(0, 0, mJitterB.width, mJitterB.height)


        mPaint.style = Paint.Style.FILL
        mPaint.color = Color.BLUE
        mPaint.isAntiAlias = true

        mPaint2.style = Paint.Style.FILL
        mPaint2.color = Color.parseColor("#7f000000")
        mPaint2.isAntiAlias = true


        //属性动画
        mValueAnimator = ValueAnimator.ofFloat(0f, 360f)
        mValueAnimator.repeatCount = -1 //-1：无限次
        // One turn every 20 s at a linear rate is a steady 18 degrees per second, and each repeat
        // wraps from 360 back to 0.
        mValueAnimator.duration = 20000
        mValueAnimator.interpolator = LinearInterpolator()
        mValueAnimator.addUpdateListener(this)

        // SupervisorJob keeps one failed album update from cancelling later ones.
        scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

        val defalutimg = BitmapFactory.decodeResource(resources, R.drawable.album)
        // The default image is processed with isDraw false, so it shows on the next frame that
        // gets drawn instead of forcing one.
        updateAlbumImg(defalutimg)
    }

    fun updateAlbumImg(bitmap: Bitmap, isDraw: Boolean = false) {
        // Processing and both field writes run on an IO thread; onDraw checks that both fields are
        // initialized, so the album layer stays blank until the first result lands.
        scope.launch {
            mAlbumB = AlbumInterface.getAlbumBitmap(bitmap, mImgWidth, mImgHeight, mCircle1R, mCircle2R, AlbumType.SMALL_ALBUM.masksAColor)
            mAlbumBRect = Rect(0, 0, mAlbumB.width, mAlbumB.height)

            if (isDraw) {
                // Only when isDraw is true is a redraw requested; postInvalidate schedules onDraw
                // on the UI thread.
                withContext(Dispatchers.Main) {
                    postInvalidate()
                }
            }
        }


    }

    override fun onAnimationUpdate(animation: ValueAnimator) {
        // Each frame only schedules a redraw, and onDraw takes the angle from the animator, not
        // from this callback.
        postInvalidate()
    }


    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        // The rects are built on the first measure pass only, and later passes keep that geometry
        // even if the size changes. Example: a 300x300 view with an 88px image gives mViewRect
        // (106,106,194,194).
        if (!::screenRect.isInitialized) {
            screenRect = Rect(0, 0, measuredWidth, measuredHeight)
            mViewRect = Rect(
                    (measuredWidth - mImgWidth) / 2,
                    (measuredHeight - mImgHeight) / 2,
                    (measuredWidth + mImgWidth) / 2,
                    (measuredHeight + mImgHeight) / 2
            )
        }
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        if (canvas == null) return

        val value = mValueAnimator.animatedValue as Float

        // The album is drawn first, so the base, needle and aperture paint over it.
        if (::mAlbumB.isInitialized && ::mAlbumBRect.isInitialized) {
            // Each layer has its own save/restore so its rotation does not carry into the next
            // layer.
            canvas.save()
            canvas.rotate(value, (width / 2).toFloat(), (height / 2).toFloat())
            canvas.drawBitmap(mAlbumB, mAlbumBRect, mViewRect, mPaint)
            canvas.restore()
        }

        canvas.save()
        canvas.drawBitmap(mRubberB, mRubberBRect, screenRect, mPaint)
        canvas.restore()

        canvas.save()
        // The needle angle comes from AlbumInterface.jitterBitmapRotate, given the current disc
        // angle.
        canvas.rotate(AlbumInterface.jitterBitmapRotate(value), (width / 2).toFloat(), (height / 2).toFloat())
        canvas.drawBitmap(mJitterB, mJitterBRect, screenRect, mPaint)
        canvas.restore()

        canvas.save()
        canvas.rotate(value, (width / 2).toFloat(), (height / 2).toFloat())
        canvas.drawBitmap(mApertureB, mApertureBRect, screenRect, mPaint)
        canvas.restore()


    }

    fun startAnimate() {
        Timber.i("startAnimate")
        // start runs from 0 degrees again, so after stopAnimate cancels, the disc restarts from
        // its first angle instead of resuming.
        mValueAnimator.start()
    }

    fun stopAnimate() {
        Timber.i("stopAnimate")
        mValueAnimator.cancel()
    }
}
