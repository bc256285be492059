/*
 * Draws a spinning record made of a rounded album cover and three full-view layer bitmaps, all
 * turned by one ValueAnimator. Call init() only once the view is attached to a LifecycleOwner. It
 * decodes the layers on the IO dispatcher, then sets isInit, loads a random default cover and,
 * unless the white window style is active, registers a MusicManager callback that swaps covers.
 * Each animator frame posts an invalidate, and onDraw reads the animator's current angle.
 * startAnimate and stopAnimate use mIsOpenAnimator to ignore repeated calls; forceStartAnimate
 * restarts no matter what.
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

import androidx.lifecycle.ViewTreeLifecycleOwner
import androidx.lifecycle.lifecycleScope

import com.ralroza.lyricmusic.R
import com.ralroza.lyricmusic.common.AlbumType
import com.ralroza.lyricmusic.common.DevModel
import com.ralroza.lyricmusic.manager.LoadingListener
import com.ralroza.lyricmusic.manager.MusicManager

import kotlin.random.Random

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import timber.log.Timber

/**
 * Implements AnimatorUpdateListener so that the rotation animator calls back into this view on
 * every frame.
 */
class BigAlbumBView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet?,
    defStyleAttr: Int
) : View(context, attrs, defStyleAttr), ValueAnimator.AnimatorUpdateListener, AlbumInterface {

    private val TAG = this::class.java.simpleName

    /**
     * Goes from 0 to 360 degrees every 20 s, linearly and without end; its animatedValue is the
     * angle shared by the cover and the top layer in onDraw.
     */
    private lateinit var mRotateValueAnimator: ValueAnimator
    /**
     * Destination rect for the cover, centred in the view. For example, a 400x400 view with an
     * 88x88 image gives (156, 156, 244, 244).
     */
    private lateinit var mImgViewRect: Rect

    /**
     * Source rect spanning the whole rounded cover; it stays null until the first cover loads, and
     * onDraw skips the cover while it is null.
     */
    private var mImgRect: Rect? = null
    private var mImgBitmap: Bitmap? = null

    // 黑胶相关
    private lateinit var mBgHHBitmap: Bitmap
    private lateinit var mBgHHRect: Rect
    private lateinit var mBgSliceBitmap: Bitmap
    private lateinit var mBgSliceRect: Rect
    private lateinit var mBgJitterHHB: Bitmap
    private lateinit var mBgJitterHHR: Rect

    /**
     * True between startAnimate/forceStartAnimate and stopAnimate, so repeated start or stop calls
     * only log.
     */
    private var mIsOpenAnimator = false
    private val mPaint: Paint = Paint()
    private var mImgWidth = 0
    private var mImgHeight = 0
    /**
     * Set on the main side only after the three layer bitmaps are decoded; onDraw returns early
     * before then, because reading the lateinit layers would throw.
     */
    private var isInit = false
    private lateinit var screenRect: Rect

    override var loadingListener: LoadingListener? = null
    override val albumType: AlbumType
        get() = AlbumType.BIG_ALBUM

    // 获取 lifecycleScope
    private val lifecycleScope: CoroutineScope
        get() = ViewTreeLifecycleOwner.get(this)?.lifecycleScope
            ?: throw IllegalStateException("View 未关联到 LifecycleOwner")

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    init {
        initialize( attrs)
    }

    private fun initialize(attrs: AttributeSet?) {
        val ta = context.obtainStyledAttributes(attrs, R.styleable.BigAlbumBView)
        // 样式属性下标：1 为图片宽度，0 为图片高度
        mImgWidth = ta.getDimension(1, 88f).toInt()
        mImgHeight = ta.getDimension(0, 88f).toInt()
        ta.recycle()

        mPaint.apply {
            style = Paint.Style.FILL
            color = Color.BLUE
            isAntiAlias = true
        }

        mRotateValueAnimator = ValueAnimator.ofFloat(0f, 360f).apply {
            repeatCount = ValueAnimator.INFINITE
            duration = 20000L
            interpolator = LinearInterpolator()
            addUpdateListener(this@BigAlbumBView)
        }
    }

    fun init() {
        // The order matters: layers are decoded off the main thread first, then isInit is set,
        // then a cover is loaded, and only after that can callbacks replace it.
        lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                initBitmap()
            }
            isInit = true
            loadDefaultImg()
            if (!DevModel.isWhiteWindowStyle()) {
                addMusicManagerCallback()
            }
        }
    }

    override fun addMusicManagerCallback() {
        MusicManager.addCallback { musicResult ->
            lifecycleScope.launch {
                // A 200 result without a cover (no match) shows the default image too.
                val bitmap = musicResult.data
                if (musicResult.code == 200 && bitmap != null) {
                    loadRoundAlbumBitmap(bitmap)
                } else {
                    loadDefaultImg()
                }
            }
        }
    }

    private fun initBitmap() {
        // Picks the A6/A8 drawable set or the standard set, destructured into top, slice and
        // jitter resource IDs.
        val (ggResId, jqResId, ddResId) = if (DevModel.getDevHxType().isA6OrA8Config()) {
            Triple(R.drawable.album_big_a8_gg, R.drawable.album_big_a8_jq, R.drawable.album_big_a8_dd)
        } else {
            Triple(R.drawable.album_big_gg, R.drawable.album_big_jq, R.drawable.album_big_dd)
        }

        BitmapFactory.decodeResource(resources, ggResId).also {
            mBgHHBitmap = it
            mBgHHRect = Rect(0, 0, it.width, it.height)
        }

        BitmapFactory.decodeResource(resources, jqResId).also {
            mBgSliceBitmap = it
            mBgSliceRect = Rect(0, 0, it.width, it.height)
        }

        BitmapFactory.decodeResource(resources, ddResId).also {
            mBgJitterHHB = it
            mBgJitterHHR = Rect(0, 0, it.width, it.height)
        }
    }

    /**
     * 加载默认的本地图片
     */
    private suspend fun loadDefaultImg() {
        // nextInt(size) yields an index from 0 to size-1, so each default cover is equally likely;
        // an empty list would make nextInt throw.
        val resId = AlbumType.ALBUM_RESOURCE_ID[Random.nextInt(AlbumType.ALBUM_RESOURCE_ID.size)]
        val bitmap = BitmapFactory.decodeResource(resources, resId)
        loadRoundAlbumBitmap(bitmap)
    }

    /**
     * Description: 设置封面，手动设置
     */
    private suspend fun loadRoundAlbumBitmap(bitmap: Bitmap) {
        // Rounds the cover with a radius of 100 and the mask colour of BIG_ALBUM on the IO
        // dispatcher, then builds the source rect from the rounded size.
        withContext(Dispatchers.IO) {
            mImgBitmap = AlbumInterface.getRoundedCornerBitmap(
                bitmap,
                100,
                albumType.masksAColor
            )
            mImgRect = Rect(0, 0, mImgBitmap!!.width, mImgBitmap!!.height)
        }
        postInvalidate()
        // Reports loadingOk only while the view is visible, so a hidden album loads silently.
        if (visibility == VISIBLE) {
            loadingListener?.loadingOk()
        }
    }

    /**
     * Only requests a redraw; onDraw reads the angle straight from the animator.
     */
    override fun onAnimationUpdate(animation: ValueAnimator?) {
        postInvalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // The rects are computed on the first measure only, so later size changes keep the first
        // measured bounds.
        if (!::screenRect.isInitialized) {
            screenRect = Rect(0, 0, measuredWidth, measuredHeight)
            mImgViewRect = Rect(
                (measuredWidth - mImgWidth) / 2,
                (measuredHeight - mImgHeight) / 2,
                (mImgWidth + measuredWidth) / 2,
                (mImgHeight + measuredHeight) / 2
            )
        }
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        if (!isInit) return
        canvas?.let {
            // After stopAnimate cancels the animator, later draws keep using whatever angle the
            // animator reports.
            val mImgAngle = mRotateValueAnimator.animatedValue as Float
            // 图片
            if (mImgBitmap != null && mImgRect != null) {
                canvas.save()
                canvas.rotate(mImgAngle, (width / 2).toFloat(), (height / 2).toFloat())
                canvas.drawBitmap(mImgBitmap!!, mImgRect!!, mImgViewRect, mPaint)
                canvas.restore()
            }else{
                Timber.i("图片加载失败 mImgBitmap ---> $mImgBitmap mImgRect ----> $mImgRect")
            }
            // 画盖子在图片之上
            canvas.save()
            // The slice layer is stretched over the whole view and never rotates.
            canvas.drawBitmap(mBgSliceBitmap, mBgSliceRect, screenRect, mPaint)
            canvas.restore()

            canvas.save()
            // The jitter layer turns by an angle that AlbumInterface.jitterBitmapRotate derives
            // from the cover angle, about the view centre.
            canvas.rotate(
                AlbumInterface.jitterBitmapRotate(mImgAngle),
                (width / 2).toFloat(),
                (height / 2).toFloat()
            )
            canvas.drawBitmap(mBgJitterHHB, mBgJitterHHR, screenRect, mPaint)
            canvas.restore()

            canvas.save()
            canvas.rotate(mImgAngle, (width / 2).toFloat(), (height / 2).toFloat())
            // Drawn last, so the top layer sits above everything and turns in step with the cover.
            canvas.drawBitmap(mBgHHBitmap, mBgHHRect, screenRect, mPaint)
            canvas.restore()
        }
    }

    /**
     * 关键点 开启旋转动画
     */
    override fun startAnimate() {
        // Visibility is set before the guard, so a call made while the animation is already
        // running still shows the view.
        visibility = VISIBLE
        if (mIsOpenAnimator) {
            Timber.i("动画已经启动了")
            return
        }
        mIsOpenAnimator = true
        mRotateValueAnimator.start()
    }

    override fun invisibleAlbum() {
        visibility = INVISIBLE
        stopAnimate()
    }

    override fun visibleAlbum() {
        visibility = VISIBLE
        startAnimate()
    }

    override fun stopAnimate() {
        if (!mIsOpenAnimator) {
            Timber.i("动画已经关闭了")
            return
        }
        mIsOpenAnimator = false
        mRotateValueAnimator.cancel()
        // Redraws once so that the stopped state appears without waiting for an animator frame.
        postInvalidate()
    }

    override fun clear() {
        stopAnimate()
    }

    /**
     * Cancels and starts again even when already running, restarting the angle from 0; unlike
     * startAnimate, it leaves visibility unchanged.
     */
    override fun forceStartAnimate() {
        mRotateValueAnimator.cancel()
        mIsOpenAnimator = true
        mRotateValueAnimator.start()
    }
}
